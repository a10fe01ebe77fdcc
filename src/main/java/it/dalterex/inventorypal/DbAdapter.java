/*
 * Data-access layer over DatabaseHelper: it holds the column-name constants and one writable
 * SQLiteDatabase, which is null until open() is called. Every other method needs open() to have
 * run first. For each table, a private carica_* method builds the ContentValues shared by that
 * table's insert and update methods. Inserts use insertOrThrow and return the new row id. Updates
 * return true when at least one row changed. Select methods return live Cursors that the caller
 * must close. close() releases the helper, and GenericSql runs arbitrary statements for callers
 * that build their own SQL.
 */
package it.dalterex.inventorypal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class DbAdapter {
	
	/**
	 * Used by selectPalApps to filter on the autoincrement key.
	 */
	public static final String ID = "_id";
	public static final String IMAGE = "image";
	public static final String MENUTITLE = "menutitle";
	public static final String PASSWORD = "password";
	public static final String NOME = "nome";
	public static final String COMMANDLINE = "commandline";
	public static final String FONTSIZE = "fontsize";
	public static final String DELIMITATORE = "delimitatore";
	public static final String INCLUDEAPPID = "includeappid";
	public static final String INCLUDETIMESTAMP = "includetimestamp";

	public static final String ABILITATO = "abilitato";
	public static final String ICONA = "icona";
	public static final String PACKAGENAME = "packagename";
	public static final String TITOLOUTENTE = "titoloutente";
	public static final String TIPO = "tipo";
	public static final String PREDEFINITO = "predefinito";
	public static final String LOOP = "loop";
	public static final String OUTPUT = "output";
	public static final String RICHIESTO = "richiesto";
	public static final String CAMPO1 = "campo1";
	public static final String CAMPO2 = "campo2";
	public static final String CAMPO3 = "campo3";
	public static final String CAMPO4 = "campo4";
	public static final String TIMESTAMP = "timestamp";

	private static final String LOG_TAG = "DbAdapter";
	/**
	 * Kept only so open() can build the DatabaseHelper later.
	 */
	private Context context;

	/**
	 * Null until open() runs; every query and update method dereferences it.
	 */
	private SQLiteDatabase database;
	private DatabaseHelper dbHelper;

	public DbAdapter(Context context) {
		this.context = context;
	}

	/**
	 * getWritableDatabase creates the file or upgrades it through the DatabaseHelper callbacks,
	 * and any SQLException it raises reaches the caller.
	 */
	public DbAdapter open() throws SQLException {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Every value is stored as text, including flags such as abilitato, which queries elsewhere
	 * compare against the literal 'true'.
	 */
	private ContentValues carica_app(String nome, String icona, String packagename, String abilitato, String commandline, String fontsize, String delimitatore, String includeappid, String includetimestamp) {
		ContentValues values = new ContentValues();
		values.put(NOME, nome);
		values.put(ICONA, icona);
		values.put(PACKAGENAME, packagename);
		values.put(ABILITATO, abilitato);
		values.put(COMMANDLINE, commandline);
		values.put(FONTSIZE, fontsize);
		values.put(DELIMITATORE, delimitatore);
		values.put(INCLUDEAPPID, includeappid);
		values.put(INCLUDETIMESTAMP, includetimestamp);
		return values;
	}

	/**
	 * insertOrThrow throws SQLException rather than returning -1, for example when a null argument
	 * hits one of the table's NOT NULL columns.
	 */
	public long appendapp (String nome,String icona, String packagename, String abilitato, String commandline, String fontsize, String delimitatore, String includeappid, String includetimestamp) {
		ContentValues values=carica_app( nome, icona,  packagename,  abilitato,  commandline,  fontsize,  delimitatore,  includeappid, includetimestamp);
		return database.insertOrThrow("applicazioni", null, values);
	}

	public boolean updateapp (String nome,String icona, String packagename, String abilitato, String commandline, String fontsize, String delimitatore, String includeappid, String includetimestamp) { 
		ContentValues values=carica_app( nome, icona,  packagename,  abilitato,  commandline,  fontsize,  delimitatore,  includeappid, includetimestamp);
		// Rows are matched by packagename, so every row sharing it is overwritten; String.valueOf
		// turns a null packagename into the text "null" instead of a NULL binding.
		return database.update("applicazioni", values, PACKAGENAME+"=?", new String[]{String.valueOf(packagename)}) > 0; 
	}	

	/**
	 * Touches only the three output-format columns, leaving name, icon and command line unchanged.
	 */
	private ContentValues carica_appdelimidtime( String delimitatore, String includeappid, String includetimestamp) {
		ContentValues values = new ContentValues();
		values.put(DELIMITATORE, delimitatore);
		values.put(INCLUDEAPPID, includeappid);
		values.put(INCLUDETIMESTAMP, includetimestamp);
		return values;
	}

	public boolean updateappdelimidtime ( String packagename,String delimitatore, String includeappid, String includetimestamp) { 
		ContentValues values=carica_appdelimidtime( delimitatore, includeappid, includetimestamp);
		return database.update("applicazioni", values, PACKAGENAME+"=?", new String[]{String.valueOf(packagename)}) > 0; 
	}	

	public Cursor selectapp () {
		String sql = "SELECT * FROM applicazioni";
		return database.rawQuery(sql, null);
	}
	public Cursor selectappabilitate () {
		// Matches only the exact lowercase text 'true', the value DetApp writes for new apps.
		String sql = "SELECT * FROM applicazioni WHERE abilitato='true'";
		return database.rawQuery(sql, null);
	}
	public Cursor selectappsenzasettings() {
		// Drops rows whose nome is exactly 'Settings'; nome is NOT NULL, so no row is lost to a
		// NULL comparison.
		String sql = "SELECT * FROM applicazioni WHERE NOT "+NOME+"='Settings'";
		return database.rawQuery(sql, null);
	}

	/**
	 * AUTOINCREMENT never reuses ids, so ids 1 to 4 can only be the first four rows ever inserted;
	 * deleted ones simply stay absent.
	 */
	public Cursor selectPalApps() {
		//filtra tutti i record che hanno _id sotto 5
		String sql = "SELECT * FROM applicazioni WHERE "+ ID +"<5";
		return database.rawQuery(sql, null);
	}


	/**
	 * Overload of selectapp that filters on packagename with a bound parameter.
	 */
	public Cursor selectapp (String packagename) {
		String sql = "SELECT * FROM applicazioni WHERE "+PACKAGENAME+"=?";
		return database.rawQuery(sql, new String[]{String.valueOf(packagename)});
	}

//CAMPI
	private ContentValues carica_campo (String packagename,String nome, String titoloutente, String tipo, String predefinito, String loop, String output, String richiesto, String abilitato) {
		ContentValues values = new ContentValues();
		values.put(PACKAGENAME, packagename);
		values.put(NOME, nome);
		values.put(TITOLOUTENTE, titoloutente);
		values.put(TIPO, tipo);
		values.put(PREDEFINITO, predefinito);
		values.put(LOOP, loop);
		values.put(OUTPUT, output);
		values.put(RICHIESTO, richiesto);
		values.put(ABILITATO, abilitato);
		return values;
	}

	public long appendcampo(String packagename,String nome, String titoloutente, String tipo, String predefinito, String loop, String output, String richiesto, String abilitato) {
	    ContentValues values = carica_campo(packagename, nome, titoloutente, tipo, predefinito, loop, output, richiesto, abilitato);
		// Like appendapp, this throws on constraint failure instead of returning -1.
		return database.insertOrThrow("campi", null, values);
	}
	public Cursor selectcampi () {
		String sql = "SELECT * FROM campi";
		return database.rawQuery(sql, null);
	}
	public Cursor selectcampi (String packagename) {
		String sql = "SELECT * FROM campi WHERE "+PACKAGENAME+"=?";
		return database.rawQuery(sql, new String[]{String.valueOf(packagename)});
	}
	/**
	 * A field is identified by the pair of packagename and nome; updatecampo uses the same pair as
	 * its key.
	 */
	public Cursor selectcampo (String packagename,String nome) {
		String sql = "SELECT * FROM campi WHERE "+PACKAGENAME+"=? AND "+NOME+"=?";
		return database.rawQuery(sql, new String[]{String.valueOf(packagename), String.valueOf(nome)});
	}
	public Cursor selectcampiabilitati (String packagename) {
		String sql = "SELECT * FROM campi WHERE "+PACKAGENAME+"=? AND "+ABILITATO+"='true'";
		return database.rawQuery(sql, new String[]{String.valueOf(packagename)});
	}

	public boolean updatecampo (String packagename,String nome, String titoloutente, String tipo, String predefinito, String loop, String output, String richiesto, String abilitato) { 
		ContentValues values= carica_campo(packagename, nome, titoloutente, tipo, predefinito, loop, output, richiesto,abilitato);
		// The key columns are also rewritten, with the values they were matched on.
		return database.update("campi", values, PACKAGENAME+"=? AND "+NOME+"=?", new String[]{String.valueOf(packagename), String.valueOf(nome)}) > 0; 
	}	

	//SETTINGS
	private ContentValues carica_settings (String menutitle, String image, String password) {
		ContentValues values = new ContentValues();
		values.put(MENUTITLE, menutitle);
		values.put(IMAGE, image);
		values.put(PASSWORD, password);
		return values;
	}
	/**
	 * settings has no key, so each call adds another row rather than replacing the existing one.
	 */
	public long appendsettings (String menutitle, String image, String password) {
		ContentValues values=carica_settings(menutitle, image, password);
		return database.insertOrThrow("settings", null, values);
	}
	public boolean updatesettings (String menutitle, String image, String password) { 
		ContentValues values=carica_settings(menutitle, image, password);
		// A null WHERE clause rewrites every row of settings; the result is false only when the
		// table is empty.
		return database.update("settings", values, null, null) > 0; 
	}	
	public Cursor selectsettings () {
		String sql = "SELECT * FROM settings";
		return database.rawQuery(sql, null);
	}
	

	
	//LETTURE
	private ContentValues carica_letture (String campo1, String campo2, String campo3, String campo4, String commandline, String timestamp) {
    	 // trasmessa is not set here, so new readings get the column default of 0, meaning not yet
    	 // transmitted.
    	 ContentValues values = new ContentValues();
    	 values.put(CAMPO1, campo1);
    	 values.put(CAMPO2, campo2);
    	 values.put(CAMPO3, campo3);
    	 values.put(CAMPO4, campo4);
    	 values.put(COMMANDLINE, commandline);
    	 values.put(TIMESTAMP, timestamp);
 		return values;
     }
    public long appendlettura(String campo1, String campo2, String campo3, String campo4, String commandline, String timestamp) {
    	ContentValues values=carica_letture(campo1, campo2, campo3, campo4, commandline, timestamp);
 		return database.insertOrThrow("letture", null, values);
     }
    
    public Cursor selectletture (String commandline) {
 		String sql = "SELECT * FROM letture WHERE commandline=?";
 		return database.rawQuery(sql, new String[]{String.valueOf(commandline)});
 	}
    
    public Cursor selectletturedatrasmettere (String commandline) {
 		// Returns only the readings for one command line whose trasmessa is still 0.
 		String sql = "SELECT * FROM letture WHERE commandline=? AND trasmessa=0";
 		return database.rawQuery(sql, new String[]{String.valueOf(commandline)});
 	}

    public Cursor selectlettura (String id) {
 		String sql = "SELECT * FROM letture WHERE _id=?";
 		return database.rawQuery(sql, new String[]{String.valueOf(id)});
 	}
    public Cursor selectletture () {
 		String sql = "SELECT * FROM letture";
 		return database.rawQuery(sql, null);
 	}

    
    
    public void close() {
		// Closing the helper closes the database it opened; the database field keeps its
		// reference, so calls made after this fail.
		dbHelper.close();
	}

	public void GenericSql (String sql) {
		// Runs a statement that returns no rows; the caller is responsible for quoting any values
		// built into the string.
		database.execSQL(sql);
	}

	public void GenericSql (String sql, Object[] args) {
		// Binds args, in order, to the ? placeholders in sql.
		database.execSQL(sql, args);
	}
	
}
