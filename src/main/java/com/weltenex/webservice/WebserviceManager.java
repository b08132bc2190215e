/*
 * Runs webservice calls as background JSON tasks and wraps each caller's callback with shared
 * handling. call wraps the caller's WebserviceCallback in a JSONCallbackListener, starts a
 * JSONTask and registers itself as that task's listener. taskStarted and taskStopped then track
 * the running tasks and tell WebserviceManagerListeners when activity begins and ends. The wrapper
 * shows an optional progress dialog, turns a login_failed reply into a redirect to the login
 * screen, and converts call failures into WebserviceCallError. callStream wraps JsonReader results
 * the same way, and static helpers configure the task classes and make blocking calls.
 */
package com.weltenex.webservice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.provider.Settings;

import com.google.gson.stream.JsonReader;
import com.weltenex.WelteNexApplication;
import com.weltenex.analytics.Log;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.ui.dialogs.MFDialog;
import com.weltenex.webservice.json.JSONCall;
import com.weltenex.webservice.json.JSONCallbackListener;
import com.weltenex.webservice.json.JSONStreamCallbackListener;
import com.weltenex.webservice.json.JSONStreamTask;
import com.weltenex.webservice.json.JSONTask;

import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class WebserviceManager implements JSONTask.JSONTaskListener {

    private final WelteNexApplication app;
    /**
     * Created in the constructor, so runnables posted to it run on the thread that built the
     * manager; the progress dialog is created through it.
     */
    private final Handler handler;
    /**
     * Holds tasks that have started and not yet stopped; whether it is empty decides the active
     * and inactive notifications.
     */
    private Set<JSONTask> activeTasks = new HashSet<JSONTask>();

    private Set<WebserviceManagerListener> listeners = new HashSet<WebserviceManagerListener>();
    /**
     * Filled from the configured URL by the first blocking call and reused after that.
     */
    private static URL webserviceURL = null;

    public WebserviceManager(WelteNexApplication app) {
        this.app = app;
        this.handler = new Handler();
    }

    public void call(final Context context, final WebserviceCallback callback) {
        call(context, 0, null, callback, null);
    }

    public void call(final Context context, final WebserviceCallback callback, final String progressMessage) {
        call(context, 0, null, callback, progressMessage);
    }

    public void call(final Context context, final int id, final Object tag, final WebserviceCallback callback) {
        call(context, id, tag, callback, null);
    }

    /**
     * Every shorter overload ends here, with id 0, a null tag or no progress message as defaults;
     * id and tag are handed back unchanged to each callback method.
     */
    public void call(final Context context, final int id, final Object tag, final WebserviceCallback callback, final String progressMessage) {
        JSONCallbackListener newListener = createJSONCallbackListener(context, callback, progressMessage, true);
        JSONTask newTask = new JSONTask(context, id, tag, newListener);
        newTask.setListener(this);
        newTask.execute(new Void[0]);
    }

    private JSONCallbackListener createJSONCallbackListener(final Context context, final WebserviceCallback callback, final String progressMessage,
            final boolean showAlerts) {
        return new JSONCallbackListener() {
            // Set only when the posted runnable runs, so it stays null until then and
            // dismissProgressDialog does nothing before that point.
            private AlertDialog progressDialog;

            public void showProgressDialog() {
                // With no message, no dialog is shown at all.
                if (progressMessage != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog dialog = MFDialog.showInderminateProgressDialog(context, "", progressMessage);
                            progressDialog = dialog;
                        }
                    });
                }
            }

            public void dismissProgressDialog() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public JSONObject getRequestObject(int id, Object tag) {
                // Shown before the caller builds its request, so the dialog covers the whole call.
                showProgressDialog();

                JSONObject request = callback.getRequestObject(id, tag);

                return request;
            }

            @Override
            public Object parseResultOnBackgroundThread(JSONObject resultObject, int id, Object tag) {
                // A reply such as {"error_reason":"login_failed"} never reaches the caller's
                // parser; the shared LoginFailed instance is returned as the parsed result
                // instead, while other error_reason values are passed through.
                if (resultObject != null && resultObject.has("error_reason")) {
                    String errorReason = resultObject.optString("error_reason");
                    if ("login_failed".equals(errorReason)) {
                        return WebserviceCallError.LoginFailed;
                    }
                }

                return callback.parseResultOnBackgroundThread(resultObject, id, tag);
            }

            @Override
            public void parseResult(JSONObject resultObject, Object parsedResult, int id, Object tag) {
                if (parsedResult instanceof WebserviceCallError) {
                    WebserviceCallError error = (WebserviceCallError) parsedResult;
                    // The identity check works because LoginFailed is a single shared instance.
                    // The redirect is skipped when the login activity is already in front, and
                    // then the caller gets onError instead; when the user is redirected, the
                    // caller gets neither onError nor parseResult.
                    if (error == WebserviceCallError.LoginFailed
                            && (WelteNexApplication.activeActivity == null || !WelteNexApplication.activeActivity.getClass().equals(
                                    WelteNexApplication.LOGIN_ACTIVITY_CLASS))) {
                        app.sendUserToLoginScreen(context);
                    } else {
                        callback.onError(error, id, tag);
                    }
                }

                else {
                    callback.parseResult(resultObject, parsedResult, id, tag);
                }
                // Runs after the caller's code on both the error branch and the success branch.
                dismissProgressDialog();
            }

            @Override
            public void onError(JSONCall.JSONCallError error, int id, Object tag) {
                dismissProgressDialog();
                callback.onError(WebserviceCallError.fromJSONCallError(error), id, tag);
            }
        };
    }

    @Override
    public synchronized void taskStarted(JSONTask task) {
        // Read before adding, so only the change from zero tasks to one reports active; two tasks
        // started in a row notify once.
        boolean reportActive = activeTasks.size() == 0;
        activeTasks.add(task);

        for (WebserviceManagerListener l : listeners) {
            if (reportActive) {
                l.onWebserviceCallActive();
            }
        }
    }

    @Override
    public synchronized void taskStopped(JSONTask task) {
        // Example: with two tasks running, the first stop notifies nobody, and the second, which
        // leaves the set empty, reports inactive.
        activeTasks.remove(task);

        for (WebserviceManagerListener l : listeners) {
            if (activeTasks.isEmpty()) {
                l.onWebserviceCallInactive();
            }
        }
    }

    @Override
    public void taskFailed(JSONTask task, JSONCall.JSONCallError error) {
        // Sent to every listener for each failed task, separately from the callback's own onError.
        for (WebserviceManagerListener l : listeners) {
            l.onWebserviceCallError(WebserviceCallError.fromJSONCallError(error));
        }

    }

    public boolean areAnyCallsActive() {
        return !activeTasks.isEmpty();
    }

    public void addWebserviceManagerListener(WebserviceManagerListener listener) {
        listeners.add(listener);
    }

    public void removeWebserviceManagerListener(WebserviceManagerListener listener) {
        listeners.remove(listener);
    }

    public static void initializeJSONTask(final Context context) {
        // The device's ANDROID_ID and the package version code go to both task classes; the
        // version stays "unknown" if the package lookup fails.
        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String appVersion = "unknown";

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = String.valueOf(packageInfo.versionCode);
        } catch (Exception e) {
            Log.e("", "", e);
        }

        JSONCall.initialize(context);
        // Both task types get the same URL, device id and version.
        JSONTask.initialize(ApplicationConfiguration.WEBSERVICE_URL, android_id, appVersion);
        JSONStreamTask.initialize(ApplicationConfiguration.WEBSERVICE_URL, android_id, appVersion);
    }

    public static JSONObject callBlocking(Context context, JSONObject request) throws JSONCall.JSONCallException {
        if (webserviceURL == null) {
            webserviceURL = ApplicationConfiguration.WEBSERVICE_URL;
        }
        // Runs the request synchronously on the calling thread and returns the reply as a
        // JSONObject, or throws JSONCallException.
        return JSONCall.perform(context, webserviceURL, request.toString());
    }

    public static JsonReader callBlockingStream(Context context, JSONObject request) throws JSONCall.JSONCallException {
        if (webserviceURL == null) {
            webserviceURL = ApplicationConfiguration.WEBSERVICE_URL;
        }
        JsonReader reader = null;
        try {
            reader = JSONCall.performStream(context, webserviceURL, request);
        } catch (Exception e) {
        }

        return reader;
    }

    public void callStream(final Context context, final WebserviceStreamCallback callback) {
        callStream(context, 0, null, callback);
    }

    public void callStream(final Context context, final int id, final Object tag, final WebserviceStreamCallback callback) {
        JSONStreamCallbackListener newListener = createJSONStreamCallbackListener(context, callback, true);
        JSONStreamTask newTask = new JSONStreamTask(context, id, tag, newListener);
        newTask.execute(new Void[0]);
    }

    private JSONStreamCallbackListener createJSONStreamCallbackListener(final Context context, final WebserviceStreamCallback callback, final boolean showAlerts) {
        return new JSONStreamCallbackListener() {

            @Override
            public JSONObject getRequestObject(int id, Object tag) {
                JSONObject request = callback.getRequestObject(id, tag);

                return request;
            }

            @Override
            public Object parseResultOnBackgroundThread(JsonReader reader, int id, Object tag) {
                // The caller's parser reads the stream first and the reader is closed here
                // afterwards, so callbacks must not close or keep it; a failed close is logged and
                // the parsed result is still returned.
                Object result = callback.parseResultOnBackgroundThread(reader, id, tag);
                try {
                    reader.close();
                } catch (IOException e) {
                    app.logError(e);
                }

                return result;
            }

            @Override
            public void parseResult(Object parsedResult, int id, Object tag) {
                // Same login handling as the non-stream wrapper, but here LoginFailed arrives only
                // if the caller's own parser returns it.
                if (parsedResult instanceof WebserviceCallError) {
                    WebserviceCallError error = (WebserviceCallError) parsedResult;
                    if (error == WebserviceCallError.LoginFailed
                            && (WelteNexApplication.activeActivity == null || !WelteNexApplication.activeActivity.getClass().equals(
                                    WelteNexApplication.LOGIN_ACTIVITY_CLASS))) {
                        app.sendUserToLoginScreen(context);
                    } else {
                        callback.onError(error, id, tag);
                    }
                }

                else {
                    callback.parseResult(parsedResult, id, tag);
                }
            }

            @Override
            public void onError(JSONCall.JSONCallError error, int id, Object tag) {
                callback.onError(WebserviceCallError.fromJSONCallError(error), id, tag);
            }
        };
    }

}
