/*
 * Robolectric tests for the reading screens: ModificaLetture lists one app's readings and deletes
 * them all, and DetLettura shows, edits or deletes one reading. Every test starts from the same
 * seed, written straight through DbAdapter: three INV readings and one AST reading, all flagged as
 * sent, plus an empty Pal.INV.csv. Each test then checks the screen, the database rows and the
 * file afterwards. The static answer helper presses a button on the newest dialog and drains the
 * main looper, and SettingsTest reuses it.
 */
package it.dalterex.inventorypal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ReadingsTest {
    private DbAdapter db;
    private File csv;

    @Before
    public void seed() throws Exception {
        MainActivityTest.start();
        db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
        // Rows are appended in this order, and the tests rely on it. The second row has id "2" and
        // shows 8002 at list position 1, and the third (A-02, 8003) has id "3". The AST row is
        // there to prove that INV-only operations leave other apps' readings alone.
        db.appendlettura("A-01", "8001", "5", "", "INV", "01/12/2026 10:00:00");
        db.appendlettura("A-01", "8002", "6", "", "INV", "01/12/2026 10:01:00");
        db.appendlettura("A-02", "8003", "7", "", "INV", "01/12/2026 10:02:00");
        db.appendlettura("S-1", "X", "", "", "AST", "01/12/2026 10:03:00");
        // Marks every seeded row as sent. Any row that selectletturedatrasmettere counts later was
        // therefore flagged again by the code under test.
        db.GenericSql("UPDATE letture SET trasmessa=1");
        // An empty export file that the delete-all and edit tests expect to be removed.
        // createNewFile returns false when the file already exists, so the assertion also proves
        // it was absent before the seed.
        csv = new File(RuntimeEnvironment.getApplication().getFilesDir(), "InventoryPal/OutputFiles/Pal.INV.csv");
        csv.getParentFile().mkdirs();
        assertTrue(csv.createNewFile());
    }

    /**
     * Clicks the given button (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE) on the most
     * recently shown AlertDialog. It then idles the main looper so the click's work has run before
     * the caller asserts. A dialog must already have been shown.
     */
    static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts ModificaLetture with only the package name and the INV command line, and idles the
     * main looper so work posted during setup has finished before the list is read.
     */
    private ModificaLetture review() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModificaLetture.class)
                .putExtra("packagename", "shelf.inventory").putExtra("commandline", "INV");
        ModificaLetture activity = Robolectric.buildActivity(ModificaLetture.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Opens DetLettura on the reading with the given id, passing the app name, command line and
     * package that the screen expects as extras.
     */
    private DetLettura detail(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetLettura.class).putExtra("idlettura", id)
                .putExtra("nomeapp", "Shelf Inventory").putExtra("commandline", "INV").putExtra("packagename", "shelf.inventory");
        return Robolectric.buildActivity(DetLettura.class, intent).setup().get();
    }

    @Test
    public void listsTheAppsReadingsAndOpensTheTappedOne() {
        ModificaLetture activity = review();
        // The app name is shown even though only the package and command line were passed in.
        assertEquals("Shelf Inventory", ((TextView) activity.findViewById(R.id.TextViewAppName)).getText().toString());
        ListView list = activity.findViewById(R.id.ListViewLetture);
        // Three rows, not four: the AST reading is left out, so only readings for the INV command
        // line are listed.
        assertEquals(3, list.getAdapter().getCount());
        // Rows keep insertion order, so position 1 is the second INV reading, 8002, with its own
        // timestamp.
        assertEquals("8002", ((TextView) list.getChildAt(1).findViewById(R.id.TextViewCampo2)).getText().toString());
        assertEquals("01/12/2026 10:01:00", ((TextView) list.getChildAt(1).findViewById(R.id.TextViewTimeStamp)).getText().toString());

        // Tapping position 1 opens DetLettura with idlettura "2", the second row appended in the
        // seed.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetLettura.class.getName(), opened.getComponent().getClassName());
        assertEquals("2", opened.getStringExtra("idlettura"));
    }

    @Test
    public void deleteAllAsksAndRemovesTheReadingsAndTheFile() {
        ModificaLetture activity = review();
        // The first attempt is cancelled and must leave all three readings and the file in place.
        activity.findViewById(R.id.elimina).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, db.selectletture("INV").getCount());
        assertTrue(csv.exists());

        activity.findViewById(R.id.elimina).performClick();
        // Confirming removes only the INV readings: the AST one stays, the csv file is deleted and
        // the list refreshes to empty.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, db.selectletture("INV").getCount());
        assertEquals(1, db.selectletture("AST").getCount());
        assertFalse(csv.exists());
        assertEquals(0, ((ListView) activity.findViewById(R.id.ListViewLetture)).getAdapter().getCount());
    }

    @Test
    public void editingAReadingSavesItAndFlagsTheAppUnsent() throws Exception {
        // Stores "Tab" and two "false" values for shelf.inventory through updateappdelimidtime.
        // The file rewritten at the end of this test is then expected to have tabs between fields.
        db.updateappdelimidtime("shelf.inventory", "Tab", "false", "false");
        DetLettura activity = detail("2");
        EditText item = activity.findViewById(R.id.EditTextCampo2);
        // The editor is loaded from the stored row: campo2 is 8002 and campo3 is 6.
        assertEquals("8002", item.getText().toString());
        assertEquals("6", ((EditText) activity.findViewById(R.id.EditTextCampo3)).getText().toString());
        item.setText("8009");
        activity.findViewById(R.id.ok).performClick();
        // Pressing ok saves the edit and finishes the activity.
        assertTrue(activity.isFinishing());

        Cursor c = db.selectlettura("2");
        c.moveToFirst();
        assertEquals("8009", c.getString(c.getColumnIndex("campo2")));
        // After one edit, all three INV readings count as to transmit again, although the seed
        // marked every row sent. The AST reading stays sent, and the old export file is deleted.
        assertEquals(3, db.selectletturedatrasmettere("INV").getCount());
        assertEquals(0, db.selectletturedatrasmettere("AST").getCount());
        assertFalse(csv.exists());

        // Called directly to rebuild the export. The file starts with the first reading, with text
        // fields in quotes, the quantity 5 unquoted, and tabs between them.
        activity.RiscriviFile();
        assertTrue(new String(Files.readAllBytes(csv.toPath())).startsWith("\"A-01\"\t\"8001\"\t5\t"));
    }

    @Test
    public void deletingAReadingRemovesOnlyThatOne() {
        // Reading "3" is the A-02 row, 8003.
        DetLettura activity = detail("3");
        activity.findViewById(R.id.elimina).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, db.selectletture("INV").getCount());

        activity.findViewById(R.id.elimina).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Confirming deletes only that row. The two INV readings left are then both counted by
        // selectletturedatrasmettere, so deleting also flags the rest of the app's readings
        // unsent.
        assertEquals(2, db.selectletture("INV").getCount());
        assertEquals(0, db.selectlettura("3").getCount());
        assertEquals(2, db.selectletturedatrasmettere("INV").getCount());
    }
}
