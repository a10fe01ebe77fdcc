/*
 * Shows one stored reading of four fields for an app, lets the user edit or delete it, and keeps
 * the related local CSV and transmission flags consistent. onCreate takes the reading id, app
 * name, commandline, delimiter and package from the intent extras. It then loads the app's
 * delimiter and include settings, the reading's values and each field's data type through
 * DbAdapter, and starts Google sign-in to build a Drive client. Saving or deleting changes the
 * letture table, removes Pal.<commandline>.csv and resets trasmessa to 0 for every reading with
 * that commandline. The Drive helpers run on their own threads and report through listener
 * interfaces, while RiscriviFile rebuilds CSV rows from the settings loaded in onCreate.
 */
package it.dalterex.inventorypal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

/**
 * State loaded in onCreate is read later by the click listeners and RiscriviFile, so those paths
 * depend on onCreate having run with extras.
 */
public class DetLettura extends Activity {

    /**
     * Edit boxes for the four fields, bound in onCreate and read back only when OK is pressed.
     */
    EditText EditTextCampo1;
    EditText EditTextCampo2;
    EditText EditTextCampo3;
    EditText EditTextCampo4;
    private DbAdapter dbHelper;
    /**
     * Primary key of the reading; every UPDATE and DELETE on it goes through quoteLiteral.
     */
    String idlettura = "";
    String nomeapp = "";
    /**
     * Starts as the extra, then is overwritten by the app's stored delimiter, with "Tab" replaced
     * by a tab character.
     */
    String delimitatore = "";
    String packagename = "";
    String campo1 = "";
    String campo2 = "";
    String campo3 = "";
    String campo4 = "";
    /**
     * Names the output file Pal.<commandline>.csv and groups the readings that share that file and
     * its trasmessa flag.
     */
    String commandline = "";
    String timestamp="";
    /**
     * Compared against the exact string "true" in RiscriviFile, so any other stored value leaves
     * the column out.
     */
    String includeappid="";
    String includetimestamp="";
    /**
     * Data type per field, taken from the enabled-fields rows; "Text" makes RiscriviFile wrap the
     * value in double quotes, and a field with no row keeps "".
     */
    String TipoCampo1 = "";
    String TipoCampo2 = "";
    String TipoCampo3 = "";
    String TipoCampo4 = "";
    Cursor cursorcampiabilitati;
    /**
     * Nothing in this class sets these to false, so an empty field still writes its delimiter slot
     * in RiscriviFile.
     */
    boolean campo1abilitato = true;
    boolean campo2abilitato = true;
    boolean campo3abilitato = true;
    boolean campo4abilitato = true;
    // Drive
    Drive googleDriveService;
    /**
     * Lets onActivityResult recognise the sign-in result among other activity results.
     */
    private static final int REQUEST_CODE_SIGN_IN = 1;

    /**
     * Closes the screen without writing the edit boxes back to the database.
     */
    View.OnClickListener mBackListener = new View.OnClickListener() {
        public void onClick(View view) {
            finish();
        }
    };

    View.OnClickListener mEliminaListener = new View.OnClickListener() {
        public void onClick(View view) {
            EliminaLettura();
        }
    };

