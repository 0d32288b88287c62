// Stand-in for ActiveAndroid's ContentProvider (not served by any registry): content://<package>/<table>[/<Id>] queries a Model's table.
package com.activeandroid.content;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

/**
 * Read-only: models are written through Model.save and delete, which notify observers of their
 * row's URI, a descendant of the table URI a query's cursor watches.
 */
public class ContentProvider extends android.content.ContentProvider {

    public static Uri createUri(Class<? extends Model> type, Long id) {
        Uri uri = new Uri.Builder().scheme("content").authority(ActiveAndroid.getAuthority())
                .appendPath(type.getAnnotation(Table.class).name()).build();
        return id == null ? uri : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public boolean onCreate() {
        ActiveAndroid.initialize(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPathSegments().size() > 1) {
            selection = DatabaseUtils.concatenateWhere(selection, "Id=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
        }
        Cursor cursor = ActiveAndroid.getDatabase().query(uri.getPathSegments().get(0), projection,
                selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type in this stub, whereas ActiveAndroid's provider returns a dir or item type
        // for the table.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes through the provider throw in this stub; ActiveAndroid's provider inserts,
        // updates and deletes table rows.
        throw new UnsupportedOperationException("Save models through Model.save");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Save models through Model.save");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Delete models through Model.delete");
    }
}
