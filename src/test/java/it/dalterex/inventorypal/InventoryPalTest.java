/*
 * Drives the readings screen under Robolectric: it types or scans values field by field, confirms
 * them and checks the rows DbAdapter stores. Each test first builds the main screen so the
 * database is seeded, then opens InventoryPal with a packagename and nomeapp through open, which
 * DriveTest also uses. The hint of text_Input names the field being asked for, so the tests read
 * it to follow which field comes next. Field settings changed with updatecampo before opening
 * decide types, defaults and required fields.
 */
package it.dalterex.inventorypal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class InventoryPalTest {
    private DbAdapter db;

    @Before
    public void seed() {
        // Building the main screen seeds the apps and fields that the readings screen reads.
        MainActivityTest.start();
        db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
    }

    static InventoryPal open(String packagename, String nomeapp) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InventoryPal.class)
                .putExtra("packagename", packagename).putExtra("nomeapp", nomeapp);
        // setup runs create, start and resume, and idling afterwards runs work posted during them,
        // so the first field is shown before the test types.
        InventoryPal activity = Robolectric.buildActivity(InventoryPal.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static EditText input(InventoryPal activity) {
        return activity.findViewById(R.id.text_Input);
    }

    private static void enter(InventoryPal activity, String value) {
        input(activity).setText(value);
        // The ok button confirms the typed value; pressing Enter in the field has the same effect.
        activity.findViewById(R.id.ok).performClick();
    }

    private static String[] reading(Cursor c) {
        // These are the four field columns of a reading, joined with | in the asserts. An unused
        // fourth field reads as empty, which gives the trailing |.
        return new String[]{c.getString(c.getColumnIndex("campo1")), c.getString(c.getColumnIndex("campo2")),
                c.getString(c.getColumnIndex("campo3")), c.getString(c.getColumnIndex("campo4"))};
    }

    @Test
    public void collectsReadingsFieldByFieldAndLoopsOnItem() {
        InventoryPal activity = open("shelf.inventory", "Shelf Inventory");
        assertEquals("Shelf Inventory", ((TextView) activity.findViewById(R.id.textView_nomeapp)).getText().toString());
        assertEquals("Location", input(activity).getHint().toString());
        enter(activity, "A-01");
        assertEquals("Item", input(activity).getHint().toString());
        input(activity).setText("8001");
        input(activity).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Quantity", input(activity).getHint().toString());
        enter(activity, "5");

        Cursor c = db.selectletture("INV");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("A-01|8001|5|", String.join("|", reading(c)));
        String timestamp = c.getString(c.getColumnIndex("timestamp"));
        // Only the date prefix and the 19-character length are checked, so the time part may be
        // any time of day, as in dd/MM/yyyy HH:mm:ss.
        assertTrue(timestamp, timestamp.startsWith(new SimpleDateFormat("dd/MM/yyyy").format(new Date())) && timestamp.length() == 19);
        assertEquals("Last saved record:\n\nLocation: A-01\nItem: 8001\nQuantity: 5\n",
                ((TextView) activity.findViewById(R.id.textView_riepilogo)).getText().toString());

        // the loop on Item keeps the Location for the next reading
        assertEquals("Item", input(activity).getHint().toString());
        // The screen is back on Item with the Location kept, so two entries make a full second
        // reading.
        enter(activity, "8002");
        enter(activity, "7");
        c = db.selectletture("INV");
        assertEquals(2, c.getCount());
        c.moveToLast();
        assertEquals("A-01|8002|7|", String.join("|", reading(c)));
    }

    @Test
    public void requiredFieldsAndDefaults() {
        // Quantity gets a default of 1 before the screen opens, and a later empty entry picks that
        // default up.
        db.updatecampo("shelf.inventory", "field3", "Quantity", "Number", "1", "false", "", "false", "true");
        InventoryPal activity = open("shelf.inventory", "Shelf Inventory");
        // An empty Location is rejected with a toast, the screen stays on the same field and no
        // row is written.
        enter(activity, "");
        assertEquals(activity.getString(R.string.CampoRichiesto), ShadowToast.getTextOfLatestToast());
        assertEquals("Location", input(activity).getHint().toString());
        assertEquals(0, db.selectletture().getCount());

        enter(activity, "A-02");
        enter(activity, "8003");
        enter(activity, "");
        Cursor c = db.selectletture("INV");
        c.moveToFirst();
        assertEquals("A-02|8003|1|", String.join("|", reading(c)));
    }

    @Test
    public void dateAndYesNoFields() {
        // The order.entry fields become a Date, two Yes/No fields and a Number. The screen swaps
        // the text input for a date row or a checkbox according to the type.
        db.updatecampo("order.entry", "field1", "Delivery", "Date", "", "false", "", "false", "true");
        db.updatecampo("order.entry", "field2", "Urgent", "Yes/No", "", "false", "", "false", "true");
        db.updatecampo("order.entry", "field3", "Paid", "Yes/No", "", "false", "", "false", "true");
        db.updatecampo("order.entry", "field4", "Quantity", "Number", "", "false", "", "false", "false");
        InventoryPal activity = open("order.entry", "Order Entry");

        assertEquals(View.VISIBLE, activity.findViewById(R.id.LinearLayoutDate).getVisibility());
        assertEquals(View.GONE, input(activity).getVisibility());
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        assertEquals(today, ((TextView) activity.findViewById(R.id.TextViewDate)).getText().toString());
        // EliminaData clears both the date label and the hidden input.
        activity.findViewById(R.id.EliminaData).performClick();
        assertEquals("", input(activity).getText().toString());
        assertEquals("", ((TextView) activity.findViewById(R.id.TextViewDate)).getText().toString());
        activity.findViewById(R.id.pickDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so 2026, 2, 9 is 9 March 2026 and shows as 09/03/2026.
        picker.updateDate(2026, 2, 9);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("09/03/2026", ((TextView) activity.findViewById(R.id.TextViewDate)).getText().toString());
        activity.findViewById(R.id.ok).performClick();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.LinearLayoutCheckBox).getVisibility());
        CheckBox box = activity.findViewById(R.id.CheckBox);
        assertEquals("Urgent", box.getText().toString());
        // Ticking makes Urgent Yes. Paid is confirmed unticked as No, and after the third
        // confirmation the row is saved with an empty fourth column.
        box.performClick();
        activity.findViewById(R.id.ok).performClick();
        activity.findViewById(R.id.ok).performClick();

        Cursor c = db.selectletture("ORD");
        c.moveToFirst();
        assertEquals("09/03/2026|Yes|No|", String.join("|", reading(c)));
    }

    @Test
    public void aScanFillsTheFieldAndConfirmsIt() {
        InventoryPal activity = open("shelf.inventory", "Shelf Inventory");
        // A scan sent through MainActivity's barcode object fills the current field and confirms
        // it. The screen moves on to Item and shows the code in a toast.
        MainActivity.getBarcodeObject().scan("B-07");
        assertEquals("Item", input(activity).getHint().toString());
        assertEquals("codice letto: B-07", ShadowToast.getTextOfLatestToast());
        MainActivity.getBarcodeObject().scan("8004");
        enter(activity, "3");
        Cursor c = db.selectletture("INV");
        c.moveToFirst();
        assertEquals("B-07|8004|3|", String.join("|", reading(c)));
    }
}
