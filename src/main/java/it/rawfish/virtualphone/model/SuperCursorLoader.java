/*
 * Runs a raw SQL query on the ActiveAndroid database in the loader's background thread, bypassing
 * the ContentResolver path that the plain CursorLoader uses; delivery and cursor lifecycle stay
 * with CursorLoader.
 */
package it.rawfish.virtualphone.model;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import com.activeandroid.ActiveAndroid;

public class SuperCursorLoader extends CursorLoader {

    private final String mRawQuery;
    /**
     * Values for any "?" placeholders in mRawQuery; the callers in the model pass null.
     */
    private final String[] mSelectionArgs;

    public SuperCursorLoader(Context context, String rawQuery, String[] selectionArgs) {
        super(context);

        mRawQuery = rawQuery;
        mSelectionArgs = selectionArgs;
    }

    @Override
    public Cursor loadInBackground() {
        return ActiveAndroid.getDatabase().rawQuery(mRawQuery, mSelectionArgs);
    }

}
