/*
 * Checks the main menu: the first start seeds the database, icons and info file and shows five
 * entries, and tapping an entry opens its screen or shows a toast. start and label are shared
 * helpers; DriveTest, InventoryPalTest and LicenceTest call start to get a seeded database before
 * their own screens open.
 */
package it.dalterex.inventorypal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        // The flag is static, so resetting it keeps one test's running sync from blocking menu
        // taps in later tests in the same JVM.
        DriveSyncService.isRunning = false;
    }

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs work posted while the screen was set up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static String label(GridView grid, int position) {
        // Builds an item view straight from the adapter and reads its label, so no grid layout
        // pass is needed.
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.nomeapp)).getText().toString();
    }

    @Test
    public void firstStartSeedsAndShowsTheMenu() throws Exception {
        MainActivity activity = start();
        GridView grid = activity.findViewById(R.id.gridview);
        String[] names = {"Shelf Inventory", "Asset Tracking", "Shelf Replenishment", "Order Entry", "Settings"};
        assertEquals(names.length, grid.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], label(grid, i));
        }
        assertEquals("ver. 1.15", ((TextView) activity.findViewById(R.id.TextViewInfo)).getText().toString());
        assertEquals("Pal Applications", ((TextView) activity.findViewById(R.id.TextViewMenuTitle)).getText().toString());
        for (String icon : new String[]{"shelfinventory", "assettracking", "shelfreplenishment", "orderentry", "settings"}) {
            assertTrue(icon, new File(activity.getFilesDir(), "InventoryPal/icons/" + icon + ".png").length() > 0);
        }
        List<String> info = Files.readAllLines(new File(activity.getFilesDir(), "InventoryPal/InventoryPal_info.txt").toPath());
        assertFalse(activity.Seriale.isEmpty());
        assertEquals("Serial Number:" + activity.Seriale, info.get(0).trim());

        // A second start must not seed again: the counts stay at 5 apps, 16 fields and 1 settings
        // row.
        start();
        DbAdapter db = new DbAdapter(activity).open();
        assertEquals(5, db.selectapp().getCount());
        assertEquals(16, db.selectcampi().getCount());
        assertEquals(1, db.selectsettings().getCount());
    }

    @Test
    public void tappingAnAppOpensIt() {
        MainActivity activity = start();
        GridView grid = activity.findViewById(R.id.gridview);

        // Position 4 is Settings, which opens AppSettingsActivity; other entries open InventoryPal
        // with the package and name as extras.
        grid.performItemClick(null, 4, 4);
        assertEquals(AppSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        grid.performItemClick(null, 1, 1);
        Intent pal = shadowOf(activity).getNextStartedActivity();
        assertEquals(InventoryPal.class.getName(), pal.getComponent().getClassName());
        assertEquals("asset.tracking", pal.getStringExtra("packagename"));
        assertEquals("Asset Tracking", pal.getStringExtra("nomeapp"));

        // While a sync is marked as running, a tap starts nothing and shows a toast instead.
        DriveSyncService.isRunning = true;
        grid.performItemClick(null, 0, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Sincronizzazione in corso. Attendere il completamento prima di procedere.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAppThatCannotBeLaunchedShowsAToast() {
        MainActivity activity = start();
        // An extra entry with an unknown package lands at position 5 in a newly built menu, and
        // tapping it shows a toast instead of starting anything.
        new DbAdapter(activity).open().appendapp("Missing", "", "com.example.missing", "true", "", "", ",", "false", "false");
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        GridView grid = again.get().findViewById(R.id.gridview);
        grid.performItemClick(null, 5, 5);
        assertNull(shadowOf(again.get()).getNextStartedActivity());
        assertEquals("Impossibile lanciare l'applicazione.", ShadowToast.getTextOfLatestToast());
    }
}
