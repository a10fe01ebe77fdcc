/*
 * Shows a list of applications, each row drawn by AppInfoAdapter with icon, label and package
 * name. Tapping a row starts DetApp with the package name, the label and "funzione" set to
 * "aggiungi". If DetApp cannot be started, a long toast reports the failure. Before the list is
 * built, every package returned by the PackageManager is logged at debug level with its source
 * directory and launch intent.
 */
package it.dalterex.inventorypal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import java.util.List;

public class AggiungiApp extends Activity {
    private ListView mListAppInfo;
    private SimpleCursorAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aggiungi_app);


        // Mostra tutte le applicazioni installate

        final PackageManager pm = getPackageManager();
        //get a list of installed apps.
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        // Each package adds three debug lines under the tag "ContentValues".
        // getLaunchIntentForPackage returns null for a package with no launcher entry, so the
        // third line then logs "null".
        for (ApplicationInfo packageInfo : packages) {
            Log.d("ContentValues", "Installed package :" + packageInfo.packageName);
            Log.d("ContentValues", "Source dir : " + packageInfo.sourceDir);
            Log.d("ContentValues", "Launch Activity :" + pm.getLaunchIntentForPackage(packageInfo.packageName));
        }
        mListAppInfo = findViewById(R.id.lvApps);
        List<ApplicationInfo> apps = Utilities.getInstalledApplication(AggiungiApp.this);
        // This local variable is what the list uses. The field of the same name is never assigned
        // in this class.
        AppInfoAdapter adapter = new   AppInfoAdapter(AggiungiApp.this, apps, getPackageManager());
        mListAppInfo.setAdapter(adapter);
        mListAppInfo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                                                    // The AdapterView hands back the AppInfoAdapter set
                                                    // above, so getItem yields the ApplicationInfo at
                                                    // that position; the cast depends on that.
                                                    ApplicationInfo app = (ApplicationInfo) adapter.getAdapter().getItem(position);
                                                    Intent intent = new Intent(AggiungiApp.this,
                                                            DetApp.class);
                                                    intent.putExtra("packagename", app.packageName);
                                                    // The label is loaded with pm, the same
                                                    // PackageManager used for the logging, which the
                                                    // listener can capture because it is final.
                                                    intent.putExtra("name", app.loadLabel(pm));
                                                    intent.putExtra("funzione", "aggiungi");
                                                    // Only ActivityNotFoundException is caught here; it
                                                    // is turned into the toast below.
                                                    try {
                                                        startActivity(intent);
                                                    } catch (ActivityNotFoundException e) {
                                                        MessaggioErroreApp();
                                                    }
                                                }
                                            }

        );

    }

    /**
     * Shows a long toast; it is called from the row click handler when DetApp cannot be started.
     */
    void MessaggioErroreApp()
    {
        Toast.makeText(AggiungiApp.this, "Impossibile aggiungere l'applicazione.", Toast.LENGTH_LONG).show();
    }

    View.OnClickListener mOkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
}