    /**
     * Saves the edits, then invalidates the exported data for the whole commandline before closing
     * the screen.
     */
    View.OnClickListener mOkListener = new View.OnClickListener() {
        public void onClick(View view) {
            // The current text replaces the loaded values, including fields the user left
            // unchanged.
            campo1 = EditTextCampo1.getText().toString();
            campo2 = EditTextCampo2.getText().toString();
            campo3 = EditTextCampo3.getText().toString();
            campo4 = EditTextCampo4.getText().toString();
            // Single quotes are doubled so the values stay inside the SQL literals
            dbHelper.GenericSql("UPDATE letture SET campo1 = '" + campo1.replace("'", "''") + "' WHERE _id='" + quoteLiteral(idlettura) + "'");
            dbHelper.GenericSql("UPDATE letture SET campo2 = '" + campo2.replace("'", "''") + "' WHERE _id='" + quoteLiteral(idlettura) + "'");
            dbHelper.GenericSql("UPDATE letture SET campo3 = '" + campo3.replace("'", "''") + "' WHERE _id='" + quoteLiteral(idlettura) + "'");
            dbHelper.GenericSql("UPDATE letture SET campo4 = '" + campo4.replace("'", "''") + "' WHERE _id='" + quoteLiteral(idlettura) + "'");
            // Output folder inside the app's internal files directory, created on demand.
            File folder = new File(getFilesDir(), "InventoryPal/OutputFiles");
            if (!folder.exists() && !folder.isDirectory()) {
                folder.mkdirs();
            }
            // For example, commandline "inv1" gives the file Pal.inv1.csv.
            File myFile = new File(folder, "Pal." + commandline + ".csv");
            if (myFile.exists()) {
                myFile.delete();
            }
            // Resets the flag for every reading in the commandline, not only the edited one,
            // because they all share the same file.
            dbHelper.GenericSql("UPDATE letture SET trasmessa=0 WHERE commandline='" + quoteLiteral(commandline) + "'");

            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_det_lettura);

        // Opened here and closed in onDestroy; both listeners and RiscriviFile need it open.
        dbHelper = new DbAdapter(this);
        dbHelper.open();
        findViewById(R.id.indietro).setOnClickListener(mBackListener);
        findViewById(R.id.elimina).setOnClickListener(mEliminaListener);
        findViewById(R.id.ok).setOnClickListener(mOkListener);

        EditTextCampo1 = findViewById(R.id.EditTextCampo1);
        EditTextCampo2 = findViewById(R.id.EditTextCampo2);
        EditTextCampo3 = findViewById(R.id.EditTextCampo3);
        EditTextCampo4 = findViewById(R.id.EditTextCampo4);

        // Without extras every string stays "" and all database loads are skipped, but sign-in is
        // still requested.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            idlettura = extras.getString("idlettura");
            nomeapp = extras.getString("nomeapp");
            commandline = extras.getString("commandline");
            delimitatore = extras.getString("delimitatore");
            packagename = extras.getString("packagename");
            //Recupera dettaglio app abilitati selezionata
            Cursor cursor = dbHelper.selectapp(packagename);
            // Only the first app row is read; the delimiter passed in the extras is replaced by
            // this stored one.
            cursor.moveToFirst();
            includeappid = cursor.getString(cursor.getColumnIndex("includeappid"));
            includetimestamp = cursor.getString(cursor.getColumnIndex("includetimestamp"));
            delimitatore = cursor.getString(cursor.getColumnIndex("delimitatore"));
            // The stored value "Tab" is a name, not a character, so it is swapped for the
            // tab character below before use.
            if (delimitatore.compareTo("Tab") == 0) {
                delimitatore = "\t";
            }

            ((TextView) findViewById(R.id.TextViewAppName)).setText(nomeapp);

            //Recupera dettaglio lettura selezionata
            cursor.close();
            // If no reading has this id, the fields keep their "" defaults and the edit boxes stay
            // empty.
            cursor = dbHelper.selectlettura(idlettura);
            if (cursor.moveToFirst()) {
                campo1 = cursor.getString(cursor.getColumnIndex("campo1"));
                campo2 = cursor.getString(cursor.getColumnIndex("campo2"));
                campo3 = cursor.getString(cursor.getColumnIndex("campo3"));
                campo4 = cursor.getString(cursor.getColumnIndex("campo4"));
                EditTextCampo1.setText(campo1);
                EditTextCampo2.setText(campo2);
                EditTextCampo3.setText(campo3);
                EditTextCampo4.setText(campo4);
            }
            cursor.close();
            //Recupero tipologia dati dei campi
            cursorcampiabilitati = dbHelper.selectcampiabilitati(packagename);
            cursorcampiabilitati.moveToFirst();
            do {
                String nome = cursorcampiabilitati.getString(cursorcampiabilitati.getColumnIndex("nome"));
                if (nome.compareTo("field1") == 0) {
                    TipoCampo1 = cursorcampiabilitati.getString(cursorcampiabilitati.getColumnIndex("tipo"));
                } else if (nome.compareTo("field2") == 0) {
                    TipoCampo2 = cursorcampiabilitati.getString(cursorcampiabilitati.getColumnIndex("tipo"));
                } else if (nome.compareTo("field3") == 0) {
                    TipoCampo3 = cursorcampiabilitati.getString(cursorcampiabilitati.getColumnIndex("tipo"));
                } else if (nome.compareTo("field4") == 0) {
                    TipoCampo4 = cursorcampiabilitati.getString(cursorcampiabilitati.getColumnIndex("tipo"));
                }
            } while (cursorcampiabilitati.moveToNext());
            cursorcampiabilitati.close();

        }
        // Runs on every creation, so the sign-in screen appears each time this activity opens.
        requestSignIn();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dbHelper.close();
    }

    /**
     * Asks for the DRIVE_FILE scope plus the email address; the result comes back through
     * onActivityResult under REQUEST_CODE_SIGN_IN.
     */
    private void requestSignIn() {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(new Scope(DriveScopes.DRIVE_FILE)) // Scope per accedere solo ai file creati o aperti dall'app
                        .requestEmail()
                        .build();

        GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);
        startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes only go to the superclass.
        if (requestCode == REQUEST_CODE_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * getResult throws ApiException when sign-in failed or was cancelled. In that case only the
     * status code is logged and googleDriveService keeps its previous value, null if it was never
     * set.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            googleDriveService = buildDriveService(account);
        } catch (ApiException e) {
            Log.w("Drive API", "signInResult:failed code=" + e.getStatusCode());
        }
    }

    /**
     * The credential uses the same DRIVE_FILE scope that was requested at sign-in and is bound to
     * the signed-in account. The HTTP transport and Gson JSON factory carry the Drive REST calls.
     */
    private Drive buildDriveService(GoogleSignInAccount account) {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                this, Collections.singleton(DriveScopes.DRIVE_FILE)); // Scope limitato
        credential.setSelectedAccount(account.getAccount());

        NetHttpTransport transport = new NetHttpTransport();
        GsonFactory jsonFactory = GsonFactory.getDefaultInstance();

        return new Drive.Builder(transport, jsonFactory, credential)
                .setApplicationName("InventoryPal")
                .build();
    }

    /**
     * onResult is invoked on a worker thread, so any UI work in an implementation has to be posted
     * to the main thread.
     */
    public interface OnFileCheckListener {
        void onResult(String fileId); // ID del file trovato o null se non esiste
    }

    /**
     * Lists non-trashed files of type text/csv whose name equals fileName exactly, asking only for
     * id and name. The listener receives an id when a match exists, and null when there is none or
     * when any exception occurs.
     */
    private void queryFileExists(String fileName, OnFileCheckListener listener) {
        new Thread(() -> {
            try {
                FileList result = googleDriveService.files().list()
                        .setQ("name = '" + fileName + "' and mimeType = 'text/csv' and trashed = false")
                        .setSpaces("drive")
                        .setFields("files(id, name)")
                        .execute();

                List<com.google.api.services.drive.model.File> files = result.getFiles();

                if (files != null && !files.isEmpty()) {
                    // The return inside the loop reports only the first match, even if Drive holds
                    // several files with the same name.
                    for (com.google.api.services.drive.model.File file : files) {
                        Log.d("Drive API", "File trovato: " + file.getName() + " (ID: " + file.getId() + ")");
                        listener.onResult(file.getId()); // Passa l'ID del file trovato
                        return;
                    }
                } else {
                    Log.d("Drive API", "Il file " + fileName + " non esiste su Google Drive.");
                    listener.onResult(null); // Passa null se il file non esiste
                }
            } catch (Exception e) {
                Log.e("Drive API", "Errore nella query dei file: " + e.getMessage());
                listener.onResult(null); // Passa null in caso di errore
            }
        }).start();
    }

    /**
     * Callbacks arrive on the worker thread that ran the delete.
     */
    public interface OnFileDeleteListener {
        void onDeleteSuccess();
        void onDeleteFailure(Exception e);
    }

    /**
     * files().delete removes the file permanently instead of moving it to the trash; on success or
     * failure the listener is told from the worker thread.
     */
    private void deleteFileFromDrive(String fileId, OnFileDeleteListener listener) {
        new Thread(() -> {
            try {
                googleDriveService.files().delete(fileId).execute();
                Log.d("Drive API", "File eliminato con successo: ID = " + fileId);
                listener.onDeleteSuccess(); // Notifica il successo
            } catch (Exception e) {
                Log.e("Drive API", "Errore durante l'eliminazione del file: " + e.getMessage());
                listener.onDeleteFailure(e); // Notifica l'errore
            }
        }).start();
    }

    public interface OnFileCreateListener {
        void onFileCreateSuccess(String fileId);
        void onFileCreateFailure(Exception e);
    }

    /**
     * Uploads the local file's content under its own name as text/csv and returns the new id.
     * create always adds a file, and Drive allows duplicate names, so an existing file with the
     * same name stays in place.
     */
    private void uploadFileToDrive(File myFile, OnFileCreateListener listener) {
        new Thread(() -> {
            try {
                com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                fileMetadata.setName(myFile.getName());
                fileMetadata.setMimeType("text/csv");

                FileContent mediaContent = new FileContent("text/csv", myFile);
                com.google.api.services.drive.model.File uploadedFile = googleDriveService.files()
                        .create(fileMetadata, mediaContent)
                        .setFields("id")
                        .execute();

                Log.d("Drive API", "File caricato con successo: ID = " + uploadedFile.getId());
                listener.onFileCreateSuccess(uploadedFile.getId()); // Notifica il successo
            } catch (Exception e) {
                Log.e("Drive API", "Errore durante il caricamento del file: " + e.getMessage());
                listener.onFileCreateFailure(e); // Notifica l'errore
            }
        }).start();
    }

    /**
     * Asks for confirmation. Only the positive button removes the local CSV and the reading row,
     * then resets trasmessa for the rest of the commandline.
     */
    void EliminaLettura() {
        String message = getString(R.string.confermaeliminazionelettura);
        String titolo = getString(R.string.Conferma);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(titolo);
        // Back and outside taps cannot dismiss the dialog, so the user has to pick one of the two
        // buttons.
        builder.setCancelable(false);
        builder.setPositiveButton("SI",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        File folder = new File(getFilesDir(), "InventoryPal/OutputFiles");
                        if (!folder.exists() && !folder.isDirectory()) {
                            folder.mkdirs();
                        }
                        File myFile = new File(folder, "Pal." + commandline + ".csv");
                        if (myFile.exists()) {
                            myFile.delete();
                        }
                        // The row is deleted first, so the following reset touches only the
                        // readings that remain under the commandline.
                        dbHelper.GenericSql("DELETE FROM letture WHERE _id='" + quoteLiteral(idlettura) + "'");
                        dbHelper.GenericSql("UPDATE letture SET trasmessa=0 WHERE commandline='" + quoteLiteral(commandline) + "'");
                    }
                }
        );
        builder.setNegativeButton("NO",
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                }
        );
        builder.create().show();
    }

    /**
     * Doubles single quotes for use inside SQL literals; for example O'Neil becomes O''Neil.
     * String.valueOf turns null into the text "null".
     */
    private static String quoteLiteral(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Appends to Pal.<commandline>.csv, so any existing content is kept. All rows are built into
     * one string and written in a single call. Any exception is logged.
     */
    void RiscriviFile() {
        OutputStream out = null;
        try {
            File folder = new File(getFilesDir(), "InventoryPal/OutputFiles");
            if (!folder.exists() && !folder.isDirectory()) {
                folder.mkdirs();
            }
            File myFile = new File(folder, "Pal." + commandline + ".csv");
            out = new FileOutputStream(myFile, true);
            String linea = "";
            // Every reading of the commandline; the do-while reads the first row before checking
            // moveToNext.
            Cursor cu = dbHelper.selectletture(commandline);
            cu.moveToFirst();
            do {
                // These assignments overwrite the activity's fields, so after the loop they hold
                // the last row's values.
                campo1 = cu.getString(cu.getColumnIndex("campo1"));
                campo2 = cu.getString(cu.getColumnIndex("campo2"));
                campo3 = cu.getString(cu.getColumnIndex("campo3"));
                campo4 = cu.getString(cu.getColumnIndex("campo4"));
                timestamp = cu.getString(cu.getColumnIndex("timestamp"));
                // The same rule applies to each of the four fields. A non-empty value is written,
                // quoted if its type is "Text", followed by the delimiter. An empty value writes
                // only the delimiter while its field is enabled. For example, with ";" and values
                // A (Text), 5, "" and "", the row starts "A";5;;;.
                if (campo1.compareTo("") != 0) {
                    if (TipoCampo1.contentEquals("Text")) {
                        linea = linea + "\"" + campo1 + "\"" + delimitatore;
                    } else {
                        linea = linea + campo1 + delimitatore;
                    }
                } else {
                    if (campo1abilitato) {
                        linea = linea + delimitatore;
                    }
                }
                if (campo2.compareTo("") != 0) {
                    if (TipoCampo2.contentEquals("Text")) {
                        linea = linea + "\"" + campo2 + "\"" + delimitatore;
                    } else {
                        linea = linea + campo2 + delimitatore;
                    }
                } else {
                    if (campo2abilitato) {
                        linea = linea + delimitatore;
                    }
                }
                if (campo3.compareTo("") != 0) {
                    if (TipoCampo3.contentEquals("Text")) {
                        linea = linea + "\"" + campo3 + "\"" + delimitatore;
                    } else {
                        linea = linea + campo3 + delimitatore;
                    }
                } else {
                    if (campo3abilitato) {
                        linea = linea + delimitatore;
                    }
                }
                if (campo4.compareTo("") != 0) {
                    if (TipoCampo4.contentEquals("Text")) {
                        linea = linea + "\"" + campo4 + "\"" + delimitatore;
                    } else {
                        linea = linea + campo4 + delimitatore;
                    }
                } else {
                    if (campo4abilitato) {
                        linea = linea + delimitatore;
                    }
                }
                // The timestamp is written unquoted with a trailing delimiter, and the app id goes
                // last, quoted and without one. Continuing the example, timestamp T and
                // commandline x give "A";5;;;T;"x" followed by CRLF.
                if (includetimestamp.compareTo("true") == 0) {
                    linea = linea + timestamp + delimitatore;
                }
                if (includeappid.compareTo("true") == 0) {
                    linea = linea + "\"" + commandline + "\"";
                }
                linea = linea + "\r\n";
            } while (cu.moveToNext());
            cu.close();
            // All rows go out in one write; getBytes uses the platform default charset, which is
            // UTF-8 on Android.
            out.write(linea.getBytes());
            out.close();
        } catch (Exception e) {
            // Failures are only logged, so the caller cannot tell whether the file was written.
            Log.e("DetLettura", "Errore durante la scrittura del file CSV", e);
        } finally {
            try {
                // Closes the stream when an exception skipped the earlier close; after a
                // successful run this second close has no effect.
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
        }
    }

}
