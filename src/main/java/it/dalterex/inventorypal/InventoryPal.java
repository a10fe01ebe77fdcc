/*
 * Walks the user through one app's enabled fields one at a time and saves each finished record as
 * a reading in the local database, while a Drive sync service runs in the background. Values come
 * from a text or number box, a date picker, a yes/no check box, or a barcode scan, and every path
 * ends in the OK listener and then inseriscicampo. onCreate loads the app settings and field rows
 * from DbAdapter, sets up the shared scanner and starts Google sign-in. After sign-in the Drive
 * CSV named after the command line is looked up, and then DriveSyncService is started. A local
 * broadcast keeps isSyncInProgress current, and exiting waits for that flag to clear before
 * finishing.
 */
package it.dalterex.inventorypal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.TriggerStateChangeEvent;
import com.honeywell.aidc.UnsupportedPropertyException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives decoded scans through onBarcodeEvent; failure and trigger events are accepted but
 * ignored.
 */
public class InventoryPal extends Activity implements BarcodeReader.BarcodeListener, BarcodeReader.TriggerListener  {


    Button ButtonOk;
    EditText text_Input;
    CheckBox CheckBox;
    private static final int REQUEST_CODE_SIGN_IN = 1;
    GoogleSignInAccount account;
    Drive googleDriveService;
    TextView riepilogo;
    String testoriepilogo;
    /**
     * delimitatore holds a real tab once the stored value "Tab" is replaced in onCreate.
     * commandline names both the output CSV and the readings that belong to it. includeappid and
     * includetimestamp are kept as text and only count when equal to "true".
     */
    String packagename="", nomeapp ="", delimitatore="", campo1="", campo2="", campo3="", campo4="", commandline = "", timestamp = "", includeappid="", includetimestamp="";
    String TitoloCampo1="", TitoloCampo2="", TitoloCampo3="", TitoloCampo4="";
    /**
     * tipo is the type of the field now being entered and drives AggiornaTipo. TipoCampo1..4 are
     * filled only when a record is completed.
     */
    String TipoCampo1="", TipoCampo2="", TipoCampo3="", TipoCampo4="", tipo="";

    /**
     * When nuovoinserimento is true, the summary text is rebuilt before the next value is stored.
     * The loop flags decide which fields are kept after a save, and camporichiesto applies to the
     * active field only.
     */
    boolean nuovoinserimento = true,flagloopcampo1=false, flagloopcampo2=false, flagloopcampo3=false, flagloopcampo4=false, camporichiesto=false;

    /**
     * Set when selectcampi returns a first, second, third or fourth row. AggiornaCSV uses them to
     * leave an empty column for an enabled field that has no value.
     */
    boolean campo1abilitato=false, campo2abilitato=false, campo3abilitato=false, campo4abilitato=false;
    String predefinitocampo1="", predefinitocampo2="", predefinitocampo3="", predefinitocampo4="";
    /**
     * Stays open for the life of the activity. Its row position marks the active field, and
     * inseriscicampo both reads it and moves it forward.
     */
    Cursor cursorcampiabilitati;
    /**
     * numerocampi starts as the number of enabled fields and contacampi counts the values entered
     * for the current record. The loop branches in inseriscicampo overwrite both.
     */
    int numerocampi =0, contacampi=0;
    private DbAdapter dbHelper;
    private BarcodeReader barcodeReader;
    File directory, file_out;
    TextView TextViewDate;
    LinearLayout LinearLayoutDate, LinearLayoutCheckBox;

    protected int mYear;
    protected int mMonth;
    protected int mDay;
    protected int mHours;
    protected int mMinutes;
    protected Button mPickDate;
    protected Button mPickTime;
    protected TextView mDateDisplay;
    protected TextView mTimeDisplay;


    // Flag per indicare se la sincronizzazione è in corso
    private volatile boolean isSyncInProgress = false;
    private boolean shouldRestartService = false;

