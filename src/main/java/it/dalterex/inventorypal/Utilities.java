/*
 * Two static helpers: one lists the installed applications with their metadata, the other starts
 * an installed app's launcher activity.
 */
package it.dalterex.inventorypal;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.util.List;

public class Utilities
{

    /**
     * The raw List holds ApplicationInfo entries.
     */
    public static List getInstalledApplication(Context context){
    PackageManager packages = context.getPackageManager();

    return packages.getInstalledApplications(PackageManager.GET_META_DATA);
}

    public static boolean launchApp(Context context, PackageManager pm, String packagename)
    {
        Intent intent;
        // Null when the package has no launcher activity or is not installed; that case returns
        // false without a toast.
        intent = pm.getLaunchIntentForPackage(packagename);
        if(intent != null)
        {
            try
            {
                context.startActivity(intent);
                return true;
            }
            catch(ActivityNotFoundException e)
            {
                Toast.makeText(context, "Application Not Found", Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return false;
    }


}
