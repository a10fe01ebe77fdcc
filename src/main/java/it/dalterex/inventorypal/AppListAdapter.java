/*
 * Binds rows of the app table into layout_appinfo views and attaches two click handlers on every
 * bind. The checkbox handler reads the row again from the database by package name and writes the
 * opposite abilitato value with SQL. That write does not touch this adapter's cursor, so the row
 * shows the stored value again only after a new cursor is bound, as AppSettingsActivity.ListaApp
 * does on resume. Tapping the row area opens DetApp in "modifica" mode.
 */
package it.dalterex.inventorypal;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/**
 * Binds rows of the app table. Columns are read by position: 1 is the shown name, 2 the icon file
 * path, 3 the package name and 4 the enabled flag, stored as text.
 */
public class AppListAdapter extends CursorAdapter {
	/**
	 * All rows share this field. Every bindView replaces it, and the click handlers read the field
	 * when clicked, so a tap uses the DbAdapter built by the most recent bind.
	 */
	private DbAdapter dbHelper;
	public AppListAdapter(Context context, Cursor cursor) {
		super(context, cursor);
	}
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The row is inflated against the parent so its layout params apply. attachToRoot is false
		// because the AdapterView adds the row itself.
		return LayoutInflater.from(parent.getContext()).inflate(
				R.layout.layout_appinfo, parent, false);
	}
	@Override
	public void bindView(final View view, final Context context, Cursor cursor) {

		TextView tvName = view.findViewById(R.id.tvName);
		// Going from the position to the name and back to an index amounts to reading column 1.
		tvName.setText(cursor.getString(cursor.getColumnIndex(cursor
				.getColumnName(1))));
		TextView tvPack = view.findViewById(R.id.tvPack);
		tvPack.setText(cursor.getString(cursor.getColumnIndex(cursor
				.getColumnName(3))));

		// The icon is opened at its stored path, as MenuAdapter does. If the file is
		// missing, the row shows no icon.
		File imgFile = new  File(cursor.getString(cursor.getColumnIndex(cursor.getColumnName(2))));

		if(imgFile.exists()){

			// decodeFile returns null when the file cannot be decoded, which leaves the image
			// empty.
			Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

			ImageView myImage = view.findViewById(R.id.ivIcon);

			myImage.setImageBitmap(myBitmap);

		} else {
			((ImageView) view.findViewById(R.id.ivIcon)).setImageDrawable(null);
		}


		// abilitato
		final CheckBox cb_enable = view.findViewById(R.id.cb_enable);
		
		// Only the exact text "true" checks the box. "TRUE", "1" or any other text leaves it
		// unchecked.
		if (cursor.getString(cursor.getColumnIndex(cursor.getColumnName(4)))
				.compareTo("true") == 0)
			cb_enable.setChecked(true);
		else
			cb_enable.setChecked(false);

        // This is final so both click listeners can capture it. It is the same column 3 shown in
        // tvPack.
        final String packagename =
                cursor.getString(cursor.getColumnIndex(cursor.getColumnName(3)));
		
		// The database is opened only for a tap on the checkbox, and closed after it.
		dbHelper = new DbAdapter(context);

		cb_enable.setOnClickListener(new View.OnClickListener() {


            @Override
			public void onClick(View v) {
				try
				{
					dbHelper.open();
					// The current value comes from the database, not from the checkbox. Only the
					// exact text "false" becomes 'true'; "true" or any other text becomes 'false'.
					Cursor appfiltrata = dbHelper.selectapp(packagename);
					// Exceptions from here to the update, such as the one thrown when no row
					// matches, go to the empty catch, and the tap then changes nothing.
					appfiltrata.moveToFirst();
					
					if (appfiltrata
							.getString(appfiltrata.getColumnIndex(appfiltrata
									.getColumnName(4))).compareTo("false") == 0) {
						dbHelper.GenericSql("UPDATE applicazioni SET abilitato = 'true' WHERE packagename='"+packagename+"'");
					} else {
						dbHelper.GenericSql("UPDATE applicazioni SET abilitato = 'false' WHERE packagename='"+packagename+"'");
					}			
					appfiltrata.close();
				}
				
				catch (Exception e)
				{
				}	
				finally
				{
					// The connection is closed whether or not the update ran.
					dbHelper.close();
				}
			}
			
		});

		final LinearLayout linearLayoutRiga = view.findViewById(R.id.LinearLayoutRiga);
		linearLayoutRiga.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try
				{
					// FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity;
					// AppSettingsActivity builds this adapter with the application context.
					Intent intent_opendettaglio = new Intent(context, DetApp.class);
                    intent_opendettaglio.putExtra("packagename", packagename);
					intent_opendettaglio.putExtra("funzione",  "modifica");
                    intent_opendettaglio.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent_opendettaglio);
				}
				
				catch (Exception e)
				{
				}	
			}
			
		});
		


	}
}
