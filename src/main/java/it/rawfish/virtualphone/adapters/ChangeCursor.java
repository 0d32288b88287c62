/*
 * Declares a single hook for handing an object a replacement database Cursor.
 */
package it.rawfish.virtualphone.adapters;

import android.database.Cursor;

public interface ChangeCursor {


    void changeCursor(Cursor newCursor);
}
