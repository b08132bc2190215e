/*
 * Declares a public class with no fields or methods.
 */
package com.weltenex.analytics;

public class AnalyticsExceptionParser {
}
