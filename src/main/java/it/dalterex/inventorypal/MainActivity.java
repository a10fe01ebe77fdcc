/*
 * Launcher screen that, once runtime permissions are granted, prepares private folders and icon
 * files, seeds the database through DbAdapter, connects the Honeywell barcode reader and shows a
 * grid of menu entries read from the database. Tapping an entry opens settings, the InventoryPal
 * screen with that entry's package name, or another installed app. A license code kept in shared
 * preferences is checked against digests of the device serial or ANDROID_ID. The serial, device
 * name and version are written to an info file. Everything after the permission callback relies on
 * dbHelper, which is null until that callback runs, so onResume checks PermissionsGranted first.
 */
package it.dalterex.inventorypal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeReader;

import it.dalterex.inventorypal.utilities.PermissionsHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import static android.content.ContentValues.TAG;

//Principale
public class MainActivity extends Activity {
    /**
     * Static so other screens can fetch it through getBarcodeObject; it stays null until the
     * AidcManager creation callback has run.
     */
    private static BarcodeReader barcodeReader;
    /**
     * Set in the creation callback; barcodeReader is created from this manager.
     */
    private AidcManager manager;
    private SimpleCursorAdapter adapter;
    private DbAdapter dbHelper;
    TextView TextViewInfo;
    TextView TextViewMenuTitle;
    private PermissionsHelper mPermissionsHelper;

    //licenza
    public String Seriale="";
    /**
     * Holds a shortened device name used only to decide how the serial is read;
     * ScriviFileInventoryPalInfo later overwrites it with the full Build.DEVICE.
     */
    public String Device="";
    public String ANDROID_ID="";
    /**
     * Set true by verificaLicenza when any candidate digest matches; nothing here sets it back to
     * false.
     */
    public boolean LicenzaVerificata=false;
    /**
     * Number of leading license characters that RicostruisciMD5 uses: one length letter, the 32
     * hex characters of an MD5 digest, and one extra character removed at the position that letter
     * gives.
     */
    public static int iLunghezzaChiave=34;
    /**
     * Guards onResume, which can run before the permission callback, when dbHelper is still null.
     */
    boolean PermissionsGranted=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try{
            setContentView(R.layout.activity_main);

            // Kept for AggiornaMenuTitle, which sets it from the settings table.
            TextViewMenuTitle=findViewById(R.id.TextViewMenuTitle);
        }
        catch(Exception e){
            Log.e(TAG,"Error setting content view: " + e.toString());
        }

