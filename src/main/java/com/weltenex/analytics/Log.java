package com.weltenex.analytics;

import com.weltenex.WelteNexApplication;

/**
 * Wrapper for the Android's Log class. This wrapper allows to disable logging by setting the DEBUGGING parameter from
 * WelteNexApplication.
 * 
 */
public class Log {
	
		// INFO Log
		public static void i(String message) {
			if (WelteNexApplication.DEBUGGING) {
				android.util.Log.i("", message);
			}
		}

		// WARN Log
		public static void w(String message) {
			if (WelteNexApplication.DEBUGGING) {
				android.util.Log.w("", message);
			}
		}

		// ERROR Log
		public static void e(String message) {
			if (WelteNexApplication.DEBUGGING) {
				android.util.Log.e("", message);
			}
		}

		// DEBUG Log
		public static void d(String message) {
			if (WelteNexApplication.DEBUGGING) {
				android.util.Log.d("", message);
			}
		}

		// VERBOSE Log
		public static void v(String message) {
			if (WelteNexApplication.DEBUGGING) {
				android.util.Log.v("", message);
			}
		}
		
		// Custom TAG INFO Log
		public static void i(String TAG, String message) {
			if (WelteNexApplication.DEBUGGING) {
				android.util.Log.i(TAG, message);
			}
		}

		// Custom TAG WARN Log
		public static void w(String TAG, String message) {
			if (WelteNexApplication.DEBUGGING) {
				android.util.Log.w(TAG, message);
			}
		}

		// Custom TAG ERROR Log
		public static void e(String TAG, String message) {
			if (WelteNexApplication.DEBUGGING) {
				android.util.Log.e(TAG, message);
			}
		}

		// Custom TAG DEBUG Log
		public static void d(String TAG, String message) {
			if (WelteNexApplication.DEBUGGING) {
				android.util.Log.d(TAG, message);
			}
		}

		// Custom TAG VERBOSE Log
		public static void v(String TAG, String message) {
			if (WelteNexApplication.DEBUGGING) {
				android.util.Log.v(TAG, message);
			}
		}
		
		public static void i(String TAG, String message, Throwable e) {
			if (WelteNexApplication.DEBUGGING) {
				android.util.Log.i(TAG, message, e);
			}
		}

		public static void e(String TAG, String message, Throwable e) {
			if (WelteNexApplication.DEBUGGING) {
				android.util.Log.e(TAG, message, e);
			}
		}

		public static void d(String TAG, String message, Throwable e) {
			if (WelteNexApplication.DEBUGGING) {
				android.util.Log.d(TAG, message, e);
			}
		}

		public static void w(String TAG, String message, Throwable e) {
			if (WelteNexApplication.DEBUGGING) {
				android.util.Log.w(TAG, message, e);
			}
		}

		public static void v(String TAG, String message, Throwable e) {
			if (WelteNexApplication.DEBUGGING) {
				android.util.Log.v(TAG, message, e);
			}
		}
		
		
}
