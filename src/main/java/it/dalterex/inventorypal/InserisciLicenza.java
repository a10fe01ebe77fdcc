/*
 * Android screen that shows the device name, serial number and ANDROID_ID and takes a license code
 * in two text fields, typed or scanned. The Honeywell barcode reader comes from MainActivity and
 * gets this activity's listeners and symbology settings in onCreate. It is claimed in onResume and
 * released in onPause, and the listeners are removed in onDestroy. A scan is cleaned and written
 * into whichever field has focus; a scan into the second field presses save. Save joins and
 * normalizes both fields, stores the code in the "Preferenze" shared preferences under
 * "codLicenza", and returns to MainActivity.
 */
package it.dalterex.inventorypal;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.TriggerStateChangeEvent;
import com.honeywell.aidc.UnsupportedPropertyException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class InserisciLicenza extends Activity implements BarcodeReader.BarcodeListener, BarcodeReader.TriggerListener {

	private SoundPool soundPool;
	float actualVolume;
	float maxVolume;
	float volume;
	boolean loaded = false;
	private int soundID;
	private int soundBad;

	private BarcodeReader barcodeReader;
	private final int ID_SCANSETTING = 18;
	private final int ID_CLEAR_SCREEN = 19;
	private final int SCANKEY = 148;
	private EditText mDecodeResultEdit = null;
	private final int SCANTIMEOUT = 2000;
	long mScanAccount = 0;
	private boolean mbKeyDown = true;
	public String Seriale ="";
	public String Device ="";
	public String ANDROID_ID ="";

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.activity_inserisci_licenza);
			// substring(0,5) throws when Build.DEVICE is shorter than five characters, and the
			// catch then uses the full name; for example "eda50k" becomes "eda50", while "ab"
			// stays "ab".
			Device = Build.DEVICE.substring(0,5);
		} catch (Exception e) {
			Device = e.toString();
			Device = Build.DEVICE;
		}
		// For "d7800" Seriale stays empty, for "eda50" it comes from readSN(), and for every other
		// device it comes from Build.SERIAL.
		if (Device.compareTo("d7800") != 0) {
			if (Device.compareTo("eda50") == 0) {
				Seriale = readSN();
			} else {
				Seriale = Build.SERIAL;
			}
		}
		
		// Only the exact values "unknown" and "Unknown" trigger this retry; any exception from
		// Build.getSerial(), such as a missing permission, leaves Seriale unchanged.
		if ("unknown".equals(Seriale)||"Unknown".equals(Seriale) ) {
			try {
				Seriale = Build.getSerial();
			} catch (Exception e) {
				e.toString();
			}
		}
		
		Button btn;

		btn = (Button) findViewById(R.id.salva);
		btn.setOnClickListener(mSalva);
		btn = (Button) findViewById(R.id.indietro);
		btn.setOnClickListener(mIndietro);
		btn = (Button) findViewById(R.id.chiama);
		btn.setOnClickListener(mChiama);
		btn = (Button) findViewById(R.id.mail);
		btn.setOnClickListener(mMail);

		String device = Build.DEVICE;
		
		EditText et = (EditText) findViewById(R.id.device);
		et.setText(device);

		et = (EditText) findViewById(R.id.serialnumber);
		et.setText(Seriale);
		
		ANDROID_ID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		et = (EditText) findViewById(R.id.EditTextANDROID_ID);
		et.setText(ANDROID_ID);
		
		// The reader belongs to MainActivity; when it is null, every scanner step in this class is
		// skipped and the codes can only be typed.
		barcodeReader = MainActivity.getBarcodeObject();
		if (barcodeReader != null) {
			barcodeReader.addBarcodeListener(InserisciLicenza.this);

			// set the trigger mode to automatic control
			try {
				// In automatic trigger control the hardware trigger starts a scan by itself, which
				// is why onTriggerEvent has nothing to do.
				barcodeReader.setProperty(BarcodeReader.PROPERTY_TRIGGER_CONTROL_MODE,BarcodeReader.TRIGGER_CONTROL_MODE_AUTO_CONTROL);
			} catch (UnsupportedPropertyException e) {
				Toast.makeText(this, "Failed to apply properties",Toast.LENGTH_SHORT).show();
			}

			// register trigger state change listener
			barcodeReader.addTriggerListener(InserisciLicenza.this);
			
			// set the bar code properties
			Map<String, Object> properties = new HashMap<String, Object>();
			// Set Symbologies On/Off
			properties.put(BarcodeReader.PROPERTY_CODE_128_ENABLED, true);
			properties.put(BarcodeReader.PROPERTY_GS1_128_ENABLED, true);
			properties.put(BarcodeReader.PROPERTY_QR_CODE_ENABLED, true);
			properties.put(BarcodeReader.PROPERTY_CODE_39_ENABLED, true);
			properties.put(BarcodeReader.PROPERTY_DATAMATRIX_ENABLED, true);
			properties.put(BarcodeReader.PROPERTY_CODE_39_MAXIMUM_LENGTH, 100);
			properties.put(BarcodeReader.PROPERTY_UPC_A_ENABLE, true);
			properties.put(BarcodeReader.PROPERTY_EAN_13_ENABLED, true);
			properties.put(BarcodeReader.PROPERTY_EAN_13_CHECK_DIGIT_TRANSMIT_ENABLED, true);
			properties.put(BarcodeReader.PROPERTY_AZTEC_ENABLED, false);
			properties.put(BarcodeReader.PROPERTY_CODABAR_ENABLED, false);
			properties.put(BarcodeReader.PROPERTY_INTERLEAVED_25_ENABLED, false);
			properties.put(BarcodeReader.PROPERTY_PDF_417_ENABLED, false);
			properties.put("DEC_WINDOW_MODE", true); 
			properties.put("NTF_BAD_READ_ENABLED", true);  
			// Set properties
			barcodeReader.setProperties(properties);
		}
	}

	
	/**
	 * Returns the first line of SN.txt in the public Documents folder. It returns null if the file
	 * is missing or unreadable (after showing a toast) and also if the file is empty, because
	 * readLine() returns null. The broadcast is sent just before the read, so the read sees only
	 * the file already present.
	 */
	public String readSN() {
		try {
			File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/SN.txt");

			if (!file.isDirectory()) {
				Intent intent = new Intent("android.intent.action.READSN");
				sendBroadcast(intent);
			}

			FileInputStream stream = new FileInputStream(file);
			BufferedReader bReader = new BufferedReader(new InputStreamReader(stream));
			String strLine = bReader.readLine();
			bReader.close();
			return strLine;

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "read sn fail\u00ef\u00bc\ufffd", Toast.LENGTH_SHORT).show();
			return null;
		}
	}
	
	/**
	 * Save joins both fields, removes CR and LF, drops characters outside printable ASCII, then
	 * trims and lowercases. For example, "AB12\r\n" and " cd34 " give "ab12 cd34". An empty result
	 * leaves any stored code unchanged. commit() writes synchronously, before MainActivity is
	 * started.
	 */
	View.OnClickListener mSalva = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Perform action on click
			
			EditText editText = (EditText) findViewById(R.id.inserisci_licenza_1);
			String licenza_1 = editText.getText()+"";
						
			editText = (EditText) findViewById(R.id.inserisci_licenza_2);
			String licenza_2 = editText.getText()+"";
		
			
			String codLicenza = (licenza_1 + licenza_2).replaceAll("\\r", "");
			codLicenza = codLicenza.replaceAll("\\n", "");
			codLicenza = codLicenza.replaceAll("[^\\x20-\\x7E]", "");
			codLicenza = codLicenza.trim();
			codLicenza = codLicenza.toLowerCase();
			
			
			SharedPreferences settings = getSharedPreferences("Preferenze", MODE_PRIVATE);			
			SharedPreferences.Editor editor = settings.edit();
			
			if (!codLicenza.equals("")){
				editor.putString("codLicenza", codLicenza);
				editor.commit();
			}
			
					
			// FLAG_ACTIVITY_CLEAR_TOP returns to an existing MainActivity in the task and finishes
			// the screens above it, this one included.
			Intent activityReturn = new Intent(getApplicationContext(), MainActivity.class);
			activityReturn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(activityReturn);

		}
	};
	/**
	 * Goes back the same way as save but stores nothing.
	 */
	View.OnClickListener mIndietro = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Perform action on click
			
			Intent activityReturn = new Intent(getApplicationContext(), MainActivity.class);
			activityReturn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(activityReturn);

		}
	};
	/**
	 * The phone number is the button's own label; a blank label does nothing, and ACTION_DIAL only
	 * opens the dialer without placing the call.
	 */
	View.OnClickListener mChiama = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Perform action on click
			
			Button bt = (Button) findViewById(R.id.chiama);
			String num = bt.getText()+"";
			if (num.trim().compareTo("")!=0) {
				String uri = "tel:" + num.trim() ;
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
				startActivity(intent);
			}  
		}
	};
	/**
	 * The address is the button's own label, sent as a mailto: URI so that only email apps answer
	 * ACTION_SENDTO.
	 */
	View.OnClickListener mMail = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Perform action on click
			
			Button bt = (Button) findViewById(R.id.mail);
			String mail = bt.getText()+"";

			if (mail.trim().compareTo("")!=0) {
				String uri = "mailto:" + mail.trim() ;
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));				
				startActivity(intent);				
			}
		}
	};

	
			
	/**
	 * Unlike the buttons, this start has no CLEAR_TOP flag, so a new MainActivity is placed on top
	 * of this screen.
	 */
	public void lancioTV() {
			
			Intent activityChangeIntent = new Intent(InserisciLicenza.this, MainActivity.class);
			
			InserisciLicenza.this.startActivity(activityChangeIntent);	
			
		}
	
	@Override
	public void onResume() {
		super.onResume();

		if (barcodeReader != null) {
			// claim scanner
			try {
				// claim() must be repeated on each resume because onPause releases the reader; if
				// it fails, scans do not arrive until the next resume.
				barcodeReader.claim();
			} catch (ScannerUnavailableException e) {
				e.printStackTrace();
				Toast.makeText(this, "Scanner unavailable", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	// Implement onBarcodeEvent() to retrieve the bar code event data
	@Override
	public void onBarcodeEvent(final BarcodeReadEvent event) {
		// Update EditText control on the UI thread
		runOnUiThread(new Runnable() {
			// Runs on the UI thread because barcode events are delivered from the reader's thread
			// and views may only be touched on the UI thread.
			@Override
			public void run() {

				EditText editText1 = (EditText) findViewById(R.id.inserisci_licenza_1);
				EditText editText2 = (EditText) findViewById(R.id.inserisci_licenza_2);
				
				// Uses the same cleaning as save, so a scanned code is stored the same way as a
				// typed one.
				String codLicenza = event.getBarcodeData();
				codLicenza = codLicenza.replaceAll("\\r", "");
				codLicenza = codLicenza.replaceAll("\\n", "");
				codLicenza = codLicenza.replaceAll("[^\\x20-\\x7E]", "");
				codLicenza = codLicenza.trim();
				codLicenza = codLicenza.toLowerCase();	
				
				// If neither field has focus, the scan is discarded. A scan into the first field
				// moves focus to the second, and a scan into the second presses save.
				if (editText1.isFocused()) {
					editText1.setText(codLicenza);
					editText2.requestFocus();
				}
				else if (editText2.isFocused()) {
					editText2.setText(codLicenza);
					Button bt = (Button) findViewById(R.id.salva);
					bt.performClick();
				}
				
			}
		});

	}
	
	
	/**
	 * Failed reads and trigger changes are deliberately ignored.
	 */
	@Override
	public void onFailureEvent(BarcodeFailureEvent event) {
	}
	@Override
	public void onTriggerEvent(TriggerStateChangeEvent event) {
	}
	
	// When using the BarcodeReader, we need to release it when the app is paused
	@Override
	public void onPause() {
		super.onPause();
		if (barcodeReader != null) {
			// Releasing lets other activities claim the reader while this one is in the
			// background.
			barcodeReader.release();
		}
	}

	// When using the BarcodeReader, we need to unregister the listeners when the
	// activity is destroyed
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The listeners stay registered while the activity is paused and are removed only here, so
		// the shared reader keeps no reference to a destroyed activity.
		if (barcodeReader != null) {
			// unregister barcode event listener
			barcodeReader.removeBarcodeListener(InserisciLicenza.this);            
			// unregister trigger state change listener
			barcodeReader.removeTriggerListener(InserisciLicenza.this);
		}
	}		
	
}
