/*
 * Creates ngpush.db at version 1 with one table of message id and timestamp, holding the ids
 * already taken.
 */
package com.talvoria.push;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The push messages already taken, so that a message that comes twice is shown once.
 */
public class NGPushDBHelper extends SQLiteOpenHelper {

    public NGPushDBHelper(Context ctx) {
        super(ctx, "ngpush.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // There is no key or unique constraint, so duplicates are kept out only by the code that
        // inserts. MessageTest expects old rows to be removed.
        db.execSQL("CREATE TABLE ngpush_message (message_id TEXT, timestamp INTEGER)");
    }

    /**
     * Runs only when the version passed to super rises above the stored one, and it changes
     * nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
