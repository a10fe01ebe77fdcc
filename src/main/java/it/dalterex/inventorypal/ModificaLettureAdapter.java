/*
 * Fills each list row with one reading from the cursor: its id, four field values and its
 * timestamp. newView only inflates the row layout and bindView fills it, so recycled rows are
 * reused and only rebound.
 */
package it.dalterex.inventorypal;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

public class ModificaLettureAdapter extends CursorAdapter {

    public ModificaLettureAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated against the parent for its layout parameters but not attached, since the
        // ListView adds the row itself.
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_modifica_letture_list, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        TextView TextViewId = view.findViewById(R.id.TextViewId);
        TextView TextViewCampo1 = view.findViewById(R.id.TextViewCampo1);
        TextView TextViewCampo2 = view.findViewById(R.id.TextViewCampo2);
        TextView TextViewCampo3 = view.findViewById(R.id.TextViewCampo3);
        TextView TextViewCampo4 = view.findViewById(R.id.TextViewCampo4);
        TextView TextViewTimestamp = view.findViewById(R.id.TextViewTimeStamp);

        // Columns are looked up by name, so the cursor must carry _id, campo1 to campo4 and
        // timestamp; CursorAdapter itself also needs _id.
        TextViewId.setText(cursor.getString(cursor.getColumnIndex("_id")));
        TextViewCampo1.setText(cursor.getString(cursor.getColumnIndex("campo1")));
        TextViewCampo2.setText(cursor.getString(cursor.getColumnIndex("campo2")));
        TextViewCampo3.setText(cursor.getString(cursor.getColumnIndex("campo3")));
        TextViewCampo4.setText(cursor.getString(cursor.getColumnIndex("campo4")));
        TextViewTimestamp.setText(cursor.getString(cursor.getColumnIndex("timestamp")));

    }

}
