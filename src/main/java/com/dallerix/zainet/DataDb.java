/*
 * SQLiteOpenHelper singleton for a database that ships as an app asset. The constructor opens the
 * database once only to trigger the helper's callbacks. onCreate and onUpgrade just set flags, and
 * the constructor then copies the asset over the database file and stamps user_version, so the
 * schema comes from the asset rather than from SQL statements. onOpen and close keep a connection
 * count so that the underlying helper is closed only when the count reaches zero.
 */
package com.dallerix.zainet;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class DataDb extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper compares this with the file's user_version; raising it fires onUpgrade,
     * which makes the constructor copy the asset again over the existing file.
     */
    private static final int VERSION = 1;
    private static final String DATABASE_NAME = "zainet-data.sqlite";

    private static DataDb mInstance;
    private static File DATABASE_FILE;

    /**
     * Incremented in onOpen and decremented in close; the helper closes for real only at zero.
     */
    private int mOpenConnections;
    private boolean mInvalidDatabaseFile;
    private boolean mIsUpgraded;
    private Context mContext;

    public static synchronized DataDb getInstance() {
        if ( mInstance == null ) {
            // Uses the application of App.getContext(), the current activity, so the first call
            // requires setActivity to have run.
            mInstance = new DataDb(App.getContext().getApplicationContext());
        }

        return mInstance;
    }

    private DataDb(Context context) {
        super(context, DATABASE_NAME, null, VERSION);

        mInvalidDatabaseFile = false;
        mIsUpgraded = false;
        mOpenConnections = 0;
        mContext = context;

        SQLiteDatabase db = null;

        try {
            // A missing file has version 0 and fires onCreate, and an older version fires
            // onUpgrade; the database is closed again before the file can be overwritten.
            db = getReadableDatabase();

            if (db != null) {
                db.close();
            }

            // Resolved before copyDatabase and setDatabaseVersion, which both write to this path.
            DATABASE_FILE = context.getDatabasePath(DATABASE_NAME);

            // onCreate/onUpgrade only set the flags; the bundled database is copied here
            if (mInvalidDatabaseFile) {
                copyDatabase();
            }

            if (mIsUpgraded) {
                doUpgrade();
            }
        }
        catch (android.database.sqlite.SQLiteException sqLiteException) {
        }
        finally {
            if( db != null && db.isOpen() ) {
                db.close();
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        mInvalidDatabaseFile = true;
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int previousVersion, int currentVersion) {
        mInvalidDatabaseFile = true;
        mIsUpgraded = true;
    }

    @Override
    public synchronized void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        mOpenConnections++;

        if( db.isReadOnly() == false ) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public synchronized void close() {
        mOpenConnections--;

        // For example, after two opens and one close the count is 1 and the database stays open.
        if (mOpenConnections == 0) {
            super.close();
        }
    }

    private void doUpgrade() {
    }

    private void copyDatabase() {
        InputStream in = null;
        OutputStream out = null;

        AssetManager assetManager = mContext.getResources().getAssets();

        try {
            in = assetManager.open(DATABASE_NAME);
            out = new FileOutputStream(DATABASE_FILE);
            // Copies in 1024-byte chunks until read returns -1 at the end of the asset.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
        catch (IOException ioException) {
        }
        finally {
            if ( in != null ) {
                try {
                    in.close();
                }
                catch ( IOException ioException ) {

                }
            }

            if ( out != null ) {
                try {
                    out.close();
                }
                catch ( IOException ioException ) {

                }
            }
        }

        // Stamping the version on the copied file stops the next open from firing onCreate or
        // onUpgrade again.
        setDatabaseVersion();
        mInvalidDatabaseFile = false;
    }

    private void setDatabaseVersion() {
        SQLiteDatabase db =  null;

        try {
            db = SQLiteDatabase.openDatabase(DATABASE_FILE.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
            String query = "PRAGMA user_version = "+ VERSION;
            db.execSQL(query);
        }
        catch (SQLiteException e) {
        }
        finally {
            if( db != null && db.isOpen() ) {
                db.close();
            }
        }
    }

    public void deleteNonExistent(String tableName, ArrayList<String> existingItems) {
        // Returning early on null or an empty list means an empty list never deletes every row.
        if( existingItems == null || existingItems.size() == 0 )
            return;

        SQLiteDatabase db = getWritableDatabase();
        // Items are joined as they are, so they must already be SQL literals: for table "t" and
        // ["3","7"] this runs "delete from t where idx not in (3, 7)".
        db.execSQL("delete from " + tableName + " where idx not in ("+ TextUtils.join(", ", existingItems) + ")");
    }
}
