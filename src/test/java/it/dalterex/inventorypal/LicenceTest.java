package it.dalterex.inventorypal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    private static void addReadings(Context context, int count) {
        DbAdapter db = new DbAdapter(context).open();
        for (int i = 0; i < count; i++) {
            db.appendlettura("A", "B", "1", "", "INV", "01/01/2026 10:00:00");
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("Preferenze", Context.MODE_PRIVATE);
    }

    private static String text(InserisciLicenza activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theMenuAsksForALicenceOnlyPastTwoReadings() {
        ActivityController<MainActivity> menu = Robolectric.buildActivity(MainActivity.class).setup();
        addReadings(menu.get(), 2);
        menu.pause().resume();
        assertNull(shadowOf(menu.get()).getNextStartedActivity());

        addReadings(menu.get(), 1);
        preferences(menu.get()).edit().putString("codLicenza", "a0123456789abcdef0123456789abcdef0").commit();
        menu.pause().resume();
        assertEquals(InserisciLicenza.class.getName(), shadowOf(menu.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void typedHalvesAreCleanedAndSaved() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        InserisciLicenza activity = Robolectric.buildActivity(InserisciLicenza.class).setup().get();
        assertEquals(Build.DEVICE, text(activity, R.id.device));
        assertFalse(text(activity, R.id.serialnumber).isEmpty());
        assertEquals("a1b2c3d4e5f60718", text(activity, R.id.EditTextANDROID_ID));

        ((EditText) activity.findViewById(R.id.inserisci_licenza_1)).setText(" AB12");
        ((EditText) activity.findViewById(R.id.inserisci_licenza_2)).setText("CD\r\n\u0007");
        activity.findViewById(R.id.salva).performClick();
        assertEquals("ab12cd", preferences(activity).getString("codLicenza", null));
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        ((EditText) activity.findViewById(R.id.inserisci_licenza_1)).setText("");
        ((EditText) activity.findViewById(R.id.inserisci_licenza_2)).setText(" \r\n");
        activity.findViewById(R.id.salva).performClick();
        assertEquals("ab12cd", preferences(activity).getString("codLicenza", null));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backCallAndMail() {
        InserisciLicenza activity = Robolectric.buildActivity(InserisciLicenza.class).setup().get();
        ((EditText) activity.findViewById(R.id.inserisci_licenza_1)).setText("XY");
        activity.findViewById(R.id.indietro).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(preferences(activity).getString("codLicenza", null));

        activity.findViewById(R.id.chiama).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0100", dial.getDataString());

        activity.findViewById(R.id.mail).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());
    }

    @Test
    public void twoScansFillTheHalvesAndSave() {
        MainActivityTest.start();
        InserisciLicenza activity = Robolectric.buildActivity(InserisciLicenza.class).setup().get();
        EditText first = activity.findViewById(R.id.inserisci_licenza_1);
        EditText second = activity.findViewById(R.id.inserisci_licenza_2);
        first.requestFocus();

        MainActivity.getBarcodeObject().scan("AB12\r\n");
        assertEquals("ab12", first.getText().toString());
        assertTrue(second.isFocused());
        MainActivity.getBarcodeObject().scan("CD34");
        assertEquals("cd34", second.getText().toString());
        assertEquals("ab12cd34", preferences(activity).getString("codLicenza", null));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
