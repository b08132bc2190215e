package com.weltenex.resources;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.weltenex.WelteNexApplication;
import com.weltenex.config.ApplicationConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the partner resources (colors, configuration and settings) from the partner resources folder
 * and gives access to the image files stored there.
 *
 */
public class ResourceManager {
    private static final String CONFIGURATION_KEY_COLORS = "colors";
    private static final String RESOURCES_FOLDER_NAME = "resources";
    public static final String MENU_SLIDE_LOGO_FILENAME = "menu_slide_logo.png";

    public static String CONFIGURATION_JSON_FILENAME = "config.json";
    public static String SETTINGS_JSON_FILENAME = "app_settings.json";

    public static File getResourcesFolder(Context context, int partnerId) {
        File resourcesRootFolder = new File(context.getFilesDir(), RESOURCES_FOLDER_NAME);
        File partnerResourcesFolder = new File(resourcesRootFolder, Integer.toString(partnerId));
        if (!partnerResourcesFolder.exists()) {
            partnerResourcesFolder.mkdirs();
        }
        return partnerResourcesFolder;
    }

    private final WelteNexApplication app;
    public final ColorManager colors;
    public final ConfigurationManager config;
    public final SettingsManager settings;

    public ResourceManager(WelteNexApplication application) {
        app = application;
        colors = new ColorManager(application);
        config = new ConfigurationManager(application);
        settings = new SettingsManager(application);
    }

    public void reload() {

        /*
         * settings file
         *
         * file structure:
         *
         * {
         *      "dashboard" : {
         *          "items_order_all" : [
         *           "overview",
         *            "smoking",
         *             "activities",
         *             "competition",
         *             "wellbeing",
         *             "food"
         *           ]
         *        }
         *   }
         *
         *
         * parsed in SettingsManager: see extractDashBoardOrdering(...)
         *
         */

        final JSONObject settings = readJsonFile(app, app.getPartnerId(), SETTINGS_JSON_FILENAME);
        final JSONObject config = readJsonFile(app, app.getPartnerId(), CONFIGURATION_JSON_FILENAME);
        final JSONObject colors;

        if (config.has(CONFIGURATION_KEY_COLORS))
            colors = config.optJSONObject(CONFIGURATION_KEY_COLORS);
        else
            colors = new JSONObject();

        this.colors.reload(colors);
        this.config.reload(config);
        this.settings.reload(settings);

        if (!WelteNexApplication.usesSubprojects()) {
            return;
        }

        ApplicationConfiguration.MENU.clear();
        if (ConfigurationManager.usesLegacyMenuStrcture) {
            ApplicationConfiguration.setupOldStyleMenu();
        } else {
            ApplicationConfiguration.setupNewStyleMenu();
        }

    }

    /**
     * This method is used for reading a JSON file and returning it as an object. If there is an error,
     * it will return an empty object.
     *
     *
     * @param context context used to locate the files directory
     * @param partnerId the partner id from which the resources folder is
     * @param filename the filename of the json file
     * @return an object containing the json values. Is a new empty object if any error
     */
    public static JSONObject readJsonFile(Context context, int partnerId, String filename) {
        FileInputStream stream = null;
        try {
            File f = new File(getResourcesFolder(context, partnerId), filename);
            stream = new FileInputStream(f);
            FileChannel fc = stream.getChannel();
            MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());

            return new JSONObject(Charset.defaultCharset().decode(bb).toString());
        } catch (IOException e) {
            // ignore
        } catch (JSONException e) {
            // ignore
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // ignore;
                }
            }
        }

        return new JSONObject();
    }

    public Bitmap getBitmap(String filename) {

        File f = new File(ResourceManager.getResourcesFolder(app, app.getPartnerId()), filename);

        return BitmapFactory.decodeFile(f.getAbsolutePath());
    }

    public Uri getUri(String filename) {

        Uri result = null;

        try {

            File f = new File(ResourceManager.getResourcesFolder(app, app.getPartnerId()), filename);

            if (f.isFile() && f.exists() && f.canRead()) {

                FileInputStream fStream = new FileInputStream(f);
                fStream.close();

                result = Uri.fromFile(f);

                if (result == null || TextUtils.isEmpty(result.toString().trim()))
                    result = null;
                else
                    Log.i("", "DASH IMG = " + result.toString());

            } else {
                Log.i("", "DASH IMG = NOT EXISTING");
            }


        } catch (Exception e) {

            Log.e("", "", e);
            result = null;

        }

        return result;
    }

    public void clearResources() {
        File filesDir = app.getFilesDir();
        deleteRecursive(filesDir);
    }

    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }
}
