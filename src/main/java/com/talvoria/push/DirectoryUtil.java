/*
 * Gives the properties folder under the app's files, creating it first; mkdirs does nothing when
 * the folder already exists.
 */
package com.talvoria.push;

import android.content.Context;

import java.io.File;

public class DirectoryUtil {

    public static File getPropertiesDirectory(Context ctx) {
        File directory = new File(ctx.getFilesDir(), "properties");
        directory.mkdirs();
        return directory;
    }
}
