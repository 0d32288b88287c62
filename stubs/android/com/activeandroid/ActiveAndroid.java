// Stand-in for ActiveAndroid (not served by any registry): opens the app's SQLite database and creates the Model tables.
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.activeandroid.content.ContentProvider;

/**
 * Set-up: the manifest's application meta-data AA_DB_NAME (file name), AA_DB_VERSION (int) and
 * AA_MODELS (the Model classes, fully qualified names separated by commas). initialize(context)
 * opens the database and creates every missing table; the manifest's
 * com.activeandroid.content.ContentProvider calls it when the app starts, and the Application may
 * call it too. Called again for the same application it does nothing; for another application
 * (each Robolectric test has its own) it closes the old database and opens that application's.
 */
public final class ActiveAndroid {
    private static Context sContext;
    private static SQLiteDatabase sDatabase;

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        Context app = context.getApplicationContext();
        if (app == sContext) return;
        if (sDatabase != null) sDatabase.close();
        try {
            Bundle meta = app.getPackageManager().getApplicationInfo(app.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            sDatabase = new SQLiteOpenHelper(app, meta.getString("AA_DB_NAME"), null,
                    meta.getInt("AA_DB_VERSION")) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            }.getWritableDatabase();
            for (String model : meta.getString("AA_MODELS").split(",")) {
                sDatabase.execSQL(Model.createTableSql(Class.forName(model.trim())));
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        sContext = app;
    }

    public static SQLiteDatabase getDatabase() {
        return sDatabase;
    }

    /**
     * The ContentProvider's authority: the application's package name.
     */
    public static String getAuthority() {
        return sContext.getPackageName();
    }

    public static void beginTransaction() {
        sDatabase.beginTransaction();
    }

    public static void setTransactionSuccessful() {
        sDatabase.setTransactionSuccessful();
    }

    public static void endTransaction() {
        sDatabase.endTransaction();
    }

    /**
     * Nothing to drop: no model is cached, every load reads its row from the database.
     */
    public static void clearCache() {
    }

    static void notifyChange(Class<? extends Model> type, Long id) {
        sContext.getContentResolver().notifyChange(ContentProvider.createUri(type, id), null);
    }
}
