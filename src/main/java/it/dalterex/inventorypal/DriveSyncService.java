package it.dalterex.inventorypal;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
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
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DriveSyncService extends Service {

    /**
     * In seconds; used both as the initial delay and as the delay between runs.
     */
    private static final long SYNC_INTERVAL = 60; // Intervallo di sincronizzazione in secondi
    private DbAdapter dbHelper;
    private Drive googleDriveService;
    private ScheduledExecutorService scheduler;
    /**
     * Stops startSyncProcess from starting a second run; every change is broadcast through
     * setIsSaving. Volatile because it is set and read on more than one thread.
     */
    private volatile boolean isSaving = false; // Indica se è in corso un invio
    // Variabile static per memorizzare l'account
    private static GoogleSignInAccount staticAccount;
    private static String staticPackagename;
    private static String staticDelimitatore;
    private static String staticCommandline;
    private File file_out;
    private File directory;
    String campo1 = "";
    String campo2 = "";
    String campo3 = "";
    String campo4 = "";
    String commandline = "";
    String timestamp = "";
    String includeappid = "";
    String includetimestamp = "";
    String delimitatore = "";
    String packagename = "";

    String TipoCampo1 = "";
    String TipoCampo2 = "";
    String TipoCampo3 = "";
    String TipoCampo4 = "";
    boolean campo1abilitato = true;
    boolean campo2abilitato = true;
    boolean campo3abilitato = true;
    boolean campo4abilitato = true;
    /**
     * Volatile because it is set on the main thread and read by the worker thread.
     */
    private volatile boolean shouldStop = false; // Variabile per interrompere l'invio

    // Variabile statica per indicare che il servizio è attivo
    public static volatile boolean isRunning = false;

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        Log.d("DriveSyncService", "Servizio avviato");
        dbHelper = new DbAdapter(this);
        dbHelper.open(); // Apri il database
    }

    /**
     * Sends "SYNC_STATUS_UPDATE" with the isSaving extra, so local receivers see every transition.
     */
    private void setIsSaving(boolean saving) {
        isSaving = saving;
        // Notifica lo stato aggiornato tramite broadcast locale
        Intent intent = new Intent("SYNC_STATUS_UPDATE");
        intent.putExtra("isSaving", isSaving);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Assicurati che l'intent non sia null
        if (intent == null) {
            Log.e("DriveSyncService", "Intent è null. Interrompo il servizio.");
            stopSelf(); // Interrompi il servizio
            return START_NOT_STICKY;
        }

        Log.d("DriveSyncService", "onStartCommand: Intent ricevuto con startId = " + startId);

        try {
            // Recupera l'account passato tramite l'intent
            GoogleSignInAccount account = intent.getParcelableExtra("account");

            // Se l'account è null, recuperalo dalla variabile statica
            if (account == null && staticAccount != null) {
                Log.d("DriveSyncService", "Utilizzo l'account statico memorizzato.");
                account = staticAccount;
            } else if (account != null) {
                // Memorizza l'account
                staticAccount = account;
                Log.d("DriveSyncService", "Account aggiornato e memorizzato staticamente.");
            }

            // Se dopo entrambi i tentativi l'account è ancora null, interrompi il servizio
            if (account == null) {
                Log.e("DriveSyncService", "GoogleSignInAccount è null. Interrompo il servizio.");
                stopSelf();
                return START_NOT_STICKY;
            }

            // Memorizza i parametri in variabili static per riutilizzarli
            packagename = intent.getStringExtra("packagename");
            if (packagename == null && staticPackagename != null) {
                packagename = staticPackagename;
                Log.d("DriveSyncService", "Utilizzo packagename statico memorizzato.");
            } else if (packagename != null) {
                staticPackagename = packagename;
            }

            delimitatore = intent.getStringExtra("delimitatore");
            if (delimitatore == null && staticDelimitatore != null) {
                delimitatore = staticDelimitatore;
                Log.d("DriveSyncService", "Utilizzo delimitatore statico memorizzato.");
            } else if (delimitatore != null) {
                staticDelimitatore = delimitatore;
            }

            commandline = intent.getStringExtra("commandline");
            if (commandline == null && staticCommandline != null) {
                commandline = staticCommandline;
                Log.d("DriveSyncService", "Utilizzo commandline statico memorizzato.");
            } else if (commandline != null) {
                staticCommandline = commandline;
            }

            // Se i parametri sono ancora null, chiudi il servizio
            if (packagename == null || delimitatore == null || commandline == null) {
                Log.e("DriveSyncService", "Packagename, delimitatore o commandline è null. Interrompo il servizio.");
                stopSelf();
                return START_NOT_STICKY;
            }

            Log.d("DriveSyncService", "Parametri ricevuti: packagename = " + packagename + ", commandline = " + commandline);

            // Carica le configurazioni dall'app
            Cursor cur = dbHelper.selectapp(packagename);
            if (cur != null && cur.moveToFirst()) {
                includeappid = cur.getString(cur.getColumnIndex("includeappid"));
                includetimestamp = cur.getString(cur.getColumnIndex("includetimestamp"));
                delimitatore = cur.getString(cur.getColumnIndex("delimitatore"));
            }
            cur.close();
            if ("Tab".equals(delimitatore)) {
                delimitatore = "\t";
            }

            // Verifica se il servizio deve fermarsi
            boolean stopService = intent.getBooleanExtra("stopService", false);
            if (stopService) {
                Log.d("DriveSyncService", "Richiesta di terminazione del servizio ricevuta");
                shouldStop = true;
                if (!isSaving) {
                    stopSelf();
                    return START_NOT_STICKY;
                }
            }

            // Definisci la directory e il file di output
            directory = new File(getFilesDir(), "InventoryPal/OutputFiles");
            if (!directory.exists() && !directory.isDirectory()) {
                boolean isDirectoryCreated = directory.mkdirs();
                if (isDirectoryCreated) {
                    Log.d("DriveSyncService", "Directory creata con successo: " + directory.getAbsolutePath());
                } else {
                    Log.e("DriveSyncService", "Errore nella creazione della directory.");
                    stopSelf();
                    return START_NOT_STICKY;
                }
            }

            // For commandline ABC the file is Pal.ABC.csv, locally and on Drive.
            file_out = new File(directory, "Pal." + commandline + ".csv");
            Log.d("DriveSyncService", "File di output: " + file_out.getAbsolutePath());

            // Inizializza il servizio Google Drive
            if (googleDriveService == null) {
                googleDriveService = buildDriveService(account);
            }

            // Avvia il processo di sincronizzazione
            startSyncProcess();

            // Inizializza e avvia lo scheduler per sincronizzazioni periodiche
            if (scheduler == null || scheduler.isShutdown()) {
                scheduler = Executors.newScheduledThreadPool(1);
                // With a fixed delay, the 60 seconds count from the end of one run to the start of
                // the next.
                scheduler.scheduleWithFixedDelay(() -> {
                    Log.d("DriveSyncService", "Esecuzione pianificata del processo di sincronizzazione.");
                    startSyncProcess();
                }, SYNC_INTERVAL, SYNC_INTERVAL, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            Log.e("DriveSyncService", "Errore durante onStartCommand", e);
            stopSelf();
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        Log.d("DriveSyncService", "Servizio fermato");

        // Interrompi lo scheduler se non è già stato spento
        if (scheduler != null && !scheduler.isShutdown()) {
            // shutdown() lets a task that is already running finish but starts no new ones.
            scheduler.shutdown();
            Log.d("DriveSyncService", "Scheduler fermato.");
        }

        // Chiudi il database
        dbHelper.close();
    }

    // Costruisci il servizio Drive
    private Drive buildDriveService(GoogleSignInAccount account) {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                this, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(account.getAccount());

        return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                .setApplicationName("InventoryPal")
                .build();
    }

    // Avvia il processo di sincronizzazione. Synchronized, and the flag is set before the thread
    // starts, so a start command and a scheduled run can't both begin a run.
    private synchronized void startSyncProcess() {
        if (isSaving) {
            Log.d("DriveSyncService", "Sincronizzazione già in corso");
            return;
        }

        setIsSaving(true);
        new Thread(() -> {

            // Recupera i dati da inviare da SQLite
            Cursor cur = dbHelper.selectletturedatrasmettere(commandline);
            if (cur != null && cur.getCount() > 0 && generateCSVFile(cur)) {
                // Completed by the last step of the chain below, so the run ends only then.
                CompletableFuture<Void> done = new CompletableFuture<>();

                // There is no overwrite by name here: a file is replaced by deleting it and then
                // creating a new one. Each step runs on its own thread and reports through its
                // listener. If the upload fails after a delete, no file is left on Drive until
                // the next run, which sends all the readings again.
                queryFileExists(file_out.getName(), fileId -> {
                    if (fileId != null) {
                        deleteFileFromDrive(fileId, new OnFileDeleteListener() {
                            @Override
                            public void onDeleteSuccess() {
                                uploadFileToDrive(file_out, new OnFileCreateListener() {
                                    @Override
                                    public void onFileCreateSuccess(String newFileId) {
                                        Log.d("DriveSyncService", "Dati sincronizzati e flag aggiornato.");
                                        done.complete(null);
                                    }

                                    @Override
                                    public void onFileCreateFailure(Exception e) {
                                        Log.e("DriveSyncService", "Errore durante il caricamento del file: " + e.getMessage());
                                        resendAll();
                                        done.complete(null);
                                    }
                                });
                            }

                            @Override
                            public void onDeleteFailure(Exception e) {
                                Log.e("DriveSyncService", "Errore durante l'eliminazione del file: " + e.getMessage());
                                resendAll();
                                done.complete(null);
                            }
                        });
                    } else {
                        uploadFileToDrive(file_out, new OnFileCreateListener() {
                            @Override
                            public void onFileCreateSuccess(String newFileId) {
                                Log.d("DriveSyncService", "Dati sincronizzati e flag aggiornato.");
                                done.complete(null);
                            }

                            @Override
                            public void onFileCreateFailure(Exception e) {
                                Log.e("DriveSyncService", "Errore durante il caricamento del file: " + e.getMessage());
                                resendAll();
                                done.complete(null);
                            }
                        });
                    }
                });
                done.join();
            }
            if (cur != null) cur.close();

            setIsSaving(false);

            // Interrompe il servizio se richiesto
            if (shouldStop) {
                stopSelf();
            }
        }).start();
    }

    /**
     * After a failed write or upload: drops the local file and flags every reading of this
     * commandline unsent, so the next run writes and uploads them all again.
     */
    private void resendAll() {
        if (file_out.exists()) file_out.delete();
        dbHelper.GenericSql("UPDATE letture SET trasmessa=0 WHERE commandline=?", new Object[]{commandline});
    }

    // Interfaccia di callback per restituire l'ID del file
    public interface OnFileCheckListener {
        void onResult(String fileId); // Passa l'ID del file o null se non trovato
    }

    // Interfaccia per notificare il successo o il fallimento dell'eliminazione
    public interface OnFileDeleteListener {
        void onDeleteSuccess();
        void onDeleteFailure(Exception e);
    }

    // Interfaccia di callback per ricevere l'ID del file dopo il caricamento
    public interface OnFileCreateListener {
        void onFileCreateSuccess(String fileId); // ID del file creato
        void onFileCreateFailure(Exception e);

    }

    // Metodo per interrogare Google Drive per vedere se il file esiste
    private void queryFileExists(String fileName, OnFileCheckListener listener) {
        new Thread(() -> {
            try {
                // Escape di backslash e apici per la query di Drive
                String escapedName = fileName.replace("\\", "\\\\").replace("'", "\\'");
                // Query per cercare il file con il nome specifico e tipo di file "text/csv"
                FileList result = googleDriveService.files().list()
                        .setQ("name = '" + escapedName + "' and mimeType = 'text/csv' and trashed = false")
                        .setSpaces("drive")
                        .setFields("files(id, name)")
                        .execute();

                // Controlla se la lista dei file trovati è vuota o null
                List<com.google.api.services.drive.model.File> files = result.getFiles();
                if (files == null || files.isEmpty()) {
                    Log.d("Drive API", "Il file " + fileName + " non esiste su Google Drive.");
                    listener.onResult(null); // Il file non esiste
                } else {
                    // Se il file esiste, restituisci l'ID del primo file trovato
                    for (com.google.api.services.drive.model.File file : files) {
                        Log.d("Drive API", "File trovato: " + file.getName() + " (ID: " + file.getId() + ")");
                        listener.onResult(file.getId()); // Ritorna l'ID del file
                        break; // Esci dopo il primo file trovato
                    }
                }
            } catch (Exception e) {
                Log.e("Drive API", "Errore nella query dei file: " + e.getMessage());
                // An error is reported the same way as "not found", so the caller goes on to
                // upload a new file.
                listener.onResult(null); // In caso di errore, restituisci null
            }
        }).start();
    }

    private void deleteFileFromDrive(String fileId, OnFileDeleteListener listener) {
        new Thread(() -> {
            try {
                // Elimina il file dal Drive
                googleDriveService.files().delete(fileId).execute();
                Log.d("Drive API", "File eliminato con successo: ID = " + fileId);
                listener.onDeleteSuccess();
            } catch (Exception e) {
                Log.e("Drive API", "Errore durante l'eliminazione del file: " + e.getMessage());
                listener.onDeleteFailure(e);
            }
        }).start();
    }

    // Metodo per caricare il file su Google Drive
    private void uploadFileToDrive(File fileOut, OnFileCreateListener listener) {
        new Thread(() -> {
            try {
                // Crea un oggetto File di Google Drive con i metadati
                com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File();
                // The Drive name mirrors the local name, so the next query finds this file again.
                metadata.setName(fileOut.getName()); // Nome del file su Drive
                metadata.setMimeType("text/csv"); // Tipo MIME (ad esempio, CSV)

                // Prepara il contenuto del file
                FileContent mediaContent = new FileContent("text/csv", fileOut);

                // Crea il file su Google Drive
                com.google.api.services.drive.model.File uploadedFile = googleDriveService.files()
                        .create(metadata, mediaContent)
                        .setFields("id") // Richiedi solo l'ID come risposta
                        .execute();

                // Restituisci l'ID del file creato
                Log.d("Drive API", "File caricato con successo: ID = " + uploadedFile.getId());
                listener.onFileCreateSuccess(uploadedFile.getId());
            } catch (Exception e) {
                Log.e("Drive API", "Errore durante il caricamento del file: " + e.getMessage());
                listener.onFileCreateFailure(e);
            }
        }).start();
    }

    /**
     * Appends every row of the cursor to file_out, one line per row, and flags each row as sent.
     * The do-while needs a cursor with at least one row; startSyncProcess only calls it when
     * getCount() is above zero. Returns false, with the readings flagged unsent again, when the
     * file could not be written.
     */
    boolean generateCSVFile(Cursor letture) {
        OutputStream streamoutput = null;
        try {
            // The true flag opens in append mode, so lines from earlier runs stay in the file and
            // each upload carries all of them.
            streamoutput = new FileOutputStream(file_out, true);

            letture.moveToFirst();
            String data = "";
            do {
                campo1 = letture.getString(letture.getColumnIndex("campo1"));
                campo2 = letture.getString(letture.getColumnIndex("campo2"));
                campo3 = letture.getString(letture.getColumnIndex("campo3"));
                campo4 = letture.getString(letture.getColumnIndex("campo4"));
                timestamp = letture.getString(letture.getColumnIndex("timestamp"));

                // Each field follows the same rule: a non-empty value is quoted only when its type
                // is "Text", and an empty value adds a bare delimiter only when the field is
                // enabled. With delimiter ";", values "A", "", "7", "X", no timestamp and appid on
                // with commandline "C", the line is A;;7;X;"C" followed by CRLF.
                if (!campo1.isEmpty()) {
                    if (TipoCampo1.contentEquals("Text")) {
                        data = data + "\"" + campo1 + "\"" + delimitatore;
                    } else {
                        data = data + campo1 + delimitatore;
                    }
                } else {
                    if (campo1abilitato)
                        data = data + delimitatore;
                }
                if (!campo2.isEmpty()) {
                    if (TipoCampo2.contentEquals("Text")) {
                        data = data + "\"" + campo2 + "\"" + delimitatore;
                    } else {
                        data = data + campo2 + delimitatore;
                    }
                } else {
                    if (campo2abilitato)
                        data = data + delimitatore;
                }
                if (!campo3.isEmpty()) {
                    if (TipoCampo3.contentEquals("Text")) {
                        data = data + "\"" + campo3 + "\"" + delimitatore;
                    } else {
                        data = data + campo3 + delimitatore;
                    }
                } else {
                    if (campo3abilitato)
                        data = data + delimitatore;
                }
                if (!campo4.isEmpty()) {
                    if (TipoCampo4.contentEquals("Text")) {
                        data = data + "\"" + campo4 + "\"" + delimitatore;
                    } else {
                        data = data + campo4 + delimitatore;
                    }
                } else {
                    if (campo4abilitato)
                        data = data + delimitatore;
                }
                // Exact, case-sensitive match on "true". If no config row was found these stay "",
                // so neither column is added and the line ends with a delimiter.
                if (includetimestamp.compareTo("true") == 0) {
                    data = data + timestamp + delimitatore; // Includi il timestamp
                }
                if (includeappid.compareTo("true") == 0) {
                    data = data + "\"" + commandline + "\""; // Includi il codice di configurazione
                }
                data = data + "\r\n";

                // Each row is flagged as sent while its line is built, before the file is written
                // or uploaded. A failed write or upload flags them unsent again (resendAll).
                String rowId = letture.getString(letture.getColumnIndex("_id"));
                dbHelper.GenericSql("UPDATE letture SET trasmessa=1 WHERE _id='" + rowId + "'");

            }
            while (letture.moveToNext());
            // The whole batch is written in one call. getBytes() uses the platform default
            // charset, which is UTF-8 on Android.
            streamoutput.write(data.getBytes());
            streamoutput.close();
            return true;

        } catch (Exception e) {
            Log.e("DriveSyncService", "Errore durante la generazione del file CSV", e);
            resendAll();
            return false;
        } finally {
            try {
                if (streamoutput != null) streamoutput.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; binding is not supported.
        return null;
    }
}
