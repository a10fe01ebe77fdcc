/*
 * Edits the export settings of one app and the settings of each of its fields, all stored through
 * DbAdapter and keyed by the package name passed in the intent extras. onCreate loads the app row
 * (delimiter and include flags) and the first field row into the form, and lists field names from
 * a cursor that stays open for the list. Tapping a field first saves the form into the currently
 * selected field, then loads the tapped one. Save writes the app settings and the current field,
 * then closes the screen; camposelezionato and outputcamposelezionato carry which row SalvaCampo
 * updates.
 */
package it.dalterex.inventorypal;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public class DetPalApp extends Activity {
	CheckBox  checkBoxIncludeID  ;
	CheckBox  checkBoxIncludeTime ;
	CheckBox  checkBoxEnabled ;
	CheckBox  checkBoxLoop ;
	CheckBox  checkBoxRequired;
	Spinner spinnerDelimiter, spinnerType;
	EditText EditText_prompt, EditText_default;
	 /**
	  * Key for every DbAdapter query and update on this screen; it stays empty if no extras
	  * arrive.
	  */
	 String packagename="";
	 String nomeapp="";
	 int numerocampi=0;
	 String prompt="";
	 String defaultvalue="";
	 String tipo;
	 String abilitato;
	 String loop;
	 String richiesto;
	 /**
	  * Output value of the selected field, read from the database and written back unchanged by
	  * SalvaCampo, since no widget edits it.
	  */
	 String outputcamposelezionato;
	 /**
	  * Name of the field row SalvaCampo updates; it keeps "field1" until a list item is tapped,
	  * even though the form first shows the first row of selectcampi.
	  */
	 String camposelezionato="field1";
	 private DbAdapter dbHelper;
	 private SimpleCursorAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_det_pal_app);
		
		findViewById(R.id.indietro).setOnClickListener(mBackListener);
		findViewById(R.id.salva).setOnClickListener(mSalvaListener);
		checkBoxIncludeID =findViewById(R.id.checkBoxIncludeID);
		checkBoxIncludeTime = findViewById(R.id.checkBoxIncludeTime);
		checkBoxEnabled = findViewById(R.id.checkBoxEnabled);
		checkBoxLoop = findViewById(R.id.checkBoxLoop);
		checkBoxRequired = findViewById(R.id.checkBoxRequired);
		// Keeps the soft keyboard closed when the screen opens, even though the form has text
		// boxes.
		this.getWindow().setSoftInputMode(
			      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		 Bundle extras = getIntent().getExtras(); 

		  // Every view lookup beyond the checkboxes, and the database open, happen only inside
		  // this block.
		  if(extras !=null){  
		   packagename = extras.getString("packagename");
		   nomeapp = extras.getString("nomeapp");
		   TextView textView_nomeapp = findViewById(R.id.textView_nomeapp);
		   textView_nomeapp.setText(nomeapp);
		   dbHelper = new DbAdapter(this);
		   dbHelper.open();
		   
		   // The array order fixes the spinner indices used below: 0 ",", 1 "|", 2 ";", 3 "Tab".
		   // The stored value is this label text, so a tab is saved as the word "Tab".
		   String[] delimitatore = {",","|",";","Tab"};
		   ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, delimitatore);
		   spinnerDelimiter = findViewById(R.id.spinnerDelimiter);
		   spinnerDelimiter.setAdapter(adapter);
		  	Cursor cursorapp = dbHelper.selectapp(packagename);
			 cursorapp.moveToFirst();
			String delimiter = cursorapp.getString(cursorapp.getColumnIndex("delimitatore"));
			 String includeid = cursorapp.getString(cursorapp.getColumnIndex("includeappid"));
			 String includetime = cursorapp.getString(cursorapp.getColumnIndex("includetimestamp"));
			 // The values are already copied into locals, so the app cursor can close here, unlike
			 // the field cursor.
			 cursorapp.close();
			 
			 // An empty delimiter maps to the comma at index 0. A value matching none of the four
			 // makes no setSelection call, so the spinner keeps its current position.
			 if(delimiter.compareTo(",") ==0 || delimiter.compareTo("")==0) {
				 spinnerDelimiter.setSelection(0);
			 } else {if(delimiter.compareTo("|")==0) {
				 spinnerDelimiter.setSelection(1);
			 } else { 
				 if(delimiter.compareTo(";")==0) { 
					 spinnerDelimiter.setSelection(2);
				 } else {
					 if(delimiter.compareTo("Tab")==0) {
						 spinnerDelimiter.setSelection(3);
					 }
				 }
			 }
			 }
			 // Flags are stored as the strings "true" and "false"; any other stored text unchecks
			 // the box.
			 if(includeid.compareTo("true") ==0) {
				 checkBoxIncludeID.setChecked(true);
			 } else {
				 checkBoxIncludeID.setChecked(false);
			 }
			 if(includetime.compareTo("true")==0) {
				 checkBoxIncludeTime.setChecked(true);
			 } else {
				 checkBoxIncludeTime.setChecked(false);
			 }
			 EditText_prompt = findViewById(R.id.EditText_prompt);
			 EditText_default = findViewById(R.id.EditText_default);
			 // Positions 0 to 3 follow the if chain below, which compares against the literals
			 // "Text", "Date", "Number" and "Yes/No". SalvaCampo stores the selected label from
			 // this array.
			 String[] type = {getString(R.string.Text),getString(R.string.Date),getString(R.string.Number),getString(R.string.YesNo)};
			  ArrayAdapter<String> adapterType = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, type);
			   spinnerType = findViewById(R.id.spinnerType);
			   spinnerType.setAdapter(adapterType);
			   // Declared final because the item-click listener captures it. It is not closed here
			   // because the list adapter reads its rows.
			   final Cursor cursorfield = dbHelper.selectcampi(packagename);
			   // The first field row fills the form on open.
			   cursorfield.moveToFirst();
			   prompt = cursorfield.getString(cursorfield.getColumnIndex("titoloutente"));
			   defaultvalue = cursorfield.getString(cursorfield.getColumnIndex("predefinito"));
			   tipo = cursorfield.getString(cursorfield.getColumnIndex("tipo"));
			   outputcamposelezionato = cursorfield.getString(cursorfield.getColumnIndex("output"));
			   EditText_prompt.setText(prompt);
			   EditText_default.setText(defaultvalue);
			   if(tipo.compareTo("") ==0 || tipo.compareTo("Text")==0) {
				   spinnerType.setSelection(0);
			   } else { 
				   if(tipo.compareTo("Date")==0) {
					   spinnerType.setSelection(1);
				   } else {
					   if(tipo.compareTo("Number")==0) 
						   spinnerType.setSelection(2);
					   else {
						   if(tipo.compareTo("Yes/No")==0) {
							   spinnerType.setSelection(3);
						   } 
					   }
				   }
			   }
			   abilitato = cursorfield.getString(cursorfield.getColumnIndex("abilitato"));
			   loop = cursorfield.getString(cursorfield.getColumnIndex("loop"));
			   richiesto = cursorfield.getString(cursorfield.getColumnIndex("richiesto"));
			   if(abilitato.compareTo("true")==0) {
				   checkBoxEnabled.setChecked(true);
			   } else {
				   checkBoxEnabled.setChecked(false);
			   }
			   if(loop.compareTo("true")==0) {
				   checkBoxLoop.setChecked(true);
			   } else {
				   checkBoxLoop.setChecked(false);
			   }
			   if(richiesto.compareTo("true")==0) {
				   checkBoxRequired.setChecked(true);
				   
			   } else {
				  checkBoxRequired.setChecked(false); 
			   }
			   // SimpleCursorAdapter needs the cursor to include an _id column. Only "nome" is
			   // shown, one row per field.
			   this.adapter = new SimpleCursorAdapter(this, R.layout.simplelist, cursorfield, new String[] {"nome"}, new int[] {R.id.nome});
			   
			   ListView list = findViewById(R.id.fieldlist);
			   list.setAdapter(this.adapter);
			   
			   list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		           @Override
		           public void onItemClick(AdapterView<?> a, View v, int i, long id) {
		             v.setSelected(true);
		             // This must run before camposelezionato changes, so that edits go to the
		             // field shown until now. For example, after editing A and tapping B, A's row
		             // receives the form values, then B is loaded.
		             SalvaCampo();
		             // the adapter moves the shared cursor while binding rows
		             cursorfield.moveToPosition(i);
		             camposelezionato = cursorfield.getString(cursorfield.getColumnIndex("nome"));
		             // The full record is read from a fresh single-row query, and only the name
		             // comes from the list cursor.
		             Cursor cursorcampo = dbHelper.selectcampo(packagename,camposelezionato);
		             cursorcampo.moveToFirst();
		             outputcamposelezionato = cursorcampo.getString(cursorcampo.getColumnIndex("output"));
		             prompt = cursorcampo.getString(cursorcampo.getColumnIndex("titoloutente"));
		             defaultvalue = cursorcampo.getString(cursorcampo.getColumnIndex("predefinito"));
		             tipo = cursorcampo.getString(cursorcampo.getColumnIndex("tipo"));
		             abilitato = cursorcampo.getString(cursorcampo.getColumnIndex("abilitato"));
				     loop = cursorcampo.getString(cursorcampo.getColumnIndex("loop"));
				     richiesto = cursorcampo.getString(cursorcampo.getColumnIndex("richiesto"));
				     // Closed once its values are copied into the activity fields.
				     cursorcampo.close();
		             EditText_prompt.setText(prompt);
					 EditText_default.setText(defaultvalue);
					 // Same type-to-position mapping as in onCreate, repeated for the tapped
					 // field.
					 if(tipo.compareTo("") ==0 || tipo.compareTo("Text")==0) {
						   spinnerType.setSelection(0);
					   } else { 
						   if(tipo.compareTo("Date")==0) {
							   spinnerType.setSelection(1);
						   } else {
							   if(tipo.compareTo("Number")==0) 
								   spinnerType.setSelection(2);
							   else {
								   if(tipo.compareTo("Yes/No")==0) {
									   spinnerType.setSelection(3);
								   } 
							   }
						   }
					   }
					   if(abilitato.compareTo("true")==0) {
						   checkBoxEnabled.setChecked(true);
					   } else {
						   checkBoxEnabled.setChecked(false);
					   }
					   if(loop.compareTo("true")==0) {
						   checkBoxLoop.setChecked(true);
					   } else {
						   checkBoxLoop.setChecked(false);
					   }
					   if(richiesto.compareTo("true")==0) {
						   checkBoxRequired.setChecked(true);
						   
					   } else {
						  checkBoxRequired.setChecked(false); 
					   }
	             
	           }});
		  }
		  }
	
	// doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSql(String value) {
		// A null value passes through unchanged, and other text only has its quotes doubled.
		return value == null ? null : value.replace("'", "''");
	}
	
	void SalvaCampo() {
		// This local shadows the prompt field, so the field keeps the last loaded value. Only tipo
		// is written back to its field here.
		String prompt = EditText_prompt.getText().toString();
		  // Stores the displayed label, so the value written matches the onCreate literals only
		  // when the label text equals them.
		  tipo = spinnerType.getSelectedItem().toString();
		  String abilitato;
		  if(checkBoxEnabled.isChecked()) {
			  abilitato = "true";
		  } else {
			  abilitato ="false";
		  }
		  String loop;
		  if(checkBoxLoop.isChecked()) {
			  // The UPDATE below clears loop on the app's other fields before this row is written.
			  // With fields A, B and C and B checked, A and C become "false", then updatecampo
			  // sets B to "true".
			  loop = "true";
			  // only one field per app may loop
			  dbHelper.GenericSql("UPDATE campi SET loop='false' WHERE packagename='" + escapeSql(packagename) +"' AND NOT nome='" + escapeSql(camposelezionato) +"'");
		  } else {
			  loop ="false";
		  }
		  String richiesto;
		  if(checkBoxRequired.isChecked()) {
			  richiesto = "true";
		  } else {
			  richiesto = "false";
		  }
		  String defaultvalue = EditText_default.getText().toString();
		  // This runs after the loop-clearing statement, so the selected row's own "true" is the
		  // last value written.
		  dbHelper.updatecampo(packagename, camposelezionato, prompt, tipo, defaultvalue, loop, outputcamposelezionato, richiesto, abilitato);
		 
		
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// dbHelper stays null when the screen was opened without extras.
		if (dbHelper != null) dbHelper.close();
	}

	View.OnClickListener mBackListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Closes without calling SalvaCampo, so form edits since the last field switch are not
			// written.
			finish();
			
		}
	};
	
	View.OnClickListener mSalvaListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Stores the spinner label, such as "Tab", which onCreate matches back to index 3.
			String delimiter = spinnerDelimiter.getSelectedItem().toString();
			String includeid;
			   if(checkBoxIncludeID.isChecked()) {
				   includeid = "true";
			   } else {
				   includeid = "false";
			   }
			   String includetime;
			   if(checkBoxIncludeTime.isChecked()) {
				   includetime = "true";
			   } else {
				   includetime = "false";
			   }
			   // App settings are written first, then the open field, and finish runs last, after
			   // both writes have been issued.
			   dbHelper.updateappdelimidtime(packagename, delimiter, includeid, includetime);
			   SalvaCampo();	
			   finish();
		   }
	};
	
}
