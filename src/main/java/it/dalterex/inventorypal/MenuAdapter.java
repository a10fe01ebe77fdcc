/*
 * Binds each row of the menu cursor built by ListaApp to a grid cell showing the app name and an
 * icon loaded from a file path. Columns are read by position, the second as the name and the third
 * as the icon path, so the query's column order matters. As with any CursorAdapter, the cursor
 * also needs an _id column.
 */
package it.dalterex.inventorypal;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class MenuAdapter extends CursorAdapter {



    public MenuAdapter(Context context, Cursor cursor){
        super(context, cursor);
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent){
        // attachToRoot is false because the GridView adds the view itself.
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.row,parent,false);

    }


    @Override
    public void bindView(View view, Context context, Cursor cursor){
        TextView tvnome=view.findViewById(R.id.nomeapp);
        String nome=cursor.getString(cursor.getColumnIndex(cursor.getColumnName(1)));
        tvnome.setText(nome);

        String iconPath = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(2)));

        File iconFile = new File(iconPath);
        Log.d("MenuAdapter", "Icon path: "+iconPath);

        // A missing icon file falls back to the bundled settings drawable, so a recycled cell
        // never keeps an earlier row's icon.
        if (iconFile.exists()){
            Bitmap bmp=BitmapFactory.decodeFile(iconFile.getAbsolutePath());
            ImageView iv=view.findViewById(R.id.icon);
            iv.setImageBitmap(bmp);
        }
        else {
            Log.e("MenuAdapter","File not found: " + iconFile.getAbsolutePath());
            //set default image
            ImageView iv=view.findViewById(R.id.icon);
            iv.setImageResource(R.drawable.settings); //default icon
        }

    }



//fine
}
