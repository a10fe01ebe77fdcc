/*
 * Creates and opens the app's SQLite database file in a DacomPal/DB folder under the app's private
 * files directory, and builds its four tables: applicazioni, campi, settings and letture. The path
 * helper runs while the constructor's arguments are evaluated, so the folder exists before
 * SQLiteOpenHelper ever opens the file. onCreate runs each CREATE statement in its own try block.
 * onUpgrade reuses onCreate to add any missing tables, then adds the trasmessa column that older
 * letture tables lack.
 */
package it.dalterex.inventorypal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static String DATABASE_NAME;
    /**
     * When a stored file carries a lower version than 2, SQLiteOpenHelper calls onUpgrade instead
     * of onCreate.
     */
    private static final int DATABASE_VERSION = 2;

    // Database creation sql statement
    private static final String DATABASE_CREATE_APPLICAZIONI = "create table applicazioni (_id integer primary key autoincrement, nome text not null,icona text not null,packagename text not null,abilitato text not null,commandline text not null,fontsize text not null,delimitatore text not null,includeappid text not null,includetimestamp text not null);";
    private static final String DATABASE_CREATE_CAMPI = "create table campi (_id integer primary key autoincrement, packagename text not null,nome text not null,titoloutente text not null,tipo text not null,predefinito text not null,loop text not null,output text not null,richiesto text not null,abilitato text not null);";
    private static final String DATABASE_CREATE_SETTINGS = "create table settings (menutitle text not null,image text not null,password text not null);";
    /**
     * Unlike the other columns, trasmessa is an INTEGER that starts at 0 on insert; onUpgrade adds
     * this same column to files made before it existed.
     */
    private static final String DATABASE_CREATE_LETTURE = "create table letture (_id integer primary key autoincrement, campo1 text not null,campo2 text not null,campo3 text not null,campo4 text not null,commandline text not null,timestamp text not null,trasmessa INTEGER DEFAULT 0);";

    /**
     * Static because it is called inside the super(...) argument list, before any instance exists.
     */
    private static String getDatabasePath(Context context) {
        File dbDirectory = new File(context.getFilesDir(), "DacomPal/DB");
        if (!dbDirectory.exists()) {
            boolean dirCreated = dbDirectory.mkdirs();
            // A failed mkdirs is only logged; the path is still returned and passed on.
            if (!dirCreated) {
                // Log the error if directory creation fails
                Log.e("DatabaseHelper", "Failed to create directory: " + dbDirectory.getAbsolutePath());
            }
        }
        // The full absolute path goes where SQLiteOpenHelper expects a database name, so the file
        // lives here and not in the default databases folder.
        return dbDirectory.getAbsolutePath() + File.separator + "dacompal_DB";
    }


    public DatabaseHelper(Context context) {
        super(context, getDatabasePath(context), null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Each CREATE has its own try block so that a table which already exists, as when
        // onUpgrade calls this method, throws and is skipped while the remaining tables are still
        // created.
        try {
            //crea una tabella applicazioni, se già presente da errore che non blocca l'applicazione
            database.execSQL(DATABASE_CREATE_APPLICAZIONI);
        } catch (Exception e) {}
        try {
            database.execSQL(DATABASE_CREATE_CAMPI);
        } catch (Exception e) {}
        try {
            database.execSQL(DATABASE_CREATE_SETTINGS);
        } catch (Exception e) {}
        try {
            database.execSQL(DATABASE_CREATE_LETTURE);
        } catch (Exception e) {}
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // On an old file, this creates only the tables that are missing; the CREATE statements for
        // existing tables fail and are swallowed.
        onCreate(db);

        if (newVersion > oldVersion) {
            try {
            // If onCreate has just built letture with trasmessa, this ALTER fails with a
            // duplicate-column SQLiteException, which is ignored; on an older letture table it
            // adds the column with default 0.
            db.execSQL("ALTER TABLE letture ADD COLUMN trasmessa INTEGER DEFAULT 0;");
            } catch (SQLiteException e) {}
        }
    }

}
