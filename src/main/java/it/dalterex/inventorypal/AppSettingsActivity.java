/*
 * Settings screen with four tabs. One DbAdapter is opened in onCreate and kept open. It fills the
 * menu title, image and password fields from the settings row and saves them back, lists the apps
 * (rebuilt on every resume) and the pal apps, and opens AggiungiApp or DetPalApp. It also requests
 * Google sign-in with the drive.file scope and, on success, builds the Drive client. Backup
 * rotates BK.db to BK_OLD.db and uploads the local database file as BK.db. Restore downloads BK.db
 * over that file. Both run on background threads and report through toasts posted to the UI
 * thread.
 */
package it.dalterex.inventorypal;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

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

public class AppSettingsActivity extends Activity {
	/**
	 * onActivityResult matches against this to pick out the sign-in result.
	 */
	private static final int REQUEST_CODE_SIGN_IN = 1;
	private GoogleSignInAccount account;
	/**
	 * This stays null until sign-in succeeds. effettuaBackup and restoreBackup check it before
	 * doing any Drive work.
	 */
	private Drive googleDriveService;
	/**
	 * Set once in onCreate. Backup uploads this file and restore replaces it.
	 */
	private String databasePath;

	EditText EditTextMenuTitle;
	EditText EditTextImage;
	EditText EditTextPassword;
    private DbAdapter dbHelper ;

    TabHost tabHost;

