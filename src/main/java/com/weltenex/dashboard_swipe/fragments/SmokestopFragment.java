/*
 * Shared base for the smoking dashboard pages that keeps the status passed at construction for
 * subclasses; the empty constructor leaves it null.
 */
package com.weltenex.dashboard_swipe.fragments;

import com.weltenex.WelteNexApplication;
import com.weltenex.modules.rygestop.RygestopContent;

public abstract class SmokestopFragment extends ClickableDashFragment {

    public SmokestopFragment() {
    }

    public SmokestopFragment(WelteNexApplication app, RygestopContent.SmokingStatus status) {
        super(app);
        this.status = status;
    }
    RygestopContent.SmokingStatus status;

}
