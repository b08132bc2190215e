/*
 * Reads and writes small text files in a "global" folder under the app's private files directory,
 * and reports how long ago each file was modified. Every method resolves its file through
 * getFilesDir, which creates the folder on first use.
 */
package com.weltenex.content;

import android.content.Context;

import com.weltenex.WelteNexApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

public class GlobalFilesManager {

    private static final String GLOBAL_FILES_DIR_NAME = "global";

    public static final File getFilesDir(Context context) {
        final File filesDir = new File(context.getFilesDir(), GLOBAL_FILES_DIR_NAME);
        if (!filesDir.exists()) {
            filesDir.mkdirs();
        }
        return filesDir;
    }

    /**
     * A missing file reports 0, so getFileAgeInSeconds then returns the whole time since the epoch
     * in seconds.
     */
    public static final long getFileLastModified(Context context, String filename) {
        File f = new File(getFilesDir(context), filename);
        if (!f.exists()) {
            return 0;
        } else {
            return f.lastModified();
        }
    }

    public static final int getFileAgeInSeconds(Context context, String filename) {
        return (int)((System.currentTimeMillis() - getFileLastModified(context, filename)) / 1000);
    }

    public static final String getFileContents(Context context, String filename) throws FileNotFoundException {
        File file = new File(getFilesDir(context), filename);
        String globalFileContents = null;

        // The stream is opened outside the try, so a missing file throws FileNotFoundException to
        // the caller instead of returning null.
        FileInputStream inputStream = new FileInputStream(file);
        FileChannel fc = inputStream.getChannel();

        try {
            // The whole file is mapped read-only and decoded with the platform default charset,
            // the same charset FileWriter uses when writing.
            MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            globalFileContents = Charset.defaultCharset().decode(bb).toString();
            return globalFileContents;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static final void putFileContents(Context context, String filename, String contents) {
        WelteNexApplication.LogDebug("putGlobalFile(%s): %s", filename, contents);

        File file = new File(getFilesDir(context), filename);
        FileWriter writer = null;

        try {
            if (!file.exists()) {
                file.createNewFile();
            }

            // FileWriter replaces any existing contents rather than appending. Write errors are
            // printed and dropped, so callers get no failure signal.
            writer = new FileWriter(file);
            writer.write(contents);
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