    @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_settings);

         dbHelper = new DbAdapter(this);
         // The connection stays open for the activity's life. mBackListener, mSalvaListener and
         // onDestroy close it.
         dbHelper.open();

		String versionName="";
		PackageInfo pkg = null;
		// On NameNotFoundException, versionName stays "", so the version label shows
		// R.string.Version followed only by a space.
		try {
			pkg = getPackageManager().getPackageInfo(getPackageName(), 0);
		      versionName = pkg.versionName;

		} catch (PackageManager.NameNotFoundException e) {

		}

		EditTextMenuTitle = findViewById(R.id.EditTextMenuTitle);
		EditTextImage = findViewById(R.id.EditTextImage);
		EditTextPassword = findViewById(R.id.EditTextPassword);

		Cursor c1 = dbHelper.selectsettings();
		// The settings table must hold a row, and only the first row is read.
		c1.moveToFirst();

		// ================================
		// menutitle
		EditTextMenuTitle.setText(c1.getString(c1.getColumnIndex("menutitle")));

		// ================================
		// image
		EditTextImage.setText(c1.getString(c1.getColumnIndex("image")));

		// ================================
		// password
		EditTextPassword.setText(c1.getString(c1.getColumnIndex("password")));
		c1.close();


         TextView textViewVersion = findViewById(R.id.textView_Version);
         textViewVersion.setText(getString(R.string.Version)+" "+versionName);

         // Tab
         tabHost = findViewById(R.id.tabHost);
         // setup() must come before addTab when the TabHost is found by id rather than hosted by a
         // TabActivity.
         tabHost.setup();

         TabHost.TabSpec spec1=tabHost.newTabSpec("general");
	     spec1.setContent(R.id.general);
	     spec1.setIndicator("general");

         TabHost.TabSpec spec2=tabHost.newTabSpec("app list");
	     spec2.setIndicator("app list");
	     spec2.setContent(R.id.applist);

         TabHost.TabSpec spec3=tabHost.newTabSpec("pal apps");
         spec3.setIndicator("pal apps");
         spec3.setContent(R.id.palapps);

         // Code identifies a tab by this tag, spelled "abaut", while the indicator shows "about".
         TabHost.TabSpec spec4=tabHost.newTabSpec("abaut");
	     spec4.setIndicator("about");
	     spec4.setContent(R.id.about);

        // Tabs appear in the order they are added: general, app list, pal apps, about.
        tabHost.addTab(spec1);
        tabHost.addTab(spec2);
        tabHost.addTab(spec3);
        tabHost.addTab(spec4);

         Button button = findViewById(R.id.aggiungiApp);
		button.setOnClickListener(mAddListener);

		// Cancella
		button = findViewById(R.id.indietro);
		button.setOnClickListener(mBackListener);

        // Salva
		button = findViewById(R.id.salva);
		button.setOnClickListener(mSalvaListener);
        
        // [start] mostra la lista delle app

        ListaApp();

        // [stop] mostra la lista delle app

        Cursor cursorpalapps = dbHelper.selectPalApps();

        ListView listapalapps = findViewById(R.id.PalAppsList);

        // The adapter and the click listener below share cursorpalapps, so a clicked position maps
        // directly to a cursor row.
        listapalapps.setAdapter(new PalAppsListAdapter(getApplicationContext(), cursorpalapps));

        // interazione tocco lista app
        listapalapps.setOnItemClickListener(new ListView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> listView, View v, int position, long idInDB)
            {
                // Moving the shared cursor also moves the adapter's cursor. This is harmless here
                // because bindView positions it again for each row.
                cursorpalapps.moveToPosition(position);
                final String packagename = cursorpalapps.getString(cursorpalapps.getColumnIndex("packagename"))	;
                final String nomeapp = cursorpalapps.getString(cursorpalapps.getColumnIndex("nome"))	;

                DetPalApp(packagename, nomeapp);

            }


        });

        // A separate DatabaseHelper is opened only to learn the database file path and is closed
        // again. The DbAdapter connection opened above is not affected.
        DatabaseHelper mOpenHelper = new DatabaseHelper(this);
        SQLiteDatabase database = mOpenHelper.getReadableDatabase();
        databasePath = database.getPath();
        mOpenHelper.close();

        Button buttonEffettuaBK = findViewById(R.id.button_effettua_bk);
        buttonEffettuaBK.setOnClickListener(v -> effettuaBackup());

        Button buttonRestoreBK = findViewById(R.id.button_restore_bk);
        buttonRestoreBK.setOnClickListener(v -> restoreBackup());

        // Sign-in is requested on every onCreate, including each recreation of the activity.
        requestSignIn();

    }

    private void requestSignIn() {
        // DRIVE_FILE limits Drive access to files this app created or opened, which covers the
        // BK.db and BK_OLD.db files it manages.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                .requestEmail()
                .build();

        GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);
        startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for other request codes are ignored.
        if (requestCode == REQUEST_CODE_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * getResult throws ApiException when sign-in failed or was cancelled. googleDriveService then
     * keeps its earlier value, which is null the first time, so backup and restore show their
     * "authentication not completed" toasts.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            account = completedTask.getResult(ApiException.class);
            // Palesa l'accesso a Google Drive
            googleDriveService = buildDriveService(account);
        } catch (ApiException e) {
            Log.e("Impostazioni", "Sign-in failed.", e);
        }
    }

    /**
     * The credential asks for the same DRIVE_FILE scope requested at sign-in and uses the
     * signed-in account's Android Account.
     */
    private Drive buildDriveService(GoogleSignInAccount account) {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                this, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(account.getAccount());
        return new Drive.Builder(
                new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                .setApplicationName("InventoryPal")
                .build();
    }

    /**
     * The trash, rename and upload steps each start their own thread and are not awaited. Only the
     * upload reports success, so a successful toast does not show that the rotation finished.
     */
    private void effettuaBackup() {
        if (googleDriveService == null) {
            Toast.makeText(this, "Google Drive authentication not completed.", Toast.LENGTH_SHORT).show();
            return;
        }

        new Thread(() -> {
            try {
                // checkFileExists returns at once and calls the listener on its own thread.
                // Exceptions thrown inside the listener are not caught by this try. BK.db is
                // looked up only once BK_OLD.db's id is known, so the file renamed below is never
                // the one trashed.
                checkFileExists("BK_OLD.db", bkOldFileId -> {
                    // A null id means no match or a failed query, because checkFileExists passes
                    // null in both cases.
                    if (bkOldFileId != null) {
                        moveFileToTrash(bkOldFileId);
                    }

                    checkFileExists("BK.db", bkFileId -> {
                        if (bkFileId != null) {
                            renameFile(bkFileId, "BK_OLD.db");
                        }
                        File databaseFile = new File(databasePath);
                        // uploadBackupFile adds ".db", so this creates a file named BK.db.
                        uploadBackupFile("BK", databaseFile);
                    });
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "Error during backup: " + e.getMessage(), Toast.LENGTH_LONG).show());
                Log.e("DriveSyncService", "Error during the backup process", e);
            }
        }).start();
    }

    /**
     * Receives the id of the first matching file, or null.
     */
    public interface OnFileCheckListener {
        void onResult(String fileId);
    }

    private void checkFileExists(String fileName, OnFileCheckListener listener) {
        new Thread(() -> {
            try {
                // The name match is exact, and trashed files are excluded, so a BK_OLD.db already
                // moved to the trash is not found again. When several files match, the first one's
                // id is used.
                FileList result = googleDriveService.files().list()
                        .setQ("name = '" + fileName + "' and trashed = false")
                        .setSpaces("drive")
                        .setFields("files(id, name)")
                        .execute();

                if (result.getFiles() != null && !result.getFiles().isEmpty()) {
                    // The listener runs on this worker thread, not on the UI thread.
                    listener.onResult(result.getFiles().get(0).getId());
                } else {
                    listener.onResult(null);
                }
            } catch (Exception e) {
                Log.e("DriveSyncService", "Error checking file existence: " + e.getMessage());
                listener.onResult(null);
            }
        }).start();
    }

    /**
     * Sets the trashed flag through an update, so the file goes to the Drive trash and is not
     * deleted permanently.
     */
    private void moveFileToTrash(String fileId) {
        new Thread(() -> {
            try {
                com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                fileMetadata.setTrashed(true);
                googleDriveService.files().update(fileId, fileMetadata).execute();
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "Error moving BK_OLD to trash: " + e.getMessage(), Toast.LENGTH_LONG).show());
                Log.e("DriveSyncService", "Error moving the file to trash: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Only the name changes; the file's id and content stay the same.
     */
    private void renameFile(String fileId, String newName) {
        new Thread(() -> {
            try {
                com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                fileMetadata.setName(newName);
                googleDriveService.files().update(fileId, fileMetadata).execute();
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "Error renaming BK to BK_OLD: " + e.getMessage(), Toast.LENGTH_LONG).show());
                Log.e("DriveSyncService", "Error renaming the file: " + e.getMessage());
            }
        }).start();
    }

    /**
     * create makes a new Drive file every time and never overwrites an existing one.
     */
    private void uploadBackupFile(String fileName, File file) {
        new Thread(() -> {
            try {
                com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                fileMetadata.setName(fileName + ".db");
                // This MIME type is what getFileIdFromDrive filters on at restore time. A BK.db
                // without it is not found.
                fileMetadata.setMimeType("application/x-sqlite3");

                FileContent mediaContent = new FileContent("application/x-sqlite3", file);

                com.google.api.services.drive.model.File uploadedFile = googleDriveService.files().create(fileMetadata, mediaContent)
                        .setFields("id")
                        .execute();

                runOnUiThread(() -> Toast.makeText(this, "Backup '" + fileName + "' uploaded successfully on Google Drive.", Toast.LENGTH_SHORT).show());
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "Error uploading backup '" + fileName + "': " + e.getMessage(), Toast.LENGTH_LONG).show());
                Log.e("DriveSyncService", "Error uploading the backup file: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Runs on one background thread, in order: look up BK.db, download it, swap the file, then
     * report.
     */
    private void restoreBackup() {
        if (googleDriveService == null) {
            Toast.makeText(this, "Authentication not completed.", Toast.LENGTH_SHORT).show();
            return;
        }
        new Thread(() -> {
            try {
                String bkFileId = getFileIdFromDrive("BK.db");
                // When no BK.db is found, or the query failed, the restore ends with a message.
                if (bkFileId == null) {
                    runOnUiThread(() -> Toast.makeText(this, "No backup found on Google Drive.", Toast.LENGTH_LONG).show());
                    return;
                }
                File databaseFile = new File(databasePath);
                // This blocks until the download and file swap finish, or throws.
                downloadAndReplaceDatabase(bkFileId, databaseFile);
                runOnUiThread(() -> Toast.makeText(this, "Restore completed.", Toast.LENGTH_SHORT).show());
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "Error during restore: " + e.getMessage(), Toast.LENGTH_LONG).show());
                Log.e("AppSettingsActivity", "Errore durante il ripristino del backup: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Unlike checkFileExists, this runs the query on the calling thread, so it must not be called
     * on the main thread. It matches the exact name, the sqlite MIME type and untrashed files
     * only. It returns the first match's id, or null when there is no match or the query throws.
     */
    private String getFileIdFromDrive(String fileName) {
        try {
            FileList fileList = googleDriveService.files().list()
                    .setQ("name = '" + fileName + "' and mimeType = 'application/x-sqlite3' and trashed = false")
                    .setSpaces("drive")
                    .setFields("files(id, name)")
                    .execute();

            if (fileList.getFiles() != null && !fileList.getFiles().isEmpty()) {
                return fileList.getFiles().get(0).getId();
            }
        } catch (Exception e) {
            Log.e("AppSettingsActivity", "Errore nella ricerca del file su Google Drive: " + e.getMessage());
        }
        return null;
    }

    /**
     * The download goes to a temp file in the database's own directory; for example, x.db is
     * downloaded as temp_x.db. The existing database is deleted only after the download has
     * completed.
     */
    private void downloadAndReplaceDatabase(String fileId, File databaseFile) throws IOException {
        try {
            File tempFile = new File(databaseFile.getParent(), "temp_" + databaseFile.getName());

            try (OutputStream outputStream = new FileOutputStream(tempFile)) {
                googleDriveService.files().get(fileId)
                        .executeMediaAndDownloadTo(outputStream);
            }

            // The helper is closed before the file is deleted, and reopened on the file in place
            // afterwards, whether the swap worked or not.
            if (dbHelper != null) {
                // The connection is closed before the file underneath it is deleted.
                dbHelper.close();
            }

            try {
                if (databaseFile.exists()) {
                    // delete and renameTo report failure by returning false, not by throwing,
                    // hence the explicit IOExceptions.
                    if (!databaseFile.delete()) {
                        throw new IOException("Impossibile eliminare il database esistente.");
                    }
                }

                if (!tempFile.renameTo(databaseFile)) {
                    throw new IOException("Impossibile rinominare il file temporaneo in database.");
                }
            } finally {
                dbHelper.open();
            }
        } catch (Exception e) {
            // The caller shows the failure to the user.
            Log.e("AppSettingsActivity", "Errore durante il download e sostituzione del database: " + e.getMessage());
            // Rethrowing makes restoreBackup skip the "Restore completed." toast.
            throw e;
        }
    }

    @Override
    protected void onResume() {
        // Runs after onCreate as well, so the first start builds the app list twice. Later returns
        // from AggiungiApp or DetApp rebuild it with current data.
        super.onResume();
        // refresh elenco app

        ListaApp();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dbHelper.close();
    }


    View.OnClickListener mBackListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            // The connection is closed here, and onDestroy closes it again once the activity
            // finishes.
            dbHelper.close();
			finish();
		}
	};
    /**
     * Shows apps from selectappsenzasettings in listaApp, replacing any earlier adapter. It is
     * called from onCreate and onResume.
     */
    void ListaApp()
    {
                final Cursor cursorapp = dbHelper.selectappsenzasettings();
                final ListView lv = findViewById(R.id.listaApp);
                // The list's previous cursor is closed once the new one is shown.
                CursorAdapter previous = (CursorAdapter) lv.getAdapter();
                lv.setAdapter(new AppListAdapter(getApplicationContext(), cursorapp));
                if (previous != null) previous.getCursor().close();

                // interazione tocco lista app
                lv.setOnItemClickListener(new ListView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> listView, View v, int position, long idInDB) {

                        // The toast shows only the row position, for example "3".
                        Toast.makeText(AppSettingsActivity.this, "" + position,
                                Toast.LENGTH_SHORT).show();

                        cursorapp.moveToPosition(position);

                        final String nomeapp =
                                cursorapp.getString(cursorapp.getColumnIndex("nome"));

                        nomeapp.compareTo("Settings");

                    }

                });
    }

	View.OnClickListener mAddListener = new View.OnClickListener() {
		 @Override
		 public void onClick(View v) {
			   AggiungiApp();

         }
    };

    /**
     * Starts DetPalApp with the package name and app name taken from the tapped pal-app row.
     */
    void DetPalApp(String packagename, String nomeapp)
    {
        Intent intent = new Intent(AppSettingsActivity.this,
                DetPalApp.class);
        intent.putExtra("packagename", packagename);
        intent.putExtra("nomeapp", nomeapp);
        startActivity(intent);
    }

    /**
     * Starts AggiungiApp. The app list is rebuilt in onResume on return.
     */
    void AggiungiApp()
    {
        Intent intent = new Intent(AppSettingsActivity.this,
                AggiungiApp.class);
        startActivity(intent);
    }

    /**
     * Writes all three fields exactly as typed, so an empty field is saved as an empty string. It
     * then closes the connection and finishes the activity.
     */
    View.OnClickListener mSalvaListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final String menutitle = EditTextMenuTitle.getText().toString();
            final String image = EditTextImage.getText().toString();

            final String password = EditTextPassword.getText().toString();
            dbHelper.updatesettings(menutitle, image, password);

            dbHelper.close();
            finish();

        }

    };


}
