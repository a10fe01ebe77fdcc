/*
 * Robolectric tests for the settings screens reached from AppSettingsActivity. They cover the
 * general tab, the menu app list with its enable box, adding an installed app through AggiungiApp
 * and DetApp, editing or deleting an app in DetApp, and setting up a data collection app's fields
 * in DetPalApp. Robolectric records started activities instead of launching them. Each flow
 * therefore takes the recorded intent and builds the next activity from it by hand. Results are
 * checked through DbAdapter and through the main menu, which menu() reads from a freshly started
 * MainActivity.
 */
package it.dalterex.inventorypal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    private DbAdapter db;

    @Before
    public void seed() {
        MainActivityTest.start();
        app = RuntimeEnvironment.getApplication();
        db = new DbAdapter(app).open();
    }

    /**
     * Builds AppSettingsActivity through create, start and resume, then idles the main looper so
     * posted work such as filling the lists has run.
     */
    private static AppSettingsActivity settings() {
        AppSettingsActivity activity = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Starts a new MainActivity on every call, so the labels reflect the database as it is now.
     * They are returned in grid adapter order.
     */
    private static String[] menu() {
        GridView grid = MainActivityTest.start().findViewById(R.id.gridview);
        String[] names = new String[grid.getAdapter().getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = MainActivityTest.label(grid, i);
        }
        return names;
    }

    /**
     * Reads one column from the first row that selectcampo returns for the package and field name.
     * If no row matches, getString on the unpositioned cursor throws.
     */
    private String field(String packagename, String nome, String column) {
        Cursor c = db.selectcampo(packagename, nome);
        c.moveToFirst();
        return c.getString(c.getColumnIndex(column));
    }

    @Test
    public void generalTabSavesOrLeaves() {
        AppSettingsActivity activity = settings();
        // These are the values shown before anything is saved: the default menu title and the
        // version text.
        assertEquals("Pal Applications", text(activity, R.id.EditTextMenuTitle));
        assertEquals("Version 1.15", text(activity, R.id.textView_Version));
        ((EditText) activity.findViewById(R.id.EditTextMenuTitle)).setText("Warehouse");
        // Leaving with indietro discards the typed title, so the menu still shows the old one.
        activity.findViewById(R.id.indietro).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("Pal Applications", text(MainActivityTest.start(), R.id.TextViewMenuTitle));

        activity = settings();
        ((EditText) activity.findViewById(R.id.EditTextMenuTitle)).setText("Warehouse");
        ((EditText) activity.findViewById(R.id.EditTextImage)).setText("logo.png");
        ((EditText) activity.findViewById(R.id.EditTextPassword)).setText("1234");
        // salva stores the title, image and password together. The new title appears on the menu,
        // and the other two fields come back when the settings are reopened.
        activity.findViewById(R.id.salva).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("Warehouse", text(MainActivityTest.start(), R.id.TextViewMenuTitle));
        activity = settings();
        assertEquals("logo.png", text(activity, R.id.EditTextImage));
        assertEquals("1234", text(activity, R.id.EditTextPassword));
    }

    @Test
    public void appListEnablesDisablesAndOpensAnApp() {
        ListView list = settings().findViewById(R.id.listaApp);
        // getView is called directly with no parent layout, so the row can be checked even if it
        // is off screen. Position 1 is Asset Tracking, with an icon, and it is enabled.
        assertEquals(4, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Asset Tracking", text(row, R.id.tvName));
        assertEquals("asset.tracking", text(row, R.id.tvPack));
        assertNotNull(((android.widget.ImageView) row.findViewById(R.id.ivIcon)).getDrawable());
        CheckBox enabled = row.findViewById(R.id.cb_enable);
        assertTrue(enabled.isChecked());

        // Unticking removes the app from the main menu at once, with no save step. Ticking it
        // again puts it back at position 1.
        enabled.performClick();
        assertFalse(java.util.Arrays.asList(menu()).contains("Asset Tracking"));
        enabled.performClick();
        assertEquals("Asset Tracking", menu()[1]);

        // Tapping the row body, not the check box, opens DetApp in "modifica" mode for that row's
        // package.
        row.findViewById(R.id.LinearLayoutRiga).performClick();
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(DetApp.class.getName(), edit.getComponent().getClassName());
        assertEquals("asset.tracking", edit.getStringExtra("packagename"));
        assertEquals("modifica", edit.getStringExtra("funzione"));
    }

    @Test
    public void addsAnInstalledAppToTheMenu() {
        // Registers an installed package with Robolectric's package manager. It gets a label, a
        // 24x24 icon and an activity with a MAIN/LAUNCHER filter, so AggiungiApp can list it and
        // the menu can launch it.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.notes";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.example.notes";
        info.applicationInfo.nonLocalizedLabel = "Notes";
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.notes",
                new BitmapDrawable(app.getResources(), Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888)));
        // Used only at the end, to compare categories with the intent the menu fires.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.notes");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.notes", "com.example.notes.Main"));
        // The anonymous IntentFilter subclass adds CATEGORY_LAUNCHER in its instance initializer,
        // next to the MAIN action.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.example.notes", "com.example.notes.Main"),
                new android.content.IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});

        AppSettingsActivity settings = settings();
        // aggiungiApp only records an intent for AggiungiApp. That intent is used to build the
        // chooser here.
        settings.findViewById(R.id.aggiungiApp).performClick();
        Intent add = shadowOf(settings).getNextStartedActivity();
        AggiungiApp chooser = Robolectric.buildActivity(AggiungiApp.class, add).setup().get();
        ListView apps = chooser.findViewById(R.id.lvApps);
        // Searches by package name because other installed packages may also be listed. If Notes
        // is absent, position stays -1 and the getView call below fails.
        int position = -1;
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            if ("com.example.notes".equals(((ApplicationInfo) apps.getAdapter().getItem(i)).packageName)) {
                position = i;
            }
        }
        assertEquals("Notes", text(apps.getAdapter().getView(position, null, apps), R.id.tvName));
        // Choosing Notes records an intent for DetApp, which is built next.
        apps.performItemClick(null, position, position);

        // DetApp comes prefilled with the package's label and an icon path under the files dir, at
        // InventoryPal/icons, named after the package.
        DetApp detail = Robolectric.buildActivity(DetApp.class, shadowOf(chooser).getNextStartedActivity()).setup().get();
        File icon = new File(app.getFilesDir(), "InventoryPal/icons/com.example.notes.png");
        assertEquals("Notes", text(detail, R.id.EditTextApplicationTitle));
        assertEquals(icon.getAbsolutePath(), text(detail, R.id.EditTextApplicationIcon));
        // ok returns to MainActivity and writes the icon to that path. A non-empty file proves the
        // drawable was saved.
        detail.findViewById(R.id.ok).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertTrue(icon.length() > 0);

        MainActivity main = MainActivityTest.start();
        GridView grid = main.findViewById(R.id.gridview);
        // Notes is appended as the sixth and last menu entry. Tapping it fires an intent for its
        // package whose categories are all among the launcher intent's.
        assertEquals(6, grid.getAdapter().getCount());
        assertEquals("Notes", MainActivityTest.label(grid, 5));
        grid.performItemClick(null, 5, 5);
        Intent launched = shadowOf(main).getNextStartedActivity();
        assertEquals("com.example.notes", launched.getComponent().getPackageName());
        assertTrue(launcher.getCategories().containsAll(launched.getCategories()));
    }

    @Test
    public void editsOrDeletesAnApp() {
        // Adds Notes straight to the database so it can be deleted below without touching the
        // built-in apps.
        db.appendapp("Notes", "", "com.example.notes", "true", "", "", ",", "false", "false");
        Intent intent = new Intent(app, DetApp.class).putExtra("packagename", "shelf.inventory").putExtra("funzione", "modifica");
        DetApp detail = Robolectric.buildActivity(DetApp.class, intent).setup().get();
        // For shelf.inventory, the command line INV is shown but cannot be edited.
        assertEquals("INV", text(detail, R.id.EditTextCommandLineParameters));
        assertFalse(detail.findViewById(R.id.EditTextCommandLineParameters).isEnabled());
        ((EditText) detail.findViewById(R.id.EditTextApplicationTitle)).setText("Stock Count");
        // After ok, the new title is the first menu entry.
        detail.findViewById(R.id.ok).performClick();
        assertTrue(detail.isFinishing());
        assertEquals("Stock Count", menu()[0]);

        intent = new Intent(app, DetApp.class).putExtra("packagename", "com.example.notes").putExtra("funzione", "modifica");
        detail = Robolectric.buildActivity(DetApp.class, intent).setup().get();
        // For the added app, the command line is editable and the delete section is visible.
        assertTrue(detail.findViewById(R.id.EditTextCommandLineParameters).isEnabled());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.linearLayoutDelete).getVisibility());
        // Cancelling the first delete keeps the row. Confirming the second removes it and finishes
        // DetApp.
        detail.findViewById(R.id.cancellaApp).performClick();
        ReadingsTest.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, db.selectapp("com.example.notes").getCount());
        detail.findViewById(R.id.cancellaApp).performClick();
        ReadingsTest.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, db.selectapp("com.example.notes").getCount());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void setsUpADataCollectionApp() {
        AppSettingsActivity settings = settings();
        ListView palApps = settings.findViewById(R.id.PalAppsList);
        // Four data collection apps are listed, and tapping position 0 passes shelf.inventory to
        // DetPalApp.
        assertEquals(4, palApps.getAdapter().getCount());
        palApps.performItemClick(null, 0, 0);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals("shelf.inventory", intent.getStringExtra("packagename"));
        DetPalApp setup = Robolectric.buildActivity(DetPalApp.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Values loaded from the stored app: delimiter ",", the include-ID box ticked, and the
        // first field shown with prompt Location and type Text.
        assertEquals(",", ((Spinner) setup.findViewById(R.id.spinnerDelimiter)).getSelectedItem());
        assertTrue(((CheckBox) setup.findViewById(R.id.checkBoxIncludeID)).isChecked());
        assertEquals("Location", text(setup, R.id.EditText_prompt));
        assertEquals("Text", ((Spinner) setup.findViewById(R.id.spinnerType)).getSelectedItem());

        ((EditText) setup.findViewById(R.id.EditText_prompt)).setText("Aisle");
        ((CheckBox) setup.findViewById(R.id.checkBoxLoop)).setChecked(true);
        ListView fields = setup.findViewById(R.id.fieldlist);
        // Selecting position 2 first saves the field being edited. field1 gets prompt Aisle and
        // loop "true", while field2 keeps loop "false". The editor then shows field3, which is
        // Quantity of type Number.
        fields.performItemClick(fields.getChildAt(2), 2, 2);
        assertEquals("Aisle", field("shelf.inventory", "field1", "titoloutente"));
        assertEquals("true", field("shelf.inventory", "field1", "loop"));
        assertEquals("false", field("shelf.inventory", "field2", "loop"));
        assertEquals("Quantity", text(setup, R.id.EditText_prompt));
        assertEquals("Number", ((Spinner) setup.findViewById(R.id.spinnerType)).getSelectedItem());

        ((Spinner) setup.findViewById(R.id.spinnerType)).setSelection(3);
        ((Spinner) setup.findViewById(R.id.spinnerDelimiter)).setSelection(2);
        ((CheckBox) setup.findViewById(R.id.checkBoxIncludeID)).setChecked(false);
        // Type position 3 is saved as "Yes/No" and delimiter position 2 as ";". Unticking
        // include-ID stores "false". salva writes the current field and the app settings, then
        // finishes.
        setup.findViewById(R.id.salva).performClick();
        assertTrue(setup.isFinishing());
        assertEquals("Yes/No", field("shelf.inventory", "field3", "tipo"));
        Cursor c = db.selectapp("shelf.inventory");
        c.moveToFirst();
        assertEquals(";", c.getString(c.getColumnIndex("delimitatore")));
        assertEquals("false", c.getString(c.getColumnIndex("includeappid")));

        // The collection screen now uses the renamed first prompt, Aisle, as the input hint.
        InventoryPal collect = InventoryPalTest.open("shelf.inventory", "Shelf Inventory");
        assertEquals("Aisle", ((EditText) collect.findViewById(R.id.text_Input)).getHint().toString());
    }
}
