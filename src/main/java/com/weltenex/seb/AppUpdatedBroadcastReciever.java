/*
 * Reuses the inherited boot receiver under this package, adding nothing.
 */
package com.weltenex.seb;

import com.weltenex.autotracker.LifeConfigurationBootBroadcastReciever;

public class AppUpdatedBroadcastReciever
        extends LifeConfigurationBootBroadcastReciever {
}
