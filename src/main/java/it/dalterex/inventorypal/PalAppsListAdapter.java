package it.dalterex.inventorypal;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

/**
 * Columns are read by position. Column 1 is the shown name, and column 2 is the icon's path.
 */
public class PalAppsListAdapter extends CursorAdapter {
    public PalAppsListAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    // The newView method is used to inflate a new view and return it,
    // you don't bind any data to the view at this point.
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_pal_apps_list, parent, false);
    }
 
    // The bindView method is used to bind all data to a given view
    // such as setting the text on a TextView.
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Find fields to populate in inflated template
        TextView tvname = view.findViewById(R.id.tvName);
        // Extract properties from cursor
        String name = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(1)));
        // Populate fields with extracted properties
        tvname.setText(name);

        // Column 2 is the icon's stored path, opened as MenuAdapter does.
        File iconFile = new File(cursor.getString(cursor.getColumnIndex(cursor.getColumnName(2))));

        // When the file is missing, the row shows no icon.
        if (iconFile.exists()) {
            // decodeFile returns null for an undecodable file, which clears the image.
            Bitmap immagine = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
            ImageView ivicona = view.findViewById(R.id.ivIcon);
            ivicona.setImageBitmap(immagine);
        } else {
            ((ImageView) view.findViewById(R.id.ivIcon)).setImageDrawable(null);
        }
        
    }
}
