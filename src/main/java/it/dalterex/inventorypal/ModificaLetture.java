/*
 * Shows the stored readings for one command line and lets the user open one or delete them all.
 * onCreate reads the package name and command line from the launching intent, looks up the app's
 * display name, builds a Drive client from the passed Google account and fills the list. onResume
 * refills the list each time the screen returns. Deleting removes the local CSV export, the
 * database rows and, on a background thread, the matching CSV files on Google Drive. The open
 * DbAdapter is shared by every method and closed in onDestroy.
 */
package it.dalterex.inventorypal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class ModificaLetture extends Activity {

    DbAdapter dbHelper;
    String nomeapp;
    String packagename;
    /**
     * Key of the readings shown here; it selects the database rows and names the CSV file,
     * Pal.<commandline>.csv.
     */
    String commandline;
    /**
     * Null when no account arrived with the intent, in which case deleteFileFromDrive only logs.
     */
    Drive googleDriveService;

    View.OnClickListener mBackListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    View.OnClickListener mEliminaListener = new View.OnClickListener() {
        public void onClick(View v) {
            EliminaLetture();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modifica_letture);

        Button btnBack = findViewById(R.id.indietro);
        btnBack.setOnClickListener(mBackListener);

        Button btnElimina = findViewById(R.id.elimina);
        btnElimina.setOnClickListener(mEliminaListener);

        dbHelper = new DbAdapter(this);
        dbHelper.open();

        Bundle bundle = getIntent().getExtras();

        // Without extras both stay empty and nomeapp stays null; onResume still lists readings,
        // queried with the empty command line.
        packagename = "";
        commandline = "";

        if (bundle != null) {

            packagename = bundle.getString("packagename");
            commandline = bundle.getString("commandline");

            TextView tvAppName = findViewById(R.id.TextViewAppName);
            Cursor cs = dbHelper.selectapp(packagename);
            // Reads the nome column of the first row returned for the package, so the package is
            // expected to have a row there.
            cs.moveToFirst();
            nomeapp = cs.getString(cs.getColumnIndex("nome"));
            cs.close();
            tvAppName.setText(nomeapp);

            // Ricevi l'account GoogleSignInAccount dall'Intent
            GoogleSignInAccount googleAccount = bundle.getParcelable("account");

            // Costruisci il servizio Google Drive una sola volta
            googleDriveService = buildDriveService(googleAccount);

            // Carica la lista delle letture
            ListaLetture();
        }
    }

    // Metodo per costruire il servizio Google Drive
    private Drive buildDriveService(GoogleSignInAccount account) {
        // The credential asks only for the DRIVE_FILE scope, which limits access to files the app
        // created or opened with it.
        if (account != null) {
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                    this,
                    Collections.singleton(DriveScopes.DRIVE_FILE) // Specifica i permessi necessari
            );

            // Imposta l'account selezionato nel credential
            credential.setSelectedAccount(account.getAccount());

            // Costruzione del servizio Google Drive
            NetHttpTransport transport = new NetHttpTransport();
            GsonFactory jsonFactory = GsonFactory.getDefaultInstance();
            return new Drive.Builder(transport, jsonFactory, credential)
                    .setApplicationName("InventoryPal") // Nome dell'applicazione
                    .build();
        } else {
            Log.e("DriveSyncService", "Account Google è null!");
            return null;
        }
    }

    /**
     * Runs after onCreate and on every return, such as from DetLettura, and is also called
     * directly after deletion, so the list reflects current rows.
     */
    protected void onResume() {
        super.onResume();
        ListaLetture();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dbHelper.close();
    }

    /**
     * Each call builds a fresh cursor and adapter, so rows deleted or changed elsewhere drop out
     * of the list. The previous cursor is closed once the new one is shown.
     */
    void ListaLetture() {
        Cursor cursorletture = dbHelper.selectletture(commandline);
        ListView lvLetture = findViewById(R.id.ListViewLetture);
        ModificaLettureAdapter adattatoreletture = new ModificaLettureAdapter(this.getApplicationContext(), cursorletture);
        // The old adapter is fetched before replacement and its cursor is closed only after the
        // new adapter is set, so the list never binds a closed cursor; on the first call there is
        // no adapter yet.
        CursorAdapter previous = (CursorAdapter) lvLetture.getAdapter();
        lvLetture.setAdapter(adattatoreletture);
        if (previous != null) previous.getCursor().close();
        lvLetture.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener keeps this call's cursor; the clicked position is the row index in
                // it, and that row's _id goes to the detail screen as a string.
                cursorletture.moveToPosition(position);
                String idlettura = cursorletture.getString(cursorletture.getColumnIndex("_id"));
                DetLettura(idlettura);
            }
        });

    }

    void DetLettura(String idlettura) {
        // Forwards the name, command line and package alongside the reading id, so the detail
        // screen has the same context as this one.
        Intent intent = new Intent(this, DetLettura.class);
        intent.putExtra("idlettura", idlettura);
        intent.putExtra("nomeapp", nomeapp);
        intent.putExtra("commandline", commandline);
        intent.putExtra("packagename", packagename);
        startActivity(intent);
    }

    void EliminaLetture() {
        String messaggio = getString(R.string.confermaeliminazionedocumenti);
        String titolo = getString(R.string.Conferma);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(messaggio);
        builder.setTitle(titolo);
        // Not cancelable: back or an outside touch does not dismiss it, only SI or NO.
        builder.setCancelable(false);
        builder.setPositiveButton("SI", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Example: with commandline inv1 the file is <files
                // dir>/InventoryPal/OutputFiles/Pal.inv1.csv; a missing file is simply skipped.
                File folder = new File(getFilesDir(), "InventoryPal/OutputFiles");
                File risultatoFile = new File(folder, "Pal." + commandline + ".csv");

                // Rimuovi il file CSV
                if (risultatoFile.exists()) {
                    risultatoFile.delete();
                }

                // Rimuovi da database
                dbHelper.GenericSql("DELETE FROM letture WHERE commandline=" + DatabaseUtils.sqlEscapeString(String.valueOf(commandline)));

                //Elimina il file da google drive
                deleteFileFromDrive("Pal." + commandline + ".csv");

                // The local file and rows are removed first, with the command line quoted by
                // sqlEscapeString in the DELETE; the Drive deletion runs on its own thread, so the
                // list refreshes here without waiting for it.
                onResume();
                dialog.cancel();
            }
        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.create().show();
    }

    /**
     * Does the network work on a new thread, since Android forbids network calls on the main
     * thread; outcomes come back as toasts posted with runOnUiThread.
     */
    void deleteFileFromDrive(String fileName) {
        if (googleDriveService != null) {
            new Thread(() -> {
                try {
                    // Cerca il file CSV per nome (escludendo il cestino)
                    String nomeEscaped = fileName.replace("\\", "\\\\").replace("'", "\\'");
                    // The name is escaped for the Drive query, backslashes first and then quotes,
                    // so the backslash added before a quote is not doubled; for O'x.csv the query
                    // holds O\'x.csv. Only non-trashed text/csv files with that exact name match,
                    // and only id and name are fetched.
                    FileList result = googleDriveService.files().list()
                            .setQ("name = '" + nomeEscaped + "' and mimeType = 'text/csv' and trashed = false")
                            .setSpaces("drive")
                            .setFields("files(id, name)") // Ottieni solo ID e Nome
                            .execute();

                    List<com.google.api.services.drive.model.File> files = result.getFiles();
                    // Every match is deleted, each with its own toast; a null or empty list only
                    // logs.
                    if (files != null && !files.isEmpty()) {
                        // Cicla su tutti i file trovati (anche se ce n'è uno solo)
                        for (com.google.api.services.drive.model.File file : files) {
                            Log.d("DriveSyncService", "File trovato: " + file.getName() + " (ID: " + file.getId() + ")");

                            // Elimina il file
                            googleDriveService.files().delete(file.getId()).execute();
                            Log.d("DriveSyncService", "File eliminato con successo su Google Drive: ID = " + file.getId());

                            runOnUiThread(() -> Toast.makeText(this, "File CSV eliminato da Google Drive", Toast.LENGTH_SHORT).show());
                        }
                    } else {
                        Log.d("DriveSyncService", "Il file " + fileName + " non esiste su Google Drive.");
                    }
                } catch (Exception e) {
                    // Any failure, even after some files are already deleted, is logged and shown.
                    // The local file and the database rows are already gone by then.
                    Log.e("DriveSyncService", "Errore durante l'eliminazione del file su Google Drive: " + e.getMessage());
                    runOnUiThread(() -> Toast.makeText(this, "Errore durante l'eliminazione del file da Google Drive", Toast.LENGTH_LONG).show());
                }
            }).start();
        } else {
            Log.e("DriveSyncService", "Servizio Google Drive non inizializzato.");
        }
    }
}