    // BroadcastReceiver per ricevere aggiornamenti di stato dal servizio
    private final BroadcastReceiver syncStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast that lacks the "isSaving" extra reads as false, so it clears the flag.
            if (intent.getAction().equals("SYNC_STATUS_UPDATE")) {
                isSyncInProgress = intent.getBooleanExtra("isSaving", false);
            }
        }
    };

    // Interface per la verifica dell'esistenza di un file
    public interface OnFileCheckListener {
        void onResult(String fileId); // Null se il file non esiste
    }

    // Interface per segnalare il completamento della creazione di un file
    public interface OnFileCreateListener {
        /**
         * uploadFileToDrive calls these from its worker thread, so an implementation must not
         * touch views directly.
         */
        void onFileCreateSuccess(String fileId);
        void onFileCreateFailure(Exception exception);
    }

    /**
     * deleteFileFromDrive calls these from its worker thread.
     */
    public interface OnFileDeleteListener {
        void onDeleteSuccess();
        void onDeleteFailure(Exception exception);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dacom_pal);

        // Registra il BroadcastReceiver
        IntentFilter filter = new IntentFilter("SYNC_STATUS_UPDATE");
        // Registered before sign-in can start the sync service, so the service's status updates
        // reach the flag; it is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(syncStatusReceiver, filter);

        dbHelper = new DbAdapter(this);
        // Opened once here and closed in onDestroy; every query in the activity uses this adapter.
        dbHelper.open();
        Button buttonGoBack = findViewById(R.id.back);
        buttonGoBack.setOnClickListener(mBackListener);
        Button buttonMod = findViewById(R.id.modifica);
        buttonMod.setOnClickListener(mEditListener);
        ButtonOk = findViewById(R.id.ok);
        ButtonOk.setOnClickListener(mOkListener);

        ImageButton buttonCancData = findViewById(R.id.EliminaData);
        buttonCancData.setOnClickListener(mEliminaData);

        riepilogo = findViewById(R.id.textView_riepilogo);
        Bundle extras = this.getIntent().getExtras();
        packagename="";
        // Without extras none of the app settings or field rows load, and commandline stays "", so
        // the output name becomes "Pal..csv".
        if (extras != null) {
            packagename = extras.getString("packagename");
            nomeapp = extras.getString("nomeapp");

            // Only the first row of the result is read, as the app's settings.
            Cursor cursor_app = dbHelper.selectapp(packagename);
            // recupera i campi utili: delimitatore e commandline
            cursor_app.moveToFirst();
            commandline = cursor_app.getString(cursor_app.getColumnIndex("commandline"));
            delimitatore= cursor_app.getString(cursor_app.getColumnIndex("delimitatore"));
            // sostituisce il delimitatore "Tab" con il carattere di tabulazione
            if (delimitatore.compareTo("Tab")==0) {
                delimitatore="\t";
            }
            includeappid= cursor_app.getString(cursor_app.getColumnIndex("includeappid"));
            includetimestamp= cursor_app.getString(cursor_app.getColumnIndex("includetimestamp"));
            cursor_app.close();

            // Visualizza il nome dell'app
            ((TextView) findViewById(R.id.textView_nomeapp)).setText(nomeapp);

            mPickDate = findViewById(R.id.pickDate);
            mPickDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The managed-dialog API calls onCreateDialog only the first time and then
                    // reuses that dialog, which keeps its own last chosen date.
                    showDialog(0);
                }
            });

            // Visualizza la data corrente in modalità Data
            final Calendar c = Calendar.getInstance();
            // Today's date seeds both the picker and the date text. mMonth is zero-based, as
            // Calendar returns it.
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);

            // recupera i campi abilitati e li visualizza
            cursorcampiabilitati = dbHelper.selectcampiabilitati(packagename);
            // se esiste almeno un campo abilitato....
            if (cursorcampiabilitati.moveToFirst())
            {
                // imposta il titolo del campo 1
                String titolocampo1 = cursorcampiabilitati.getString(cursorcampiabilitati.getColumnIndex("titoloutente"));

                text_Input = findViewById(R.id.text_Input);
                text_Input.setOnEditorActionListener(new EditText.OnEditorActionListener() {

                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
                    {
                        // Only a hardware-style ENTER key-down press submits. An IME action that
                        // arrives with a null event does nothing, and false is returned in both
                        // cases so default handling still runs.
                        if (event != null
                                && (event.getAction() == KeyEvent.ACTION_DOWN)
                                && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        {
                            ButtonOk .performClick();
                            return false;
                        }
                        else
                            return false;
                    };
                });

                text_Input.setHint(titolocampo1);

                TextViewDate = findViewById(R.id.TextViewDate);
                CheckBox = findViewById(R.id.CheckBox);

                // verifica se il campo 1 è richiesto
                camporichiesto = Boolean.parseBoolean(cursorcampiabilitati.getString(cursorcampiabilitati.getColumnIndex("richiesto")));

                LinearLayoutDate = findViewById(R.id.LinearLayoutDate);
                LinearLayoutCheckBox = findViewById(R.id.LinearLayoutCheckBox);

                // recupera i campi
                Cursor cursorcampi = dbHelper.selectcampi(packagename);
                if (cursorcampi.moveToFirst())
                {
                    String loopraw = cursorcampi.getString(cursorcampi.getColumnIndex("loop"));
                    flagloopcampo1 = Boolean.parseBoolean(loopraw);
                    predefinitocampo1 = cursorcampi.getString(cursorcampi.getColumnIndex("predefinito"));
                    TitoloCampo1 = cursorcampi.getString(cursorcampi.getColumnIndex("titoloutente"));
                    tipo = cursorcampi.getString(cursorcampi.getColumnIndex("tipo"));

                    campo1abilitato=true;
                    // Must run after text_Input, the two layouts, CheckBox and TextViewDate are
                    // looked up above, because AggiornaTipo changes all of them.
                    AggiornaTipo();
                    if (cursorcampi.moveToNext()) {
                        // se esiste un campo 2.....
                        loopraw = cursorcampi.getString(cursorcampi.getColumnIndex("loop"));
                        flagloopcampo2 = Boolean.parseBoolean(loopraw);
                        predefinitocampo2 = cursorcampi.getString(cursorcampi.getColumnIndex("predefinito"));
                        TitoloCampo2 = cursorcampi.getString(cursorcampi.getColumnIndex("titoloutente"));
                        campo2abilitato=true;
                    }
                    if (cursorcampi.moveToNext()) {
                        loopraw = cursorcampi.getString(cursorcampi.getColumnIndex("loop"));
                        flagloopcampo3 = Boolean.parseBoolean(loopraw);
                        predefinitocampo3 = cursorcampi.getString(cursorcampi.getColumnIndex("predefinito"));
                        TitoloCampo3 = cursorcampi.getString(cursorcampi.getColumnIndex("titoloutente"));
                        campo3abilitato=true;
                    }
                    if (cursorcampi.moveToNext()) {
                        loopraw = cursorcampi.getString(cursorcampi.getColumnIndex("loop"));
                        flagloopcampo4 = Boolean.parseBoolean(loopraw);
                        predefinitocampo4 = cursorcampi.getString(cursorcampi.getColumnIndex("predefinito"));
                        TitoloCampo4 = cursorcampi.getString(cursorcampi.getColumnIndex("titoloutente"));
                        campo4abilitato=true;
                    }
                }
                cursorcampi.close();
            }

            // Resets the cursor to the first enabled row so that inseriscicampo starts from the
            // first field.
            numerocampi = cursorcampiabilitati.getCount();
            cursorcampiabilitati.moveToFirst();
        }



        // inizializza barcode reader
        barcodeReader = MainActivity.getBarcodeObject();
        if (barcodeReader != null) {
            barcodeReader.addBarcodeListener(this);

            try {
                // Auto control mode lets the reader handle the trigger itself. If the property is
                // refused, the only effect is a toast and setup goes on.
                barcodeReader.setProperty(BarcodeReader.PROPERTY_TRIGGER_CONTROL_MODE, BarcodeReader.TRIGGER_CONTROL_MODE_AUTO_CONTROL);
            } catch (UnsupportedPropertyException e) {
                Toast.makeText(this, "Failed to apply properties", Toast.LENGTH_SHORT).show();
            }
            barcodeReader.addTriggerListener(this);

            // Collected into one map and applied with the single setProperties call below.
            Map<String, Object> properties = new HashMap<String, Object>();
            // Set Symbologies On/Off
            properties.put(BarcodeReader.PROPERTY_CODE_128_ENABLED, true);
            properties.put(BarcodeReader.PROPERTY_GS1_128_ENABLED, true);
            properties.put(BarcodeReader.PROPERTY_QR_CODE_ENABLED, true);
            properties.put(BarcodeReader.PROPERTY_CODE_39_ENABLED, true);
            properties.put(BarcodeReader.PROPERTY_DATAMATRIX_ENABLED, true);
            properties.put(BarcodeReader.PROPERTY_UPC_A_ENABLE, true);
            properties.put(BarcodeReader.PROPERTY_EAN_13_ENABLED, true);
            properties.put(BarcodeReader.PROPERTY_EAN_13_CHECK_DIGIT_TRANSMIT_ENABLED, true);
            // These settings use raw property-name strings instead of the library's constants.
            properties.put("DEC_UPCA_CHECK_DIGIT_TRANSMIT", true);
            properties.put(BarcodeReader.PROPERTY_AZTEC_ENABLED, false);
            properties.put(BarcodeReader.PROPERTY_CODABAR_ENABLED, false);
            properties.put(BarcodeReader.PROPERTY_INTERLEAVED_25_ENABLED, false);
            properties.put(BarcodeReader.PROPERTY_PDF_417_ENABLED, false);

            // Set Max Code 39 barcode length
            properties.put(BarcodeReader.PROPERTY_CODE_39_MAXIMUM_LENGTH, 100);

            // Turn on center decoding
            properties.put("DEC_WINDOW_MODE", true);

            // Enable bad read response
            properties.put("NTF_BAD_READ_ENABLED", true);
            barcodeReader.setProperties(properties);
        }

        // crea la directory di output se non esiste
        directory = new File(getFilesDir(), "InventoryPal/OutputFiles");

        if (!directory.exists() && !directory.isDirectory()) {
            directory.mkdirs();
        }
        file_out = new File(directory, "Pal." + commandline + ".csv");

        // Sign-in runs on every onCreate, and its result arrives in onActivityResult with
        // REQUEST_CODE_SIGN_IN.
        requestSignIn();
    }

    /**
     * Asks only for the Drive file scope, which covers files the app creates or opens, plus the
     * account email.
     */
    private void requestSignIn() {
        // Configura Google Sign-In
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                .requestEmail()
                .build();

        GoogleSignInClient signInClient = GoogleSignIn.getClient(this, signInOptions);

        // Avvia l'intent per il login
        Intent signInIntent = signInClient.getSignInIntent();
        startActivityForResult(signInIntent, REQUEST_CODE_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * When getResult throws ApiException the status code is logged and nothing else happens:
     * googleDriveService stays null and no sync is started.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> task) {
        try {
            account = task.getResult(ApiException.class);
            googleDriveService = buildDriveService(account);

            // Ora controlliamo se il file esiste
            checkFileFromDrive();

        } catch (ApiException e) {
            Log.w("Drive API", "signInResult:failed code=" + e.getStatusCode());
        }
    }

    /**
     * The OAuth2 credential uses the same DRIVE_FILE scope as sign-in and is bound to the
     * signed-in account. Each call builds a new HTTP transport.
     */
    private Drive buildDriveService(GoogleSignInAccount account) {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                this, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(account.getAccount());

        // Configura la connessione HTTP, JSON factory, e crea il servizio Drive
        NetHttpTransport httpTransport = new NetHttpTransport();
        GsonFactory jsonFactory = GsonFactory.getDefaultInstance();
        return new Drive.Builder(httpTransport, jsonFactory, credential)
                .setApplicationName("InventoryPal")
                .build();
    }

    /**
     * Sends the account, package name, command line and delimiter (already turned into a tab if
     * needed). The flag is set at once, so an exit started before the service's first broadcast
     * still waits.
     */
    private void startDriveSyncService(GoogleSignInAccount account) {
        Intent serviceIntent = new Intent(this, DriveSyncService.class);
        serviceIntent.putExtra("account", account); // Passa l'oggetto GoogleSignInAccount come extra
        serviceIntent.putExtra("packagename", packagename); // Passa il nome del pacchetto
        serviceIntent.putExtra("commandline", commandline); // Passa la commandline
        serviceIntent.putExtra("delimitatore", delimitatore); // Passa il delimitatore
        startService(serviceIntent);
        isSyncInProgress = true;
    }

    /**
     * The stop request travels through startService, so the running service gets it as another
     * start intent that carries the "stopService" extra.
     */
    private void stopDriveSyncService() {
        Intent serviceIntent = new Intent(this, DriveSyncService.class);
        serviceIntent.putExtra("stopService", true); // Passa un extra per segnare che il servizio deve fermarsi
        startService(serviceIntent);
    }

    void checkFileFromDrive()
    {
        // queryFileExists works on its own thread, so this try only covers starting that thread.
        // onResult runs later on the worker thread.
        try {
            // Verifica l'esistenza del file
            String fileName = "Pal." + commandline + ".csv";
            queryFileExists(fileName, new OnFileCheckListener() {
                @Override
                public void onResult(String fileId) {
                    // The file is on Drive, so sync starts with the local readings unchanged.
                    if (fileId != null) {
                        Log.d("Drive API", "File ID: " + fileId);
                        startDriveSyncService(account);
                    } else {
                        // Se il file non viene trovato, viene ricreato, quindi le vecchie letture vanno eliminate dal db e dall'eventuale file
                        Log.d("Drive API", "Il file non è stato trovato.");
                        // Single quotes in the command line are doubled for SQL, so O'K becomes
                        // O''K. Only rows already marked trasmessa=1 are removed.
                        dbHelper.GenericSql("DELETE from letture WHERE commandline='"+String.valueOf(commandline).replace("'", "''")+"' AND trasmessa=1");
                        // The local CSV is deleted as well.
                        if (file_out.exists()) file_out.delete();
                        startDriveSyncService(account);
                    }
                }
            });
        } catch (Exception e) {
            Log.e("Drive API", "Errore durante il controllo del file su Google Drive: " + e.getMessage());
        }
    }

    // Metodo per cercare se il file esiste
    private void queryFileExists(String fileName, OnFileCheckListener listener) {
        // The Drive call runs on a new thread because Android blocks network access on the main
        // thread.
        new Thread(() -> {
            try {
                // Backslashes are escaped before apostrophes, as the Drive query syntax needs, so
                // Pal.a'b.csv becomes Pal.a\'b.csv. In the reverse order the backslash added for
                // the apostrophe would be doubled again.
                String escapedName = fileName.replace("\\", "\\\\").replace("'", "\\'");
                // Finds an exact name match of type text/csv that is not in the trash.
                String query = "name = '" + escapedName + "' and mimeType = 'text/csv' and trashed = false";

                // Esegui la query su Google Drive
                FileList result = googleDriveService.files().list()
                        .setQ(query)
                        .setSpaces("drive")
                        .setFields("files(id, name)")
                        .execute();

                List<com.google.api.services.drive.model.File> files = result.getFiles();

                if (files == null || files.isEmpty()) {
                    Log.d("Drive API", "Il file " + fileName + " non esiste su Google Drive.");
                    listener.onResult(null); // Nessun file trovato
                } else {
                    for (com.google.api.services.drive.model.File file : files) {
                        Log.d("Drive API", "File trovato: " + file.getName() + " (ID: " + file.getId() + ")");
                        listener.onResult(file.getId()); // Ritorna l'ID del primo file trovato
                        return; // Esci dopo il primo risultato
                    }
                }
            } catch (Exception e) {
                // A failed query says nothing of the file, so the sent readings are kept and the
                // sync starts as when the file is found.
                Log.e("Drive API", "Errore nella query dei file: " + e.getMessage());
                startDriveSyncService(account);
            }
        }).start();
    }


    private void deleteFileFromDrive(String fileId, OnFileDeleteListener listener)
    {
        // The delete runs off the main thread, and the listener is called from that worker thread.
        new Thread(() -> {
            try {
                googleDriveService.files().delete(fileId).execute();
                Log.d("Drive API", "File eliminato con successo: ID = " + fileId);
                listener.onDeleteSuccess();
            } catch (Exception e) {
                Log.e("Drive API", "Errore durante l'eliminazione del file: " + e.getMessage());
                listener.onDeleteFailure(e);
            }
        }).start();
    }


    // Metodo per caricare un file su Google Drive
    private void uploadFileToDrive(File fileOut, OnFileCreateListener listener) {
        // Each call creates a new Drive file. Drive allows duplicate names, so an existing file
        // with the same name is not replaced.
        new Thread(() -> {
            try {

                // Definisci i metadati del file
                com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                fileMetadata.setName(fileOut.getName());
                fileMetadata.setMimeType("text/csv");

                // Crea l'oggetto FileContent dal file locale
                FileContent mediaContent = new FileContent("text/csv", fileOut);

                // Carica il file su Google Drive
                com.google.api.services.drive.model.File driveFile = googleDriveService.files()
                        .create(fileMetadata, mediaContent)
                        .setFields("id")
                        .execute();

                Log.d("Drive API", "File caricato con successo: ID = " + driveFile.getId());
                listener.onFileCreateSuccess(driveFile.getId()); // Invia l'ID del file caricato

            } catch (Exception e) {
                Log.e("Drive API", "Errore durante il caricamento del file: " + e.getMessage());
                listener.onFileCreateFailure(e); // Segnala il fallimento
            }
        }).start();
    }



    @Override
    public void onResume() {
        super.onResume();
        // The scanner is claimed here and released in onPause, so scans arrive only while this
        // screen is in the foreground.
        if (barcodeReader != null) {
            // acquisisce lo scanner
            try {
                barcodeReader.claim();
            } catch (ScannerUnavailableException e) {
                e.printStackTrace();
                Toast.makeText(this, "Scanner unavailable", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs on each accepted OK. It stores the input in the campo that matches the active row's
     * "nome", adds it to the summary and moves to the next enabled field. After the last field it
     * saves the reading and resets the fields according to the loop flags.
     */
    public void inseriscicampo() {


        if (nuovoinserimento)
        {
            // This local cursor hides the field of the same name, so reading titles here does not
            // move the active-field cursor.
            Cursor cursorcampiabilitati = dbHelper.selectcampiabilitati(packagename);
            cursorcampiabilitati.moveToFirst();
            do
            {
                // legge le impostazioni dei campi
                String campodautilizzare = cursorcampiabilitati.getString(cursorcampiabilitati.getColumnIndex("nome"));
                if (campodautilizzare.compareTo("field1")==0)
                {
                    TitoloCampo1 = cursorcampiabilitati.getString(cursorcampiabilitati.getColumnIndex("titoloutente"));
                }
                else if (campodautilizzare.compareTo("field2")==0)
                {
                    TitoloCampo2 = cursorcampiabilitati.getString(cursorcampiabilitati.getColumnIndex("titoloutente"));
                }
                else if (campodautilizzare.compareTo("field3")==0)
                {
                    TitoloCampo3 = cursorcampiabilitati.getString(cursorcampiabilitati.getColumnIndex("titoloutente"));
                }
                else if (campodautilizzare.compareTo("field4")==0)
                {
                    TitoloCampo4 = cursorcampiabilitati.getString(cursorcampiabilitati.getColumnIndex("titoloutente"));
                }
            }
            while (cursorcampiabilitati.moveToNext());
            cursorcampiabilitati.close();

            // RIAGGIORNA IL TESTO DEL RIEPILOGO
            testoriepilogo = getString(R.string.NewRecord) + "\n\n";
            if (flagloopcampo2==true && contacampi==1)
                testoriepilogo= testoriepilogo + TitoloCampo1 + ": " + campo1+ "\n";

            else if (flagloopcampo3==true && contacampi==1)
            {
                testoriepilogo= testoriepilogo + TitoloCampo1 + ": " + campo1+ "\n";
                testoriepilogo= testoriepilogo + TitoloCampo2 + ": " + campo2 + "\n";
            }
            else if (flagloopcampo4==true && contacampi==1)
            {
                testoriepilogo= testoriepilogo + TitoloCampo1 + ": " + campo1+ "\n";
                testoriepilogo= testoriepilogo + TitoloCampo2 + ": " + campo2+ "\n";
                testoriepilogo= testoriepilogo + TitoloCampo3 + ": " + campo3+ "\n";
            }

            // Cleared so the header is not rebuilt again for the rest of this record.
            nuovoinserimento=false;
        }


        // verifica il campo attivo
        if (contacampi<=numerocampi)
        {
            // Recupera  il campo attivo
            String campodautilizzare = cursorcampiabilitati.getString(cursorcampiabilitati.getColumnIndex("nome"));
            if (campodautilizzare.compareTo("field1")==0)
            {
                // Recupera il valore dell'input
                campo1 = text_Input.getText().toString();
                // Se nullo ed esiste un campo predefinito ripiega su questo

                if (campo1.equals("") && (!predefinitocampo1.equals(""))) campo1=predefinitocampo1;

                if (nuovoinserimento==true)
                {
                    testoriepilogo=getString(R.string.NewRecord) + ":\n\n";
                    nuovoinserimento=false;
                }
                testoriepilogo= testoriepilogo + TitoloCampo1 + ": " + campo1+ "\n";
            }
            else if (campodautilizzare.compareTo("field2")==0)
            {
                // Recupera il valore dell'input
                campo2 = text_Input.getText().toString();
                // se nullo ed esiste un campo predefinito ripiega su questo
                if (campo2.equals("") && (!predefinitocampo2.equals(""))) campo2=predefinitocampo2;

                if (nuovoinserimento==true)
                {
                    testoriepilogo=getString(R.string.NewRecord) + ":\n\n";
                    nuovoinserimento=false;
                }
                testoriepilogo= testoriepilogo + TitoloCampo2 + ": " + campo2+ "\n";
            }
            else if (campodautilizzare.compareTo("field3")==0)
            {
                // Recupera il valore dell'input
                campo3 = text_Input.getText().toString();
                // Se nullo ed esiste un campo predefinito ripiega su questo
                if (campo3.equals("") && (!predefinitocampo3.equals(""))) campo3=predefinitocampo3;

                if (nuovoinserimento==true)
                {
                    testoriepilogo=getString(R.string.NewRecord) + ":\n\n";
                    nuovoinserimento=false;
                }
                testoriepilogo= testoriepilogo + TitoloCampo3 + ": " + campo3+ "\n";
            }
            else if (campodautilizzare.compareTo("field4")==0)
            {
                // Recupera il valore dell'input
                campo4 = text_Input.getText().toString();
                // Se nullo ed esiste un campo predefinito ripiega su questo
                if (campo4.equals("") && (!predefinitocampo4.equals(""))) campo4=predefinitocampo4;

                if (nuovoinserimento==true)
                {
                    testoriepilogo=getString(R.string.NewRecord) + ":\n\n";
                    nuovoinserimento=false;
                }
                testoriepilogo= testoriepilogo + TitoloCampo4 + ": " + campo4+ "\n";
            }

            // incrementa il contatore di campi immessi
            contacampi ++;

            // avanzamneto al campo successivo se esiste
            if (cursorcampiabilitati.moveToNext())
            {

                // Recupera il campo successivo
                TitoloCampo1 = cursorcampiabilitati.getString(cursorcampiabilitati.getColumnIndex("titoloutente"));
                camporichiesto = Boolean.parseBoolean(cursorcampiabilitati.getString(cursorcampiabilitati.getColumnIndex("richiesto")));
                tipo = cursorcampiabilitati.getString(cursorcampiabilitati.getColumnIndex("tipo"));
                AggiornaTipo();

                // imposta il titolo del campo
                text_Input.setHint(TitoloCampo1);
                riepilogo.setText(testoriepilogo);

            }
            else
            {
                // non c'è il campo successivo.........
                testoriepilogo=getString(R.string.LastSavedRecord) + ":\n\n";
                cursorcampiabilitati.moveToFirst();
                do
                {
                    // legge le impostazioni dei campi
                    String nomecampo = cursorcampiabilitati.getString(cursorcampiabilitati.getColumnIndex("nome"));
                    if (nomecampo.compareTo("field1")==0)
                    {
                        TitoloCampo1 = cursorcampiabilitati.getString(cursorcampiabilitati.getColumnIndex("titoloutente"));
                        TipoCampo1 = cursorcampiabilitati.getString(cursorcampiabilitati.getColumnIndex("tipo"));
                        testoriepilogo= testoriepilogo + TitoloCampo1 + ": ";

                        testoriepilogo= testoriepilogo + campo1+ "\n";
                    }
                    else if (nomecampo.compareTo("field2")==0)
                    {
                        TitoloCampo2 = cursorcampiabilitati.getString(cursorcampiabilitati.getColumnIndex("titoloutente"));
                        TipoCampo2 = cursorcampiabilitati.getString(cursorcampiabilitati.getColumnIndex("tipo"));
                        testoriepilogo= testoriepilogo + TitoloCampo2 + ": ";

                        testoriepilogo= testoriepilogo + campo2+ "\n";
                    }
                    else if (nomecampo.compareTo("field3")==0)
                    {
                        TitoloCampo3 = cursorcampiabilitati.getString(cursorcampiabilitati.getColumnIndex("titoloutente"));
                        TipoCampo3 = cursorcampiabilitati.getString(cursorcampiabilitati.getColumnIndex("tipo"));
                        testoriepilogo= testoriepilogo + TitoloCampo3 + ": ";

                        testoriepilogo= testoriepilogo + campo3+ "\n";
                    }
                    else if (nomecampo.compareTo("field4")==0)
                    {
                        TitoloCampo4 = cursorcampiabilitati.getString(cursorcampiabilitati.getColumnIndex("titoloutente"));
                        TipoCampo4 = cursorcampiabilitati.getString(cursorcampiabilitati.getColumnIndex("tipo"));
                        testoriepilogo= testoriepilogo + TitoloCampo4 + ": ";

                        testoriepilogo= testoriepilogo + campo4+ "\n";
                    }

                }
                while (cursorcampiabilitati.moveToNext());

                riepilogo.setText(testoriepilogo);
                // salva la lettura nel db
                Calendar c = Calendar.getInstance();
                // Day first with a 24-hour clock, to the second.
                SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                timestamp= df.format(c.getTime());
                // All four values are stored, including empty ones for fields that are not
                // enabled.
                dbHelper.appendlettura(campo1, campo2, campo3,campo4, commandline, timestamp);



                // && binds tighter than ||, so this is (no loop flag set) || flagloopcampo1.
                // Either case clears all four values and starts again from the first enabled row.
                if (!flagloopcampo1&&!flagloopcampo2&&!flagloopcampo3&&!flagloopcampo4 || flagloopcampo1)
                {
                    // esegui un reset dei campi reinizializzando i titoli dei campi ma riposizionando il conteggio campi a 0
                    campo1 = "";
                    campo2 = "";
                    campo3 = "";
                    campo4 = "";
                    contacampi = 0;
                    cursorcampiabilitati.moveToFirst();
                }
                else if(flagloopcampo2)
                {
                    // esegui un reset dei campi 2, 3 e 4 reinizializzando i titoli dei campi ma riposizionando il conteggio campi a 1
                    campo2 = "";
                    campo3 = "";
                    campo4 = "";
                    contacampi = 1;
                    numerocampi=3;
                    cursorcampiabilitati.moveToPosition(1);

                }
                else if(flagloopcampo3)
                {
                    // esegui un reset dei campi 3 e 4 reinizializzando i titoli dei campi ma riposizionando il conteggio campi a 1
                    campo3 = "";
                    campo4 = "";
                    contacampi = 1;
                    numerocampi=2;
                    cursorcampiabilitati.moveToPosition(2);
                }
                else if(flagloopcampo4)
                {
                    // esegui un reset del campo 4 reinizializzando i titoli dei campi ma riposizionando il conteggio campi a 1
                    campo4 = "";
                    contacampi = 1;
                    numerocampi=1;
                    cursorcampiabilitati.moveToPosition(3);
                }
                // Reloads the settings of the row just chosen so that the hint, the required check
                // and the type match the next field.
                camporichiesto = Boolean.parseBoolean(cursorcampiabilitati.getString(cursorcampiabilitati.getColumnIndex("richiesto")));
                tipo = cursorcampiabilitati.getString(cursorcampiabilitati.getColumnIndex("tipo"));
                TitoloCampo1 = cursorcampiabilitati.getString(cursorcampiabilitati.getColumnIndex("titoloutente"));

                text_Input.setHint(TitoloCampo1);
                // Makes the next call rebuild the summary header, including any kept values.
                nuovoinserimento=true;
                // Called last so the input widgets match the new field's type.
                AggiornaTipo();
            }

        }
    }

    /**
     * Shows the widget that fits tipo. Date, Text, Number and Yes/No are handled, and any other
     * value leaves the widgets as they were. Each branch leaves text_Input holding what OK will
     * submit.
     */
    void AggiornaTipo()
    {
        if (tipo.compareTo("Date")==0)
        {
            LinearLayoutDate.setVisibility(View.VISIBLE);
            text_Input.setVisibility(View.GONE);
            LinearLayoutCheckBox.setVisibility(View.GONE);
            // Writes the displayed date into the hidden text_Input as well, so OK submits a
            // dd/MM/yyyy value.
            updateDisplay();
            // Campo data
            ((TextView) findViewById(R.id.TextViewIntestazioneDate)).setText(TitoloCampo1);

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(text_Input.getWindowToken(),0);
        }
        else if (tipo.compareTo("Text")==0)
        {
            LinearLayoutDate.setVisibility(View.GONE);
            text_Input.setVisibility(View.VISIBLE);
            LinearLayoutCheckBox.setVisibility(View.GONE);

            // Text and Number also clear the previous value and take focus, and the keyboard is
            // offered.
            text_Input.setInputType(InputType.TYPE_CLASS_TEXT);
            text_Input.requestFocus();
            text_Input.setText("");

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(text_Input, InputMethodManager.SHOW_IMPLICIT);

        }
        else if (tipo.compareTo("Number")==0)
        {
            LinearLayoutDate.setVisibility(View.GONE);
            text_Input.setVisibility(View.VISIBLE);
            LinearLayoutCheckBox.setVisibility(View.GONE);

            text_Input.setInputType(InputType.TYPE_CLASS_NUMBER);
            text_Input.requestFocus();
            text_Input.setText("");

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(text_Input, InputMethodManager.SHOW_IMPLICIT);

        }
        else if (tipo.compareTo("Yes/No")==0)
        {
            // text_Input is hidden for Yes/No but still carries the value. "No" is the default,
            // and the check box listener writes "Yes" or "No" into it.
            CheckBox.setChecked(false);
            text_Input.setText("No");

            LinearLayoutDate.setVisibility(View.GONE);
            text_Input.setVisibility(View.GONE);
            LinearLayoutCheckBox.setVisibility(View.VISIBLE);

            text_Input.setInputType(InputType.TYPE_CLASS_TEXT);

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(text_Input.getWindowToken(),0);
            CheckBox.setText(TitoloCampo1);

            // Each call installs a new listener that replaces the previous one.
            CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if(isChecked)
                        text_Input.setText("Yes");
                    else
                        text_Input.setText("No");
                }
            });
        }
    }

    void ScriviFile() {


        try {
            // disabilita e riabilita il pulsante OK
            ButtonOk.setEnabled(false);
            ButtonOk.setEnabled(true);
        } catch (Exception ex) {
        }
    }

    /**
     * Appends one line per call. Text-typed values are quoted and empty enabled fields leave an
     * empty column. Example with delimiter ";", campo1 "ABC" of type Text, campo2 "5", no
     * timestamp and app id "INV": "ABC";5;"INV" followed by CRLF.
     */
    void AggiornaCSV(File file_out)
    {
        try
        {
            OutputStream streamoutput = new FileOutputStream(file_out, true);
            String lineaToWrite = "";
            if (campo1.compareTo("") != 0)
            {


                if (TipoCampo1.contentEquals("Text")) lineaToWrite += "\"" + campo1 + "\"" + delimitatore;
                else lineaToWrite += campo1 + delimitatore;
            }
            else if (campo1abilitato) lineaToWrite += delimitatore;
            if (campo2.compareTo("") != 0)
            {
                if (TipoCampo2.contentEquals("Text")) lineaToWrite += "\"" + campo2 + "\"" + delimitatore;
                else lineaToWrite += campo2 + delimitatore;
            }
            else if (campo2abilitato) lineaToWrite += delimitatore;

            if (campo3.compareTo("") != 0)
            {
                if (TipoCampo3.contentEquals("Text")) lineaToWrite += "\"" + campo3 + "\"" + delimitatore;
                else lineaToWrite += campo3 + delimitatore;
            }
            else if (campo3abilitato) lineaToWrite += delimitatore;

            if (campo4.compareTo("") != 0)
            {
                if (TipoCampo4.contentEquals("Text")) lineaToWrite += "\"" + campo4 + "\"" + delimitatore;
                else lineaToWrite += campo4 + delimitatore;
            }
            else if (campo4abilitato) lineaToWrite += delimitatore;


            // Compared as text, so only the exact string "true" adds the column.
            if (includetimestamp.compareTo("true")==0)
                lineaToWrite += timestamp + delimitatore;

            if (includeappid.compareTo("true")==0)
                lineaToWrite += "\"" + commandline + "\"";

            lineaToWrite += "\r\n";
            streamoutput.write(lineaToWrite.getBytes());

            streamoutput.close();
        }
        catch (Exception ex) {
        }

    }

    @Override
    public void onBackPressed() {
        showExitConfirmationDialog();
    }

    private void showExitConfirmationDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Confirm exit")
                .setMessage("Are you sure you want to exit? Synchronization will be completed before closing.")
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    // If a sync is running, the app waits for it to end and then finishes. If not,
                    // the service is restarted so a final pass runs before closing.
                    if (isSyncInProgress) {
                        waitForSyncToComplete(false);
                    } else {
                        restartDriveSyncService();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Sends a stop, waits until the service reports it is idle, and then starts the service again
     * on the UI thread.
     */
    private void restartDriveSyncService() {
        shouldRestartService = true;

        stopDriveSyncService();

        new Thread(() -> {
            // Polls every 500 ms; if the flag is already false the loop ends at once.
            while (isSyncInProgress) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            runOnUiThread(() -> {
                startDriveSyncService(account);
            });
            // Set on this worker thread right after the start is posted. Without it,
            // waitForSyncToComplete could still see false before the UI thread ran
            // startDriveSyncService, and finish too early.
            isSyncInProgress = true;
            waitForSyncToComplete(true);
        }).start();
    }

    /**
     * Polls every 500 ms until the flag clears. The check is then repeated on the UI thread,
     * because a broadcast may set the flag again in between; finish runs only if it is still
     * false.
     */
    private void waitForSyncToComplete(boolean restart) {
        new Thread(() -> {
            while (isSyncInProgress) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            runOnUiThread(() -> {
                if (!isSyncInProgress) {

                    finish();
                }
            });
        }).start();
    }



    View.OnClickListener mBackListener = new View.OnClickListener() {
        public void onClick(View v) {
            showExitConfirmationDialog();
        }
    };

    View.OnClickListener mEditListener = new View.OnClickListener() {
        public void onClick(View v)
        {
            ModificaLetture();
        }
    };

    View.OnClickListener mOkListener = new View.OnClickListener() {
        public void onClick(View v)
        {
            // An empty input is refused only for a required field. Yes/No fields always hold "Yes"
            // or "No", and a date field is empty only after mEliminaData.
            if (camporichiesto)
            {
                if (text_Input.getText().toString().compareTo("")!=0)
                    inseriscicampo();
                else MessaggioCampoRichiesto();
            }
            else
                inseriscicampo();

        }
    };

    /**
     * Opens the reading editor with the same package, command line, delimiter and signed-in
     * account.
     */
    public void ModificaLetture() {

        Intent intent = new Intent(this, ModificaLetture.class);
        intent.putExtra("packagename",packagename);
        intent.putExtra("commandline",commandline);
        intent.putExtra("delimitatore", delimitatore);
        intent.putExtra("account", account);
        startActivity(intent);
    }



    void MessaggioCampoRichiesto()
    {
        Toast.makeText(this, getString(R.string.CampoRichiesto), Toast.LENGTH_LONG).show();
    }

    /**
     * The callback comes from the scanner, so the UI work is posted to the main thread. Filling
     * the input and clicking OK makes a scan go through the same required check and field advance
     * as a manual entry.
     */
    public void onBarcodeEvent(BarcodeReadEvent event)
    {
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                String barcodeData = event.getBarcodeData();
                Toast.makeText(InventoryPal.this, "codice letto: " + barcodeData, Toast.LENGTH_SHORT).show();
                text_Input.setText(barcodeData);
                ButtonOk.performClick();
            }
        });
    }

    @Override
    public void onFailureEvent(BarcodeFailureEvent arg0) {}
    @Override
    public void onTriggerEvent(TriggerStateChangeEvent arg0) {}

    public static String padRight(String s, int n)
    {
        // Left-justifies s to width n with trailing spaces, so ("ab", 5) gives "ab   ". A longer s
        // is returned unchanged.
        return String.format("%1$-" + n + "s", s);
    }

    public static String padLeft(String s, int n)
    {
        // Right-justifies s to width n with leading spaces, so ("ab", 5) gives "   ab".
        return String.format("%1$" + n + "s", s);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (barcodeReader != null) {
            // release the scanner claim so we don't get any scanner
            // notifications while paused.
            barcodeReader.release();
        }
    }

    @Override
    public void onDestroy() {
        // Listeners are removed, the receiver is unregistered, the service is told to stop, and
        // then the database adapter is closed.
        super.onDestroy();
        if (barcodeReader != null) {
            // unregister barcode event listener
            barcodeReader.removeBarcodeListener(this);
            barcodeReader.removeTriggerListener(this);
        }
        // Deregistrare il BroadcastReceiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncStatusReceiver);

        stopDriveSyncService();
        dbHelper.close();
    }


    // updates the date we display in the TextView
    protected void updateDisplay()
    {
        // Adds the month offset and pads to two digits: mMonth 2 and mDay 7 give "07/03/" followed
        // by mYear.
        String mese="", giorno="";
        // Month is 0 based so add 1
        if (mMonth + 1 < 10) mese =  "0" + (mMonth+1);
        else mese+=(mMonth+1);

        if (mDay < 10) giorno =  "0" + mDay;
        else giorno+=mDay;

        TextViewDate.setText(
                new StringBuilder()
                        .append(giorno).append("/")
                        .append(mese).append("/")
                        .append(mYear));

        // The same text goes into text_Input, so the chosen date becomes the field's value when OK
        // is pressed.
        text_Input.setText(
                new StringBuilder()
                        .append(giorno).append("/")
                        .append(mese).append("/")
                        .append(mYear));
    }

    // the callback received when the user "sets" the date in the dialog
    protected DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    // The chosen date is stored and then shown in both the label and the input.
                    mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;
                    updateDisplay();

                }
            };

    @Override
    protected Dialog onCreateDialog(int id) {
        return new DatePickerDialog(this,
                mDateSetListener,
                mYear, mMonth, mDay);
    }

    View.OnClickListener mEliminaData = new View.OnClickListener() {
        public void onClick(View v) {
            // Clears the value, so a required date field is refused until a date is picked again.
            text_Input.setText("");
            TextViewDate.setText("");
        }
    };

}
