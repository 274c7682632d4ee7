/*
 * Each write opens ngpush.log for appending, adds one line prefixed by Date's text, and closes it,
 * so nothing stays open between calls. getInstance builds a new object on every call, and all of
 * them point at the same file.
 */
package com.talvoria.log;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Appends lines, each with its time, to ngpush.log in the app's files.
 */
public class NGLog {
    private final File file;

    private NGLog(Context ctx) {
        file = new File(ctx.getFilesDir(), "ngpush.log");
    }

    public static NGLog getInstance(Context ctx) {
        return new NGLog(ctx);
    }

    public void writeExToFile(String text) throws IOException {
        // true appends, and the file is created on the first write.
        FileWriter writer = new FileWriter(file, true);
        try {
            writer.write(new Date() + " " + text + "\n");
        } finally {
            writer.close();
        }
    }
}
