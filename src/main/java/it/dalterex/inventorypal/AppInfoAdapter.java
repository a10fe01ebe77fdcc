/*
 * Adapts a list of ApplicationInfo objects for a ListView, holding the list and PackageManager it
 * was given. Each row shows the app's icon and label, both loaded through that PackageManager, and
 * its package name. Item ids are the positions themselves. A recycled row view is reused, and all
 * three of its fields are set again.
 */
package it.dalterex.inventorypal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class AppInfoAdapter extends BaseAdapter {

    private Context mContext ;
    /**
     * This is a raw List. getView casts each element to ApplicationInfo, so any element of another
     * type throws ClassCastException when its row is drawn.
     */
    private List mListAppInfo ;
    private PackageManager mPackManager ;

    public AppInfoAdapter (Context  context, List listAppInfo,
                           PackageManager packageManager) {
        mContext = context ;
        mListAppInfo = listAppInfo ;
        mPackManager = packageManager ;
    }

    @Override
    public int getCount() {
        return mListAppInfo.size() ;
    }

    @Override
    public Object getItem(int position) {
        return mListAppInfo.get(position) ;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so the same app gets a new id if the list order changes.
        return position ;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ApplicationInfo applicationInfo = (ApplicationInfo) getItem(position);
        View rowview = convertView ;
        // A row is inflated only when there is no recycled view. A recycled row has its icon and
        // both texts overwritten below, so no stale content remains.
        if (rowview == null) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflating with a null root ignores the layout params of the row's root element.
            rowview = layoutInflater.inflate(R.layout.layout_appinfoaggiungiapp, null) ;
        }
        ImageView imageViewIcon = rowview.findViewById(R.id.ivIcon);
        TextView textViewName = rowview.findViewById(R.id.tvName);
        TextView textViewPack = rowview.findViewById(R.id.tvPack);

        // The icon and label are loaded from the PackageManager on every bind, with no caching.
        Drawable appIcon = applicationInfo.loadIcon(mPackManager);
        imageViewIcon.setImageDrawable(appIcon);

        textViewName.setText(applicationInfo.loadLabel(mPackManager));

        textViewPack.setText(applicationInfo.packageName);
        return rowview ;
    }
}