        //PERMISSIONS
        mPermissionsHelper=new PermissionsHelper(this, new PermissionsHelper.OnPermissionsResultListener(){
           @Override
           public void onPermissionsGranted(){
               Log.i(TAG,"Permissions Granted");
               PermissionsGranted=true;
               //We can set up directories only after permissions are granted
               initializeDirectories();
               // Must come before checkSerialNumber, which calls dbHelper.selectletture on the
               // adapter opened here.
               initializeDatabase();
               // Creation is asynchronous, so the barcode reader becomes available only when the
               // callback fires, possibly after the steps below.
               setupAidcManager();
               // The serial is read first, so that the info file written next records it.
               checkSerialNumber();
               displayAppVersion();

           }

            @Override
            public void onPermissionsDenied(){
                Log.i(TAG,"Permissions Denied");
                Toast.makeText(MainActivity.this,
                        "Permessi negati. L'app potrebbe non funzionare correttamente.",
                        Toast.LENGTH_LONG).show();
            }
        });

    }//Close oncreate



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Let's just pass this to the permissionshelper - it will take care of everything
        mPermissionsHelper.onRequestPermissionsResult(requestCode, grantResults);
    }






    /**
     * Creates the folder tree under the app's private files directory, then rewrites the menu icon
     * PNGs there.
     */
    private void initializeDirectories(){
        //Needs context
        createDirectory("InventoryPal/InventoryPalTmp");
        createDirectory("InventoryPal/InventoryPalBackup");
        createDirectory("InventoryPal/icons");
        saveIconsToDirectory();
    }

    private void  createDirectory(String path){
        // Paths are relative to getFilesDir; mkdirs also creates the InventoryPal parent on the
        // first call.
        File dir= new File(getFilesDir(),path);
        if (!dir.exists() && !dir.isDirectory()){
            dir.mkdirs();
        }
    }


    private void saveIconsToDirectory(){
        int[] iconResources = {
        R.drawable.shelfinventory,
                R.drawable.assettracking,
                R.drawable.shelfreplenishment,
                R.drawable.orderentry,
                R.drawable.settings
        };

        String[] iconNames = {
                "shelfinventory.png",
                "assettracking.png",
                "shelfreplenishment.png",
                "orderentry.png",
                "settings.png"
        };
        // The arrays are parallel: iconNames[i] is the file written for iconResources[i], so both
        // must keep the same order and length.
        for (int i=0; i< iconResources.length; i++){
            saveIconToDirectory(iconResources[i], iconNames[i]);
        }
    }

    /**
     * Runs on every permission grant, so each PNG is rewritten at full quality even if it already
     * exists; a failure is logged and the loop goes on to the next icon.
     */
    private void saveIconToDirectory(int resourceId,String fileName){
        try{
            Bitmap bitmap= BitmapFactory.decodeResource(getResources(), resourceId);
            File dir = new File(getFilesDir(), "InventoryPal/icons");
            if (!dir.exists()){
                dir.mkdirs();
            }
            File file=new File(dir,fileName);
            FileOutputStream fos=new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG,100,fos);
            fos.flush();
            fos.close();
            Log.d(TAG,"Icon saved: "+ file.getAbsolutePath());
        }
        catch(Exception e){
            Log.e(TAG,"Error saving icon: " +e.toString());
        }
    }

    private void initializeDatabase() {
        try {
            dbHelper=new DbAdapter(this);
            dbHelper.open();
            //Apps Table. Initialize if empty or small
            if (dbHelper.selectapp().getCount()<5) {
                initializeAppData();
            }
            //Campi Table.Initialize if empty or small
            if (dbHelper.selectcampi().getCount()<16){
                initializeFieldData();
                // Appended together with the field seed, so a settings row exists before
                // AggiornaMenuTitle reads it.
                dbHelper.appendsettings("Pal Applications","","");
            }
            AggiornaMenuTitle();
            //Fill the view with apps on the menu
            ListaApp();


        }
        catch(Exception e){
            // Any database error leaves the menu grid unfilled; the toast is the only visible
            // sign.
            Log.e(TAG, "Error initializing database: " + e.toString());
            Toast.makeText(this, "Impossibile accedere al Database" , Toast.LENGTH_SHORT).show();
        }
    }

    private void initializeAppData() {
        // Absolute paths are stored so MenuAdapter can open each icon directly with new
        // File(path); they point at the files saveIconsToDirectory writes.
        String iconPath=getFilesDir().getAbsolutePath()+ File.separator + "InventoryPal/icons";
        Log.d(TAG, "Icon path for Shelf Inventory: "+iconPath+"/shelfinventory.png");
        // The third argument is the package name that ListaApp dispatches on: the four built-in
        // names open InventoryPal, and "settings" opens AppSettingsActivity.
        dbHelper.appendapp("Shelf Inventory", iconPath+"/shelfinventory.png","shelf.inventory", "true","INV","",",","true","true");
        dbHelper.appendapp("Asset Tracking", iconPath+"/assettracking.png","asset.tracking", "true","AST","",",","true","true");
        dbHelper.appendapp("Shelf Replenishment", iconPath+"/shelfreplenishment.png","shelf.replenishment", "true","REP","",",","true","true");
        dbHelper.appendapp("Order Entry",iconPath+"/orderentry.png", "order.entry", "true","ORD","",",","true","true");
        dbHelper.appendapp("Settings",iconPath+"/settings.png","settings","true","","","","false","false");
    }





    /**
     * Each built-in package name gets exactly four fields, field1 to field4, keyed by the same
     * package names that initializeAppData stores.
     */
    private void initializeFieldData() {
        // Example for "shelf.inventory"
        dbHelper.appendcampo("shelf.inventory", "field1", "Location", "Text", "", "false", "", "true", "true");
        dbHelper.appendcampo("shelf.inventory", "field2", "Item", "Text", "", "true", "", "true", "true");
        dbHelper.appendcampo("shelf.inventory", "field3", "Quantity", "Number", "", "false", "", "true", "true");
        dbHelper.appendcampo("shelf.inventory", "field4", "Field 4", "Text", "", "false", "", "false", "false");

        // Example for "asset.tracking"
        dbHelper.appendcampo("asset.tracking", "field1", "Location", "Text", "", "false", "", "true", "true");
        dbHelper.appendcampo("asset.tracking", "field2", "Asset", "Text", "", "true", "", "true", "true");
        dbHelper.appendcampo("asset.tracking", "field3", "Field 3", "Text", "", "false", "", "false", "false");
        dbHelper.appendcampo("asset.tracking", "field4", "Field 4", "Text", "", "false", "", "false", "false");

        // Example for "shelf.replenishment"
        dbHelper.appendcampo("shelf.replenishment", "field1", "Store", "Text", "", "false", "", "true", "true");
        dbHelper.appendcampo("shelf.replenishment", "field2", "Shelf ID", "Text", "", "false", "", "true", "true");
        dbHelper.appendcampo("shelf.replenishment", "field3", "Item", "Text", "", "false", "", "true", "true");
        dbHelper.appendcampo("shelf.replenishment", "field4", "Quantity needed", "Number", "", "false", "", "true", "true");

        // Example for "order.entry"
        dbHelper.appendcampo("order.entry", "field1", "Site", "Text", "", "false", "", "true", "true");
        dbHelper.appendcampo("order.entry", "field2", "Order ID", "Text", "", "false", "", "true", "true");
        dbHelper.appendcampo("order.entry", "field3", "Item", "Text", "", "false", "", "true", "true");
        dbHelper.appendcampo("order.entry", "field4", "Quantity", "Number", "", "false", "", "true", "true");
    }

    private void setupAidcManager(){
        AidcManager.create(this, new AidcManager.CreatedCallback() {
            @Override
            public void onCreated(AidcManager manager) {
                MainActivity.this.manager = manager;
                // Published through the static field that getBarcodeObject returns.
                barcodeReader=manager.createBarcodeReader();
            }
        });
    }

    /**
     * Shows the version name, left empty if the package lookup fails, then writes the info file.
     */
    private void displayAppVersion() {
        String vers="";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            vers = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG,"Error getting app version: "+e.toString());
        }

        TextViewInfo=findViewById(R.id.TextViewInfo);
        TextViewInfo.setText("ver. "+vers);


        ScriviFileInventoryPalInfo();
    }


    /**
     * Fills Seriale, Device and ANDROID_ID; when selectletture returns more than two rows, it then
     * checks the license.
     */
    private void checkSerialNumber(){
        try {
            Device=Build.DEVICE;
            // A Build.DEVICE shorter than 6 characters makes substring throw, and the catch keeps
            // the full name, so a 5-character name is compared unshortened.
            Device=Device.substring(0,6); }
        catch(Exception ex){
            Device= Build.DEVICE;
        }

        // On a device named d7800 the serial file is not read, so Seriale keeps its current value
        // and the fallbacks below are skipped.
        if ("d7800".equals(Device)){
            //Skip reading the serial file
        }
        else{
            Seriale=readSN();
        }


        // readSN returns null on any error; Build.getSerial can throw SecurityException without
        // the needed permission, and that is only logged.
        if (Seriale==null || "unknown".equalsIgnoreCase(Seriale)){
            try{
                Seriale= Build.getSerial();
            }
            catch(Exception ignored){
                Log.e(TAG,"Error getting serial number: "+ignored.toString());
            }
            // Only a null result is replaced; a serial that still reads "unknown" is kept as it
            // is.
            if (Seriale==null){
                Seriale="vuoto";
            }

        }

        ANDROID_ID= Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The license check is gated on this row count; with two rows or fewer it never runs and
        // LicenzaVerificata stays false.
        if (dbHelper.selectletture().getCount()>2){
            verificaLicenza();
        }
    }



    //Quando si ritorna da qualsiasi altra app: aggiorna il menu e rivaluta le licenze
    @Override
    protected void onResume() {
        super.onResume();
        // If permissions are not yet granted, dbHelper was never created, so nothing here may
        // touch it.
        if (PermissionsGranted){
        // Rebuilds the grid so that apps enabled or added in settings appear; ListaApp also closes
        // the grid's previous cursor.
        ListaApp();

        // The grid cursor obtained just above came from the previous DbAdapter; the queries below
        // use the new instance.
        dbHelper.close();
        dbHelper=new DbAdapter(this);
        dbHelper.open();

        // Rechecked on every return, so after InserisciLicenza closes, the code is compared again
        // and the license screen reopens if it still fails.
        if (dbHelper.selectletture().getCount()>2){
            verificaLicenza();
        }
        AggiornaMenuTitle();
        }//permissions granted
    }


    /**
     * If the settings table is empty, a blank row is added but the title is not set until the next
     * call, for example from onResume.
     */
    public void AggiornaMenuTitle(){
        Cursor c=dbHelper.selectsettings();
        if(c.getCount()<1){
            dbHelper.appendsettings("","","");
        }
        else{
            c.moveToFirst();
            String menutitle=c.getString(c.getColumnIndex("menutitle"));
            TextViewMenuTitle.setText(menutitle);
        }
        c.close();
    }

    /**
     * The cursor stays open while the grid shows it and the click listener reads from it; it is
     * closed only when a later ListaApp call replaces the adapter.
     */
    public void ListaApp() {
        final Cursor cursorapp = dbHelper.selectappabilitate();
        GridView gridview = findViewById(R.id.gridview);
        // The grid's previous cursor is closed once the new one is shown.
        CursorAdapter previous = (CursorAdapter) gridview.getAdapter();
        gridview.setAdapter(new MenuAdapter(getApplicationContext(), cursorapp));
        if (previous != null) previous.getCursor().close();

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Grid position equals cursor row because the adapter is bound to this same
                // cursor.
                cursorapp.moveToPosition(position);
                String packagename = cursorapp.getString(cursorapp.getColumnIndex("packagename"));
                String nomeapp = cursorapp.getString(cursorapp.getColumnIndex("nome"));
                //Settings
                if (packagename.compareTo("settings")==0){
                    Settings();
                }
                //Shelf Inventory
                else if (packagename.compareTo("shelf.inventory") == 0) {
                    DetPalApp(packagename,nomeapp);
                }
                //asset tracking
                else if (packagename.compareTo("asset.tracking")==0) {
                    DetPalApp(packagename,nomeapp);
                }
                //Shelf Replenishment
                else if (packagename.compareTo("shelf.replenishment")==0) {
                    DetPalApp(packagename,nomeapp);
                }
                //Order Entry
                else if (packagename.compareTo("order.entry")==0) {
                    DetPalApp(packagename,nomeapp);
                }
                //Altre app
                else {
                    LanciaAppEsterna(packagename);
                }
            }
        });

    }





    /**
     * Unknown package names are treated as installed apps; a null launch intent (no launchable
     * activity) and a failed start both show the same toast.
     */
    public void LanciaAppEsterna(String packagename){
        Intent i=getPackageManager().getLaunchIntentForPackage(packagename);
        if (i!=null){
            try{
                startActivity(i);
            }
            catch(ActivityNotFoundException e){
                MessaggioErroreApp();
            }
        }
        else{
            MessaggioErroreApp();
        }
    }

    void MessaggioErroreApp(){
        Toast.makeText(MainActivity.this, "Impossibile lanciare l'applicazione.", Toast.LENGTH_LONG).show();
    }

    public void Settings() {
        Intent intent=new Intent(MainActivity.this, AppSettingsActivity.class);
        startActivity(intent);
    }



    /**
     * Refused while DriveSyncService reports a sync in progress; otherwise starts InventoryPal
     * with the entry's package name and display name under the keys packagename and nomeapp.
     */
    public void DetPalApp(String packagenamePalApp, String nomePalApp){
        if (DriveSyncService.isRunning){
            Toast.makeText(this, "Sincronizzazione in corso. Attendere il completamento prima di procedere.", Toast.LENGTH_SHORT).show();
        }
        else {
            Intent i = new Intent(MainActivity.this, InventoryPal.class);
            i.putExtra("packagename", packagenamePalApp);
            i.putExtra("nomeapp", nomePalApp);
            startActivity(i);
        }
    }

    /**
     * Starts InventoryPal without the packagename and nomeapp extras that DetPalApp supplies; used
     * by mShelfInventoryListener.
     */
    public void ShelfInventory(){
        Intent i=new Intent(MainActivity.this,InventoryPal.class);
        startActivity(i);
    }

    /**
     * Returns null until the AidcManager callback has created the reader.
     */
    static BarcodeReader getBarcodeObject(){
        return barcodeReader;
    }

    /**
     * Returns the first line of SN.txt in the private files directory, or null when reading fails;
     * an empty file also yields null from readLine.
     */
    public String readSN() {
        try {
            File sn=new File(getFilesDir(),"SN.txt");
            // The READSN broadcast is sent whenever SN.txt is not a directory, including when it
            // does not exist yet; the file is read straight afterwards without waiting for any
            // receiver.
            if (!sn.isDirectory()) {
                Intent iReadSN=new Intent("android.intent.action.READSN");
                sendBroadcast(iReadSN);
            }


            FileInputStream fis=new FileInputStream(sn);

            BufferedReader b=new BufferedReader(new InputStreamReader(fis));
            String barcode=b.readLine();
            b.close();
            return barcode;
        } catch (Exception e) {
            Log.e("ContentValues","Error reading SN: "+e.toString());
            return null;
        }
    }

    /**
     * Compares the digest rebuilt from the stored code with MD5 of three candidates in turn: the
     * trimmed serial, "S" plus the trimmed serial, then "ANDROID_ID" plus ANDROID_ID. The first
     * match sets LicenzaVerificata; if none match, the license entry screen opens.
     */
    public void verificaLicenza(){
        //licenza
        SharedPreferences pref = MainActivity.this.getSharedPreferences("Preferenze", MODE_PRIVATE);
        // With no saved code, the default text has 16 characters, fewer than iLunghezzaChiave, so
        // RicostruisciMD5 returns "0". That never equals a 32-character digest, so the license
        // screen opens.
        String licenza=pref.getString("codLicenza","Nessuna licenza!");


        String licenzaMD5=RicostruisciMD5(licenza);

        String digestSN=md5(Seriale.trim());

        if (digestSN.compareTo(licenzaMD5)!=0){
            String prof="S"+Seriale.trim();
            digestSN=md5(prof);

            if (digestSN.compareTo(licenzaMD5)!=0) {
                prof="ANDROID_ID"+ANDROID_ID;
                digestSN=md5(prof);


                if (digestSN.compareTo(licenzaMD5)!=0){
                    //direttamente alla schermata di licenza
                    inserisciLicenza();

                }
                else{  //codice ok
                    LicenzaVerificata=true;
                }
            }
            else{  //codice ok
                LicenzaVerificata=true;
            }
        }
        else{   //codice ok
            LicenzaVerificata=true;
        }

        return;
    }



    public void inserisciLicenza(){
        Intent i=new Intent(this, InserisciLicenza.class);
        startActivity(i);

    }




    /**
     * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
     * charset, or an empty string if MD5 is unavailable.
     */
    public String md5(String s) {
        try {
            MessageDigest digest=java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[]=digest.digest();


            StringBuffer hexString=new StringBuffer();
            for(int i=0;i< messageDigest.length;i++) {
                // Masking with 0xFF maps the signed byte to 0..255, and the loop pads one-digit
                // values: byte 0x0A gives "a", which is padded to "0a".
                String h=Integer.toHexString(0xFF&messageDigest[i]);
                while(h.length()<2)
                    h="0"+h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }



    /**
     * Turns a license code into the form md5 produces. It returns "0" when the code is shorter
     * than iLunghezzaChiave and "" when the first letter is below 'a'.
     */
    private static String RicostruisciMD5(String cod) {
        String digest2=String.valueOf(0);

        if (cod.length() >= iLunghezzaChiave) {
            //Estraggo il codice md5
            cod = cod.substring(0, iLunghezzaChiave);

            //ricavo la lunghezza nascosta nella prima lettera del codice
            String SLettera=cod.substring(0, 1);
            char CLettera=SLettera.charAt(0);
            // 'a' gives 1 and 'c' gives 3; the letter itself is then dropped, leaving 33
            // characters.
            int lung = CLettera - 96;
            cod=cod.substring(1);
            int APosition=lung;
            // Removing the single character at index lung leaves 32 characters, which are read
            // below as four 8-character blocks: A (0-7), B (8-15), C (16-23) and D (24-31).
            int BPosition=APosition+1;


            // Any uppercase letter or digit makes lung negative, so the code is rejected with an
            // empty string.
            if (APosition<0){
                return "";
            }

            //2 substring di apposition e bposition

            cod=cod.substring(0, APosition) +  cod.substring(BPosition);

            //Riordino i blocchi in base alla prima lettera
            if (CLettera>='a' && CLettera<='g'){


                // First letters a to g give the block order D C B A.
                digest2 = cod.substring(24) + cod.substring(16,24) + cod.substring(8,16) + cod.substring(0,8);

                }
            else if (CLettera>='h' && CLettera<='n') {

                // h to n give C B A D.
                digest2 = cod.substring(16,24) + cod.substring(8,16) + cod.substring(0,8) + cod.substring(24) ;

            }
            else if (CLettera>='o' && CLettera<='u') {
                // o to u give B A D C.
                digest2 = cod.substring(8,16) + cod.substring(0,8) + cod.substring(24) + cod.substring(16,24);
            }
            else if (CLettera>='v' && CLettera<='z') {
                // v to z give A D C B; a first letter past z that passed the earlier checks leaves
                // the result as "0".
                digest2 = cod.substring(0,8) + cod.substring(24) + cod.substring(16,24) + cod.substring(8,16);
            }
        }

        return digest2;
    }

    //InventoryPal_info.txt
    void ScriviFileInventoryPalInfo() {
        // Overwrites InventoryPal_info.txt with three CRLF-terminated lines: serial, device name
        // and version name; Device is reset to the full Build.DEVICE, replacing the shortened
        // value.
        try {
            File dir=new File(getFilesDir(),"InventoryPal");
            if (!dir.exists() && !dir.isDirectory()) {
                dir.mkdirs();
                // The folder is scanned only when it is created here; the file itself is scanned
                // after every write.
                AggiornaListaFilePerWindows(dir.getPath());
            }

            File ff=new File(dir, "InventoryPal_info.txt");

            OutputStream os=new FileOutputStream(ff, false);

            String vers="";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                vers = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG,"Error getting app version: "+e.toString());
            }
            Device=Build.DEVICE;

            String prof="Serial Number:"+Seriale+"\r\n";
            prof+="Device:"+Device+ "\r\n";
            prof+="App Version:"+vers+"\r\n";

            os.write(prof.getBytes());
            os.close();
            AggiornaListaFilePerWindows(ff.getPath());



        } catch (Exception e) {
            Log.e(TAG,"Error writing InventoryPal_info.txt: "+e.toString());
        }
    }

    private void AggiornaListaFilePerWindows(String path){
        // Asks the media scanner to index the given path; the callback only logs completion.
        MediaScannerConnection.scanFile(this, new String[] { path },null,new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
                Log.i("TAG", "Finished scanning " + path);
            }
        });
    }



    /**
     * Finishes the launcher screen when attached as a click listener.
     */
    View.OnClickListener mBackListener=new View.OnClickListener(){
        public void onClick(android.view.View v){
            MainActivity.this.finish();
        }
    };



    View.OnClickListener mShelfInventoryListener=new View.OnClickListener(){
        public void onClick(android.view.View v){
            ShelfInventory();
        }
    };


    //fine
}
