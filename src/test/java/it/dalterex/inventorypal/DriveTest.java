/*
 * Runs the app's Drive sync, backup and restore end to end under Robolectric, against the fake
 * Drive server that FakeDriveServer keeps in a separate process. setUp empties the server's
 * folder, builds the main screen so the database is seeded, adds a device account and registers a
 * receiver for sync status broadcasts. Each test opens a screen, answers its sign-in request,
 * takes the intent the app hands to startService and runs it by hand through a ServiceController.
 * Uploads happen on worker threads, so results are polled with awaitSyncEnd or
 * FakeDriveServer.await, and tearDown destroys every service the test built.
 */
package it.dalterex.inventorypal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.ApiException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    private Application app;
    private DbAdapter db;
    /**
     * Every service built by run is kept here, so later steps can send it more start commands
     * through services.get(0) and tearDown can destroy it.
     */
    private final List<ServiceController<DriveSyncService>> services = new ArrayList<>();
    /**
     * A one-element array lets the anonymous receiver set the flag, which awaitSyncEnd reads and
     * then clears.
     */
    private final boolean[] ended = {false};
    private final BroadcastReceiver syncEnd = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A status broadcast whose isSaving extra is false marks the end of a run. A broadcast
            // without that extra counts as still saving because the default is true. The |= keeps
            // the flag set until awaitSyncEnd clears it.
            ended[0] |= !intent.getBooleanExtra("isSaving", true);
        }
    };

    @Before
    public void setUp() throws Exception {
        // This must come first, because it empties the folder that earlier tests wrote into before
        // anything syncs.
        FakeDriveServer.start();
        // Building the main screen gives the database its seeded apps and fields, which
        // InventoryPalTest.open and the readings rely on.
        MainActivityTest.start();
        app = RuntimeEnvironment.getApplication();
        // This is the account that sign-in answers for. Tests remove it to make a run fail and add
        // it back to let the next run succeed.
        shadowOf(AccountManager.get(app)).addAccount(new Account("tester@example.com", "com.google"));
        db = new DbAdapter(app).open();
        // The receiver is registered before any screen opens, so no end-of-sync broadcast is
        // missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(syncEnd, new IntentFilter("SYNC_STATUS_UPDATE"));
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(syncEnd);
        for (ServiceController<DriveSyncService> service : services) {
            service.destroy();
        }
    }

    /** The sign-in service answers for the device's account that its intent names. */
    private static void signIn(Activity activity) {
        // The screen starts the sign-in intent for a result. Feeding that same intent back as the
        // result data, with RESULT_OK, completes the sign-in and leads the screen on to start the
        // service.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, signIn);
    }

    private static void idle() {
        // Runs the tasks queued on the paused main looper, which is how local broadcasts and
        // posted UI work get delivered in these tests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the intent the app hands to startService, from whatever thread. */
    private Intent startedService() throws Exception {
        // A one-element array lets the lambda hand the found intent out.
        Intent[] intent = new Intent[1];
        FakeDriveServer.await("a started service", () -> {
            idle();
            // Idling first lets main-thread work reach its startService call before the queue is
            // checked. getNextStartedService takes intents off in order, so each call returns the
            // next start.
            return (intent[0] = shadowOf(app).getNextStartedService()) != null;
        });
        return intent[0];
    }

    private void run(Intent intent) {
        // The start id is one more than the number of services built so far, so the first run gets
        // id 1; create runs before startCommand, as on a device.
        services.add(Robolectric.buildService(DriveSyncService.class, intent).create().startCommand(0, services.size() + 1));
    }

    private String driveCsv() throws Exception {
        // Null when the server holds no untrashed Pal.INV.csv; FakeDriveServer.content fails the
        // test if it holds two.
        byte[] content = FakeDriveServer.content("Pal.INV.csv");
        return content == null ? null : new String(content, StandardCharsets.UTF_8);
    }

    @Test
    public void syncWritesUnsentReadingsToDriveAndReplacesTheFile() throws Exception {
        // Two unsent INV readings are added; the second has an empty quantity, which shows up as
        // an empty column in the CSV.
        db.appendlettura("A-01", "8001", "5", "", "INV", "01/12/2026 10:00:00");
        db.appendlettura("A-01", "8002", "", "", "INV", "01/12/2026 10:01:00");
        InventoryPal activity = InventoryPalTest.open("shelf.inventory", "Shelf Inventory");
        signIn(activity);
        Intent start = startedService();
        // The screen opened for shelf.inventory hands the service the INV command.
        assertEquals("INV", start.getStringExtra("commandline"));
        run(start);
        // Each reading becomes a line of location, item, quantity, the fourth field, timestamp and
        // the quoted command, separated by commas and ended by CRLF.
        String first = "A-01,8001,5,,01/12/2026 10:00:00,\"INV\"\r\nA-01,8002,,,01/12/2026 10:01:00,\"INV\"\r\n";
        awaitSyncEnd();
        assertEquals(first, driveCsv());
        // After a successful upload, no INV reading is left to send.
        assertEquals(0, db.selectletturedatrasmettere("INV").getCount());

        db.appendlettura("B-02", "8003", "1", "", "INV", "01/12/2026 10:02:00");
        // A second start command to the same service runs another sync. The file on Drive then
        // holds the old lines plus the new one, and a single untrashed id shows the file was
        // replaced rather than added twice.
        services.get(0).withIntent(start).startCommand(0, 2);
        awaitSyncEnd();
        assertEquals(first + "B-02,8003,1,,01/12/2026 10:02:00,\"INV\"\r\n", driveCsv());
        assertEquals(1, FakeDriveServer.ids("Pal.INV.csv", false).size());
    }

    @Test
    public void aFileMissingOnDriveDropsTheSentReadings() throws Exception {
        db.appendlettura("A-01", "8001", "5", "", "INV", "01/12/2026 10:00:00");
        // Marking the first reading as sent sets up sent readings whose file is missing on Drive.
        db.GenericSql("UPDATE letture SET trasmessa=1");
        db.appendlettura("A-02", "8002", "6", "", "INV", "01/12/2026 10:01:00");
        File csv = new File(app.getFilesDir(), "InventoryPal/OutputFiles/Pal.INV.csv");
        csv.getParentFile().mkdirs();
        // This is a local CSV left over from an earlier sync.
        Files.write(csv.toPath(), "old\r\n".getBytes(StandardCharsets.UTF_8));

        InventoryPal offline = InventoryPalTest.open("shelf.inventory", "Shelf Inventory");
        Account account = new Account("tester@example.com", "com.google");
        // With the account removed, this screen's service is started but never run, and the checks
        // below show that no reading and no local file is dropped yet.
        AccountManager.get(app).removeAccountExplicitly(account);
        signIn(offline);
        startedService();
        assertEquals(2, db.selectletture("INV").getCount());
        assertTrue(csv.exists());
        shadowOf(AccountManager.get(app)).addAccount(account);

        InventoryPal activity = InventoryPalTest.open("shelf.inventory", "Shelf Inventory");
        signIn(activity);
        run(startedService());
        // Once a run reaches Drive and finds no Pal.INV.csv, the sent reading A-01 is dropped and
        // only the unsent A-02 stays. The new Drive file holds A-02's line alone, not the old
        // local content.
        Cursor left = db.selectletture("INV");
        assertEquals(1, left.getCount());
        left.moveToFirst();
        assertEquals("A-02", left.getString(left.getColumnIndex("campo1")));
        FakeDriveServer.await("Pal.INV.csv", () -> "A-02,8002,6,,01/12/2026 10:01:00,\"INV\"\r\n".equals(driveCsv()));
    }

    @Test
    public void leavingRestartsTheSyncAndClosesWhenItEnds() throws Exception {
        db.appendlettura("A-03", "8005", "2", "", "INV", "01/12/2026 10:05:00");
        InventoryPal activity = InventoryPalTest.open("shelf.inventory", "Shelf Inventory");
        signIn(activity);
        run(startedService());
        String first = "A-03,8005,2,,01/12/2026 10:05:00,\"INV\"\r\n";
        awaitSyncEnd();
        assertEquals(first, driveCsv());
        db.appendlettura("A-04", "8006", "1", "", "INV", "01/12/2026 10:06:00");

        // Leaving the screen and confirming the dialog makes the app start the service with
        // stopService set.
        activity.onBackPressed();
        ReadingsTest.answer(DialogInterface.BUTTON_POSITIVE);
        Intent stop = startedService();
        assertTrue(stop.getBooleanExtra("stopService", false));
        // Delivering the stop to the running service does not close the screen at once.
        services.get(0).withIntent(stop).startCommand(0, 2);
        assertFalse(activity.isFinishing());

        // The app next starts the service again without stopService. The test runs this as a
        // second service, and the screen finishes only after that run ends, by which time A-04,
        // added after the first run, is on Drive.
        Intent restart = startedService();
        assertFalse(restart.getBooleanExtra("stopService", false));
        run(restart);
        FakeDriveServer.await("the screen to close", () -> {
            idle();
            return activity.isFinishing();
        });
        FakeDriveServer.await("the last sync", () -> (first + "A-04,8006,1,,01/12/2026 10:06:00,\"INV\"\r\n").equals(driveCsv()));
    }

    @Test
    public void aFailedUploadSendsTheReadingsAgain() throws Exception {
        db.appendlettura("A-05", "8007", "3", "", "INV", "01/12/2026 10:07:00");
        InventoryPal activity = InventoryPalTest.open("shelf.inventory", "Shelf Inventory");
        signIn(activity);
        Intent start = startedService();
        Account account = new Account("tester@example.com", "com.google");
        // Removing the account after sign-in but before the run makes the upload fail, so the
        // reading stays unsent.
        AccountManager.get(app).removeAccountExplicitly(account);
        run(start);
        awaitSyncEnd();
        assertEquals(1, db.selectletturedatrasmettere("INV").getCount());

        shadowOf(AccountManager.get(app)).addAccount(account);
        // With the account back, the same service's second command uploads the reading that was
        // left over.
        services.get(0).withIntent(start).startCommand(0, 2);
        awaitSyncEnd();
        assertEquals("A-05,8007,3,,01/12/2026 10:07:00,\"INV\"\r\n", driveCsv());
    }

    /** Spins until the service reports that its run ended, so that the run's result is read at once. */
    private void awaitSyncEnd() {
        // The 20-second limit matches FakeDriveServer.await. Idling each round is what delivers
        // the broadcast, since local broadcasts reach the receiver through the main looper.
        long end = System.currentTimeMillis() + 20_000;
        while (!ended[0] && System.currentTimeMillis() < end) {
            idle();
        }
        assertTrue("the sync's end", ended[0]);
        // Clearing the flag makes the next awaitSyncEnd wait for a new run rather than return at
        // once.
        ended[0] = false;
    }

    @Test
    public void backupKeepsTwoGenerationsAndRestorePutsItBack() throws Exception {
        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        signIn(settings);
        // This is the app's database file, which the first backup must copy byte for byte as
        // BK.db.
        File database = new File(app.getFilesDir(), "DacomPal/DB/dacompal_DB");
        byte[] saved = Files.readAllBytes(database.toPath());

        settings.findViewById(R.id.button_effettua_bk).performClick();
        FakeDriveServer.await("BK.db", () -> FakeDriveServer.content("BK.db") != null);
        assertArrayEquals(saved, FakeDriveServer.content("BK.db"));

        // The second backup keeps the previous copy as BK_OLD.db beside a new BK.db, one untrashed
        // file of each.
        settings.findViewById(R.id.button_effettua_bk).performClick();
        FakeDriveServer.await("BK_OLD.db", () -> FakeDriveServer.ids("BK_OLD.db", false).size() == 1
                && FakeDriveServer.ids("BK.db", false).size() == 1);
        // The third backup trashes the older BK_OLD.db instead of deleting it. That leaves one
        // trashed and one live BK_OLD.db plus one BK.db, so two generations stay live.
        settings.findViewById(R.id.button_effettua_bk).performClick();
        FakeDriveServer.await("a trashed BK_OLD.db", () -> FakeDriveServer.ids("BK_OLD.db", true).size() == 1
                && FakeDriveServer.ids("BK_OLD.db", false).size() == 1 && FakeDriveServer.ids("BK.db", false).size() == 1);

        // A change made after the backups, with the test's adapter closed, lets the menu title
        // show whether the restore replaced the database.
        db.updatesettings("Changed", "", "");
        db.close();
        settings.findViewById(R.id.button_restore_bk).performClick();
        FakeDriveServer.await("the restore", () -> {
            idle();
            return "Restore completed.".equals(ShadowToast.getTextOfLatestToast());
        });
        // The restored database carries the seeded title, not the change.
        assertEquals("Pal Applications", menuTitle());

        ((EditText) settings.findViewById(R.id.EditTextMenuTitle)).setText("Saved after restore");
        // Saving after the restore shows that the app keeps writing to the restored database.
        settings.findViewById(R.id.salva).performClick();
        assertEquals("Saved after restore", menuTitle());

        settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        signIn(settings);
        // Deleting BK.db's content file under its id, while its metadata stays, makes the next
        // restore fail.
        new File(FakeDriveServer.FOLDER, FakeDriveServer.ids("BK.db", false).get(0)).delete();
        settings.findViewById(R.id.button_restore_bk).performClick();
        FakeDriveServer.await("the failed restore", () -> {
            idle();
            return String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error during restore");
        });
        // A failed restore leaves the database as it was before.
        assertEquals("Saved after restore", menuTitle());
    }

    private String menuTitle() {
        // A fresh adapter is opened because the test's own db was closed before the restore.
        Cursor c = new DbAdapter(app).open().selectsettings();
        c.moveToFirst();
        return c.getString(c.getColumnIndex("menutitle"));
    }

    @Test
    public void deleteAllRemovesTheFileFromDrive() throws Exception {
        InventoryPal activity = InventoryPalTest.open("shelf.inventory", "Shelf Inventory");
        // The reading is added between the sign-in request and its answer, so the first sync has
        // it to upload.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        db.appendlettura("A-01", "8001", "5", "", "INV", "01/12/2026 10:00:00");
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, signIn);
        run(startedService());
        FakeDriveServer.await("Pal.INV.csv", () -> driveCsv() != null);

        activity.findViewById(R.id.modifica).performClick();
        Intent review = shadowOf(activity).getNextStartedActivity();
        ModificaLetture list = Robolectric.buildActivity(ModificaLetture.class, review).setup().get();
        list.findViewById(R.id.elimina).performClick();
        ReadingsTest.answer(DialogInterface.BUTTON_POSITIVE);
        // Deleting all readings from the review screen also removes the Drive file, leaving no
        // untrashed id under its name.
        FakeDriveServer.await("Pal.INV.csv to go", () -> FakeDriveServer.ids("Pal.INV.csv", false).isEmpty());
        assertEquals(0, db.selectletture("INV").getCount());
    }

    @Test
    public void withoutSignInBackupAndRestoreDoNothing() throws Exception {
        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        Intent signIn = shadowOf(settings).getNextStartedActivityForResult().intent;
        // A cancelled sign-in returns no data.
        shadowOf(settings).receiveResult(signIn, Activity.RESULT_CANCELED, null);

        settings.findViewById(R.id.button_effettua_bk).performClick();
        assertEquals("Google Drive authentication not completed.", ShadowToast.getTextOfLatestToast());
        settings.findViewById(R.id.button_restore_bk).performClick();
        assertEquals("Authentication not completed.", ShadowToast.getTextOfLatestToast());
        // The half-second pause gives any stray background upload time to land before the folder
        // is checked empty.
        Thread.sleep(500);
        assertEquals(0, FakeDriveServer.FOLDER.list().length);
    }
}
