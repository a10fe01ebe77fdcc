/*
 * Activity for adding or editing one entry of the applicazioni table, chosen by the "funzione" and
 * "packagename" intent extras. In edit mode ("modifica") it loads the row, shows the delete
 * section, and its OK handler rewrites name, icon and command line. Otherwise its OK handler saves
 * the installed app's icon as a PNG, inserts a new enabled row and returns to MainActivity. A
 * DbAdapter opened in onCreate is shared by all handlers and closed in onDestroy. Without extras,
 * the OK button gets no listener.
 */
package it.dalterex.inventorypal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

public class DetApp extends Activity {
	/**
	 * funzione selects edit or add mode; appname holds the "name" extra and is used only as the
	 * default title in add mode.
	 */
	String funzione = "", appname;
	String packagename = "";
	 private DbAdapter dbHelper;
	 EditText EditTextApplicationTitle,EditTextApplicationIcon,EditTextCommandLineParameters;
	 LinearLayout linearLayoutDelete;
	
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_det_app);
		final Button buttonIndietro = findViewById(R.id.indietro);
		buttonIndietro.setOnClickListener(mBackListener);
		Button buttonCancella = findViewById(R.id.cancellaApp);
		buttonCancella.setOnClickListener(mDeleteListener);
		dbHelper = new DbAdapter(this);
	 	dbHelper.open();
	 	Bundle extras = getIntent().getExtras();
	 	EditTextApplicationTitle = this.findViewById(R.id.EditTextApplicationTitle);
	 	EditTextApplicationIcon = this.findViewById(R.id.EditTextApplicationIcon);
	 	EditTextCommandLineParameters = this.findViewById(R.id.EditTextCommandLineParameters);	
	 	linearLayoutDelete=this.findViewById(R.id.linearLayoutDelete);
	 	// Hidden by default; only the edit branch shows the delete section.
	 	linearLayoutDelete.setVisibility(View.GONE); 
	 	if (extras != null) {
	 	    funzione=extras.getString("funzione");
	 	    packagename=extras.getString("packagename");
	 	    // For these four fixed package names, the command-line field cannot be edited.
	 	    if (packagename.compareTo("shelf.inventory")==0){
	 	    	EditTextCommandLineParameters.setEnabled(false);
	 	    }else if (packagename.compareTo("asset.tracking")==0){
	 	    	EditTextCommandLineParameters.setEnabled(false);
	 	    }else if(packagename.compareTo("shelf.replenishment")==0){
	 	    	EditTextCommandLineParameters.setEnabled(false);
	 	    }else if(packagename.compareTo("order.entry")==0){
	 	    	EditTextCommandLineParameters.setEnabled(false);
	 	    }
	 	    TextView TextViewPackagename =this.findViewById(R.id.TextViewPackagename);
	 	    TextViewPackagename.setText(packagename); 
	 	    // compareTo returning 0 means the strings are equal, so this branch runs only for
	 	    // exactly "modifica".
	 	    if (funzione.compareTo("modifica")==0){
	 	    	linearLayoutDelete.setVisibility(View.VISIBLE); 
	    		//è un modifica dell'applicazione in setup
	    		Cursor cursore=dbHelper.selectapp(packagename);
	    	    // If no row matches, the fields stay empty and OK gets no listener.
	    	    if (cursore.moveToFirst()) {
	    			String nome=cursore.getString(cursore.getColumnIndex(DbAdapter.NOME));
	    			 String icona=cursore.getString(cursore.getColumnIndex(DbAdapter.ICONA));
		    		 String commandline=cursore.getString(cursore.getColumnIndex(DbAdapter.COMMANDLINE));
		    		
		    		 EditTextApplicationTitle.setText(nome);
			    	 EditTextApplicationIcon.setText(icona);
			    	 EditTextCommandLineParameters.setText(commandline); 
		    		 Button buttonOk = findViewById(R.id.ok);
		    		 buttonOk.setOnClickListener(mModificaListener);
	    		}
	    		cursore.close();
	    		// Returning here stops the add-mode listener and default values below from
	    		// replacing the edit setup.
	    		return;
	 	    }

	 	    Button buttonOk = findViewById(R.id.ok);
		    buttonOk.setOnClickListener(mNuovoListener);
		    appname=extras.getString("name");
	 	    EditTextApplicationTitle.setText(appname);
	 		// The default icon path is the absolute path that the OK handler writes to.
	 		EditTextApplicationIcon.setText(new File(getFilesDir(), "InventoryPal/icons/"+packagename+".png").getAbsolutePath());
	 	}
		
	}
	
	/**
	 * Writes the icon file first, then inserts the row; a failed icon step is only printed and the
	 * insert still runs.
	 */
	View.OnClickListener mNuovoListener = new View.OnClickListener() {
		  public void onClick(View v) {	
        	    
            //immagine
			
			  try {
				   PackageManager packageManager =  getPackageManager();
		           Drawable applicationIcon = packageManager.getApplicationIcon(packagename);

		           Bitmap bitmap;

		           // Verifica se l'icona è un BitmapDrawable
		           if (applicationIcon instanceof BitmapDrawable) {
		               bitmap = ((BitmapDrawable) applicationIcon).getBitmap();
		           } else {
		               // se è una icona vettoriale, la disegna su una bitmap
		               bitmap = Bitmap.createBitmap(applicationIcon.getIntrinsicWidth(),
		                       applicationIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		               Canvas canvas = new Canvas(bitmap);
		               applicationIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		               applicationIcon.draw(canvas);
		           }

		           // da bitmap a file nella cartella delle icone
		           FileOutputStream outputStream = null;
				    try {
				        // FileOutputStream does not create folders: MainActivity makes
				        // files/InventoryPal/icons, where the menu icons live.
				        outputStream = new FileOutputStream(new File(getFilesDir(), "InventoryPal/icons/"+packagename+".png"));
				        // Android ignores the quality value of 100 for PNG, which is lossless.
				        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
				        outputStream.close();
				    } catch (Exception e) {
				        e.printStackTrace();
				    }
			   } catch (PackageManager.NameNotFoundException e) {
			       // App not found
			       e.printStackTrace();
			   }
			     
		    //salva i dati nel database
            String nome =EditTextApplicationTitle.getText().toString();
            String icona =EditTextApplicationIcon.getText().toString();
            String commandline =EditTextCommandLineParameters.getText().toString();
            // A new app starts enabled ("true"), with an empty font size, a comma delimiter, and
            // both app-id and timestamp inclusion set to "false".
            dbHelper.appendapp(nome,icona , packagename, "true",commandline , "", ",", "false", "false");
            
            Intent intent =new Intent(getApplicationContext(), MainActivity.class);
            // CLEAR_TOP finishes the activities stacked above an existing MainActivity, including
            // this one, instead of adding a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
             startActivity(intent);
			}
	}; 
	
	View.OnClickListener mModificaListener = new View.OnClickListener() {
		  public void onClick(View v) {	
			  // Single quotes are doubled because these values are pasted into SQL string literals
			  // below; without this, a title such as O'Brien would break the statement.
			  String nome =EditTextApplicationTitle.getText().toString().replace("'", "''");
	          String icona =EditTextApplicationIcon.getText().toString().replace("'", "''");
	          String commandline =EditTextCommandLineParameters.getText().toString().replace("'", "''");
	          String pkg = packagename.replace("'", "''");
	          // Three separate UPDATEs, each applied to every row with this package name.
	          dbHelper.GenericSql("UPDATE applicazioni SET nome = '" + nome + "' WHERE packagename='"+pkg+"'");
	          dbHelper.GenericSql("UPDATE applicazioni SET icona = '" + icona + "' WHERE packagename='"+pkg+"'");
	          dbHelper.GenericSql("UPDATE applicazioni SET commandline = '" + commandline + "' WHERE packagename='"+pkg+"'");
	          DetApp.this.finish();
		  }
		};
		View.OnClickListener mBackListener = new View.OnClickListener() {
			  public void onClick(View v) {	
				 DetApp.this.finish();
			  }
			};	
			View.OnClickListener mDeleteListener = new View.OnClickListener() {
				  public void onClick(View v) {	
					  EliminaApp();
				  }
				};	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the adapter that onCreate opened.
		dbHelper.close();
	}

	/**
	 * Shows a confirmation dialog that back or an outside tap cannot dismiss; only "Yes" deletes.
	 */
	void EliminaApp(){
		String messaggio=getString(R.string.confermaeliminazioneapp);
        String titolo=getString(R.string.Conferma);
        AlertDialog.Builder adb = new AlertDialog.Builder(DetApp.this );
        		adb.setMessage(messaggio);
	            adb.setTitle(titolo);
	            adb.setCancelable(false);
	            adb.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which)
					{
	            	// Removes every applicazioni row with this package name; no other table or
	            	// file is touched here.
	            	dbHelper.GenericSql("DELETE  FROM applicazioni  WHERE packagename='"+packagename.replace("'", "''")+"'");
	            	DetApp.this.finish();
	            	dialog.cancel();
					}
	            });
	            // The negative button uses the literal "NO", not a string resource like the other
	            // labels.
	            adb.setNegativeButton("NO", new DialogInterface.OnClickListener() {
  		          public void onClick(DialogInterface dialog, int which)
  					{
  		        			dialog.cancel();
  					}
  		        });
	           adb.create().show();
	}
	
}
