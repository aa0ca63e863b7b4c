/*
 * Runs the sign-in screen. The code comes prefilled from the launching intent and is checked first
 * against a local SQLCipher database. If no local row matches, a Volley POST goes to a web
 * service, and its reply carries SQL statements that seed that database before HomeActivityOff
 * starts. The options menu can also delete one user's local rows, or copy the database file to
 * external storage and upload it over FTP in an AsyncTask. Fields such as db, conf, dlg, respf,
 * resp, dbruta and bdbck carry state between click handlers, the Volley callbacks and the
 * AsyncTasks. The login button gets its listener only when onCreateOptionsMenu runs, not in
 * onCreate.
 */
package com.fenvadex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import monitor.LoginActivityMon;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that owns the UI, the database handle and the network state for sign-in. Volley
 * delivers its callbacks on the main thread, so only the doInBackground bodies of the two
 * AsyncTasks below run off it.
 */
public class Login extends AppCompatActivity {

    /**
     * image and tvadvertencia live inside the custom toast layout, so changing them changes what
     * advertencia shows the next time show() is called.
     */
    private ImageView image;
    private Toast    advertencia;
    private TextView mLink;
    private TextView tvadvertencia;
    private EditText username;
    private Switch  modo;
    private CheckBox cboffline;
    private Button btlogin;
    protected RequestQueue fRequestQueue;
    private VolleyS volley;
    private Context context;
    /**
     * Filled from Settings.Secure.ANDROID_ID on each login click and sent to the web service as
     * the "imei" parameter.
     */
    private String imei="";
    /**
     * Set true when the local gen_usuario lookup finds a row; together with a positive row count
     * it selects the offline login path.
     */
    boolean continuar =false;
    private Dbgestion dbgestion;
    /**
     * Shared database handle, reassigned by every InitializeSQL, InitializeSQLCipher and
     * field_exists call, so later dbgestion calls use whichever handle was opened last.
     */
    private SQLiteDatabase db;
    /**
     * Holds the server's "Mensaje" value; the seeding code overwrites it with "falloinsert" when
     * any statement reports failure, which matches no success or error branch afterwards.
     */
    private String respf;
    private Bundle parametros;
    private String version;
    private Configuracion conf;
    private String msj;
    private String msjadmin;
    private String aplicar;
    private String max;
    /**
     * bdbck is the remote file name for the FTP upload, dbkey the key returned by the server and
     * passed on to HomeActivityOff, and dbruta the local path of the backup copy.
     */
    private String bdbck;
    private String dbkey;
    private String dbruta;
    /**
     * Written by cargaFtp on its background thread and read in its onPostExecute to choose the
     * success or failure message.
     */
    private boolean resp;
    /**
     * Progress dialog shown just before Sincronizar; the response, error and failure paths each
     * dismiss it.
     */
    private ProgressDialog dlg;
    /**
     * Cursor reused by both options-menu dialogs; each handler closes it on the paths that opened
     * a row.
     */
    private Cursor datosreset;
    /**
     * All permissions are checked and the missing ones requested in one batch by checkPermissions.
     */
    String[] permissions= new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.SEND_SMS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.WRITE_SETTINGS,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE

    };
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public final static int MULTIPLE_PERMISSIONS = 10;

    /**
     * Built once in onCreate and shown from the Volley response when the server reports a version
     * different from the local string resource.
     */
    AlertDialog.Builder dlgupdate;
    /**
     * Starts true; choosing "Despues" sets it false, so further syncs in this activity instance
     * skip the update prompt and continue with login.
     */
    boolean updated=true;
    /**
     * Shown while the FTP upload runs and dismissed in cargaFtp.onPostExecute.
     */
    ProgressDialog dialogmsj=null;
    /**
     * jsonObject and array hold the parsed reply of the last sync; only the first element of array
     * is read.
     */
    private JSONObject jsonObject;
    String valor="";
    private JSONArray array=null;


    /**
     * Builds the action bar, the custom toast, the server configuration and the update dialog. The
     * launching intent must carry a "code" string extra, or the getString call below fails.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.mipmap.barra);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        // Html.fromHtml lets the subtitle text carry its own font colour inside the action bar.
        actionBar.setSubtitle(Html.fromHtml("<font color='#250054'>Condiciones de Uso</font>"));
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#c0c0c0")));
        mLink = findViewById(R.id.textView2);
        mLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the policy page in whichever installed app handles ACTION_VIEW for that
                // address.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.cobros-app.example/politica.html"));
                startActivity(browserIntent);
            }
        });
        version=getString(R.string.version);
        parametros = this.getIntent().getExtras();
        LayoutInflater inflater = LayoutInflater.from(this);
        // The toast uses an inflated custom layout; image and tvadvertencia are taken from it
        // before it is attached, so later code can swap the icon and text.
        View layout = inflater.inflate(R.layout.toast_layout, null);
        View layout_root = layout.findViewById(R.id.toast_layout_root);
        image = layout.findViewById(R.id.image);
        tvadvertencia = layout.findViewById(R.id.text);
        advertencia = new Toast(this);
        advertencia.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        // The second setGravity call replaces the first, so the toast is centred both vertically
        // and horizontally.
        advertencia.setGravity(Gravity.CENTER, 0, 0);
        advertencia.setDuration(Toast.LENGTH_LONG);
        advertencia.setView(layout_root);
        username = findViewById(R.id.username);
        // The code is shown and then locked, so login always uses the value handed over by the
        // previous screen.
        username.setText(parametros.getString("code").toString());
        username.setEnabled(false);
        // The request is asynchronous and its boolean result is not used here; onCreate carries on
        // whether or not anything was granted yet.
        checkPermissions();
        // The queue comes from the VolleyS singleton built on the application context, so it is
        // not tied to this activity's lifetime.
        volley = VolleyS.getInstance(this.getApplicationContext());
        fRequestQueue=volley.getRequestQueue();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#c0c0c0")));
        this.context=this;
        dbgestion=new Dbgestion();
        modo=findViewById(R.id.modo);
        cboffline=findViewById(R.id.cboffline);
        // The checkbox is forced on and hidden, so the sync response always takes the branch that
        // writes the server data into the local database.
        cboffline.setChecked(true);
        cboffline.setVisibility(View.GONE);
        btlogin = findViewById(R.id.btlogin);
        // Configuracion receives the web-service base address, the server label, FTP settings and
        // the ping address used by Online.
        conf=new Configuracion(this);
        conf.setUrl("http://203.0.113.10/fenvadex");
        conf.setServer("V14");//Server
        conf.setFtp("ftp.cobros-app.example");
        conf.setUserFtp("v14@cobros-app.example");
        conf.setPassFtp("FTP_PASSWORD_PLACEHOLDER");//ftp
        conf.setPing("http://203.0.113.10/tester.html");
        // Java format patterns kept for other screens: "%-4s" left-justifies to width 4, so "7"
        // becomes "7   ", while "%3s" right-justifies, so "7" becomes "  7".
        conf.setIndexLeft("%-4s");
        conf.setIndexRight("%3s");
        actionBar.setTitle(" ::" + conf.getServer() + ":.");
        // Turning the switch on hands over to LoginActivityMon and closes this screen; turning it
        // off does nothing.
        modo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    Intent ingreso = new Intent(Login.this, LoginActivityMon.class);
                    startActivity(ingreso);
                    finish();
                }
            }
        });
        // Not cancelable, so the user must pick one of the two buttons before the login button
        // comes back.
        dlgupdate= new AlertDialog.Builder(this);
        dlgupdate.setTitle("Advertencia");
        dlgupdate.setMessage("¿Aplicar Nueva Actualización del Sistema ?");
        dlgupdate.setCancelable(false);
        dlgupdate.setIcon(R.drawable.alert);
        dlgupdate.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogo1, int id) {
                // Shows the login button again, since the click handler hid it before the sync
                // started.
                btlogin.setVisibility(View.VISIBLE);
                final String appPackageName = getPackageName();
                try {
                    // Tries the market app first; if no activity handles the market scheme, the
                    // ActivityNotFoundException falls back to the store web page in a browser.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }

            }
        });
        dlgupdate.setNegativeButton("Despues", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogo1, int id) {
                btlogin.setVisibility(View.VISIBLE);
                // Clearing updated is what lets the next login attempt skip this dialog and finish
                // the sync.
                updated=false;
                dialogo1.dismiss();
            }
        });

        // CustomTitle -Barra Compartida
        int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        // Looks up the framework's action_bar_title id at runtime; when that id or the view is
        // absent, the title keeps its theme colour.
        if (titleId > 0) {
            final TextView title = findViewById(titleId);
            if (title != null) {
                title.setTextColor(Color.WHITE);
            }
        }
    }

    /**
     * Collects every entry of permissions that is not yet granted and requests them in one call;
     * returns true only when nothing needed requesting.
     */
    private boolean checkPermissions() {
        int result;
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String p:permissions) {
            result = ContextCompat.checkSelfPermission(Login.this,p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),MULTIPLE_PERMISSIONS );
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MULTIPLE_PERMISSIONS:{
                if (grantResults.length > 0) {
                    String permissionsDenied = "";
                    for (String per : permissions) {
                        if(grantResults[0] == PackageManager.PERMISSION_DENIED){
                            permissionsDenied += "\n" + per;
                        }
                    }
                }
                return;
            }
        }
    }
    /**
     * Runs the query on a freshly opened handle with the fixed key and returns true when it yields
     * at least one row. It replaces the shared db field as a side effect.
     */
    private boolean field_exists(String query) {
        boolean bandera=false;
        db=InitializeSQL("SECRET_PLACEHOLDER");
        Cursor c=db.rawQuery(query,null);
        if (c != null && c.moveToFirst()) {
            c.close();
            bandera=true;
            return bandera;
        }
        c.close();
        return bandera;
    }

    /**
     * Item ids 0 and 1 are the values switched on in onOptionsItemSelected, so changing them here
     * requires changing the cases there.
     */
    private void CrearMenu(Menu menu) {
        MenuItem mnu1 = menu.add(0, 0, 0, "Eliminar Base de Datos");
        {
            mnu1.setIcon(R.drawable.salir);
            mnu1.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }
        MenuItem mnu2 = menu.add(0, 1, 1, "Enviar Base de Datos");
        {
            mnu2.setIcon(R.drawable.salir);
            mnu2.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }
    }

    /**
     * Opens or creates the encrypted database with the given key and then has Dbgestion create its
     * schema. On SQLiteException it logs and returns null.
     */
    public  SQLiteDatabase InitializeSQLCipher( String clave) {
        SQLiteDatabase database=null;
        try{
            SQLiteDatabase.loadLibs(this);
            File dbFile = getDatabasePath("smartpay.db");
            // mkdirs on the database path creates any missing parent folders, plus a folder with
            // the database's own name; delete removes that last folder so the file itself can be
            // created.
            if (!dbFile.exists()) {
                dbFile.mkdirs();
                dbFile.delete();
            }
            database = SQLiteDatabase.openOrCreateDatabase(dbFile, clave, null);
            // Runs on every call, not only when the file is new, so crearEsquema has to cope with
            // a schema that already exists.
            dbgestion.crearEsquema(database);
        }
        catch (SQLiteException e){
            Log.i("","Error msj!"+ e.getCause());
        }
        return database;
    }


    /**
     * Opens smartpay.db with the given key without creating any schema. An SQLiteException, such
     * as a key mismatch, is logged and null is returned.
     */
    public  SQLiteDatabase InitializeSQL(String clave) {
        SQLiteDatabase database = null;
        try {
            SQLiteDatabase.loadLibs(this);
            File dbFile = getDatabasePath("smartpay.db");
            database = SQLiteDatabase.openOrCreateDatabase(dbFile, clave, null);
        } catch (SQLiteException e) {
            Log.i("", "Error msj!" + e.getCause());
        }

        return database;
    }

    /**
     * Returns true only when today's date is strictly before the given yyyy-MM-dd expiry, so an
     * account whose expiry is today counts as expired. A string that does not parse throws
     * ParseException.
     */
    private boolean getDatePhone(String fecexpira1) throws ParseException {
        boolean fechaactual=false;
        Date fecha = new GregorianCalendar().getTime();
        SimpleDateFormat fechamysql= new SimpleDateFormat("yyyy-MM-dd");
        // Formatting and re-parsing drops the time of day, leaving midnight today, so only
        // calendar dates are compared.
        fecha = fechamysql.parse(fechamysql.format(fecha));
        if(fecha.before(fechamysql.parse(fecexpira1))){
            fechaactual=true;
        }
        return fechaactual;
    }

    /**
     * Besides building the menu, this is where the login button gets its click handler. The whole
     * flow therefore depends on the framework creating the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        CrearMenu(menu);
        // Any exception while building or binding is only logged, and the method still returns
        // true so the menu is shown.
        try {
            /*********************ACCESO A APLICACION *******************************************/
            btlogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The device id is read on every click so the value sent to the server is
                    // current.
                    imei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    // Hiding the button blocks repeated taps while a check or sync runs; each
                    // failure branch shows it again.
                    btlogin.setVisibility(View.GONE);
                    if (!username.getText().toString().trim().equalsIgnoreCase(""))//verifica campos vacios
                    {
                        int  n=0;
                        Cursor datos = null;
                        File dbFile = getDatabasePath("smartpay.db");
                        // With no database file, n stays 0 and datos stays null, which sends the
                        // flow to the online path.
                        if(dbFile.exists()) {
                            // base de datos contenido
                            db = InitializeSQL("SECRET_PLACEHOLDER");
                            // Single quotes in the code are doubled so the value stays inside the
                            // SQL literal: a'b becomes 'a''b'.
                            datos = dbgestion.getData(db, "select * from gen_usuario where usua_clave='" + username.getText().toString().replace("'", "''")+"'");
                            if(datos.moveToFirst()) {//comprueba si hay registros
                                // The count only serves as a positive test for choosing the
                                // offline path.
                                n = datos.getCount();
                                continuar=true;
                            }
                        }
                        // Offline path when a local user row matched; otherwise the server
                        // decides.
                        if(n>0 && continuar){
                            cboffline.setChecked(true);
                            boolean fecha=false;
                            try {
                                // If usua_fecven is missing or malformed, the ParseException
                                // leaves fecha false.
                                fecha = getDatePhone(datos.getString(datos.getColumnIndex("usua_fecven")));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            if (!username.getText().toString().trim().equalsIgnoreCase("")) {
                                // Exact comparison between the stored code and the typed one,
                                // after the SQL lookup already selected the row by that value.
                                if (datos.getString(datos.getColumnIndex("usua_clave")).equals(username.getText().toString())) {
                                    // conf keeps the vendor id and code for the screens that
                                    // follow.
                                    conf.setCodigo(datos.getString(datos.getColumnIndex("usua_idvend")));//Setea codigo en clase conf
                                    conf.setClave(username.getText().toString()); //Setea clave en clase conf

                                    // The column migrations run only when the version resource
                                    // equals "62". Each group first checks whether its marker
                                    // column already appears in the table's CREATE statement, so
                                    // that group runs at most once per database.
                                    if(getString(R.string.version).equals("62")) {
                                        // sqlite_master.sql holds the table's current CREATE text,
                                        // and SQLite rewrites it after ALTER TABLE ADD COLUMN, so
                                        // the LIKE test finds columns added earlier.
                                        if(!field_exists("select * from sqlite_master where tbl_name = 'gen_usuario'  and sql like '%usua_print_r%' ")){
                                            dbgestion.insert(db,"alter table gen_usuario add column usua_print_r text DEFAULT ''; ");
                                            dbgestion.insert(db,"alter table gen_usuario add column usua_renovacion text DEFAULT ''; ");
                                            dbgestion.insert(db,"alter table gen_usuario add column usua_inter1 text DEFAULT ''; ");
                                            dbgestion.insert(db,"alter table gen_usuario add column usua_inter2 text DEFAULT ''; ");
                                            dbgestion.insert(db,"alter table gen_usuario add column usua_inter3 text DEFAULT ''; ");
                                            dbgestion.insert(db,"alter table gen_usuario add column usua_chnombre text DEFAULT 'N'; ");
                                        }
                                    }
                                    if(getString(R.string.version).equals("62")) {
                                        if(!field_exists("select * from sqlite_master where tbl_name = 'gen_usuario'  and sql like '%usua_renomax%' ")){
                                            dbgestion.insert(db,"alter table gen_usuario add column usua_renomax text DEFAULT ''; ");
                                            dbgestion.insert(db,"alter table gen_usuario add column usua_codarea text DEFAULT ''; ");
                                        }
                                    }
                                    if(getString(R.string.version).equals("62")) {
                                        if(!field_exists("select * from sqlite_master where tbl_name = 'gen_usuario'  and sql like '%usua_sigdiamax%' ")){
                                            dbgestion.insert(db,"alter table gen_usuario add column usua_sigdiamax text DEFAULT '0'; ");
                                        }
                                    }
                                    // Both values are concatenated without quotes, so they are
                                    // treated as numeric literals and must be digits for the
                                    // statement to run.
                                    dbgestion.insert(db, "update gen_sincro set sincro_clave=" + datos.getString(datos.getColumnIndex("usua_clave")) + " where sincro_idvend=" + datos.getString(datos.getColumnIndex("usua_idvend")));
                                    msj = "Inicio Sesion Correcta";
                                    username.setText("");
                                    image.setImageResource(R.drawable.ok);
                                    // The local row supplies max and aplicar. The key passed on is
                                    // the fixed one used to open the local file, because the
                                    // offline path has no server-issued key.
                                    Intent ingreso = new Intent(Login.this, HomeActivityOff.class);
                                    ingreso.putExtra("mensaje", "offline");
                                    ingreso.putExtra("max",  datos.getString(datos.getColumnIndex("usua_max")));
                                    ingreso.putExtra("dbkey","SECRET_PLACEHOLDER");
                                    ingreso.putExtra("timer", "");
                                    ingreso.putExtra("msjadmin", "");
                                    ingreso.putExtra("vrf", "0");
                                    ingreso.putExtra("aplicar", datos.getString(datos.getColumnIndex("usua_aplicar")));
                                    // putExtra with the same key replaces the earlier String "0",
                                    // so HomeActivityOff receives vrf as the int 0.
                                    ingreso.putExtra("vrf", 0);
                                    startActivity(ingreso);
                                    // The transition override must follow startActivity to apply
                                    // to this switch; finish removes the login screen from the
                                    // back stack.
                                    overridePendingTransition(R.layout.fade_in, R.layout.fade_out);
                                    finish();
                                }
                                else if (!datos.getString(datos.getColumnIndex("usua_clave")).equals(username.getText().toString())) {
                                    image.setImageResource(R.drawable.alert);
                                    msj = "Codigo Incorrecto";
                                    username.setText("");
                                    btlogin.setVisibility(View.VISIBLE);
                                }
                                else if (!datos.getString(datos.getColumnIndex("usua_imei")).equals(imei)) {
                                    image.setImageResource(R.drawable.alert);
                                    msj = "Dispositivo no Permitido";
                                    username.setText("");
                                    btlogin.setVisibility(View.VISIBLE);
                                }
                                else if (!fecha) {
                                    image.setImageResource(R.drawable.alert);
                                    msj = "Su Cuenta Expiro!!";
                                    username.setText("");
                                    btlogin.setVisibility(View.VISIBLE);
                                }
                                else if (datos.getString(datos.getColumnIndex("usua_estado")).equals("I")) {
                                    image.setImageResource(R.drawable.alert);
                                    msj = "Sistema Inactivo!!";
                                    username.setText("");
                                    btlogin.setVisibility(View.VISIBLE);
                                }
                                // Runs on the success path too, so "Inicio Sesion Correcta"
                                // appears as a toast while the next activity opens.
                                tvadvertencia.setText(msj);
                                advertencia.show();
                            } else {
                                image.setImageResource(R.drawable.alert);
                                tvadvertencia.setText("Ingrese Codigo!!!");
                                advertencia.show();

                            }
                            // The cursor stays open until here because the branches above read
                            // several columns from it.
                            datos.close();
                            /******************ACCESO ON-LINE**********************************************/

                        }
                        else {
                            // Closes a cursor that was opened but returned no rows before falling
                            // through to the online path.
                            if (datos != null)
                                datos.close();
                            // First checks for any connected interface, then checks that the ping
                            // page answers as expected.
                            if (checkNetworkStatus(Login.this)) {
                                if (!username.getText().toString().trim().equalsIgnoreCase("")) {
                                    boolean online = false;
                                    try {
                                        // get blocks the main thread for at most 4 seconds. A
                                        // timeout or any other failure is caught and leaves online
                                        // false, while the task may still finish in the
                                        // background.
                                        online = new Online(Login.this).execute().get(4, TimeUnit.SECONDS);//espera acotada, antes del ANR

                                    } catch (Exception e) {
                                        System.out.println("error" + e.toString());
                                    }
                                    if (online) {
                                        // The progress dialog must exist before Sincronizar,
                                        // because every response path calls dlg.dismiss.
                                        dlg = ProgressDialog.show(context, "", "Sincronizando Datos...");
                                        Sincronizar();
                                    } else {
                                        image.setImageResource(R.drawable.offline);
                                        tvadvertencia.setText("Sin Acceso a Internet");
                                        advertencia.show();
                                        btlogin.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    image.setImageResource(R.drawable.alert);
                                    tvadvertencia.setText("Ingrese Codigo!!!");
                                    advertencia.show();
                                    btlogin.setVisibility(View.VISIBLE);
                                }

                            } else {
                                image.setImageResource(R.drawable.offline);
                                tvadvertencia.setText("Sin Acceso a Internet");
                                advertencia.show();
                                btlogin.setVisibility(View.VISIBLE);
                            }
                        }/*Fin Acceso Online*/
                    } //Fin Usuario
                    else {
                        image.setImageResource(R.drawable.alert);
                        tvadvertencia.setText("Ingrese Codigo!!!");
                        advertencia.show();
                        btlogin.setVisibility(View.VISIBLE);
                    }
                }
            });
            /***************FIN ACCESO A LA APP ***************************************************/
        }
        catch (Exception e){
            Log.i("","Error msj!"+ e.getCause());
        }
        return true;
    }

    /**
     * Handles the two items added by CrearMenu, one to delete a user's local data and one to back
     * up and upload the database, each behind a code prompt.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }
        switch (item.getItemId()) {
            case 0:
                // Both menu dialogs inflate the same single-field layout to ask for the user's
                // code.
                LayoutInflater inflater = LayoutInflater.from(context);
                View layout = inflater.inflate(R.layout.alerta, null);
                final EditText clave=layout.findViewById(R.id.editTextDialogUserInput);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setView(layout);
                // configuramos el cuadro de dialogo
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("Reset", new DialogInterface.OnClickListener() {
                            // A positive button closes the AlertDialog automatically, so every
                            // outcome is reported through the custom toast.
                            public void onClick(DialogInterface dialog, int id) {
                                if(!clave.getText().toString().trim().equalsIgnoreCase("")) {
                                    db=InitializeSQL("SECRET_PLACEHOLDER");
                                    // The entered code is quoted the same way as in the login
                                    // lookup before it goes into the SQL.
                                    datosreset=dbgestion.getData(db, "select * from gen_usuario where usua_clave='" + clave.getText().toString().replace("'", "''")+"'");
                                    if (datosreset.moveToFirst()) {
                                        if(datosreset.getString(datosreset.getColumnIndex("usua_clave")).equals(clave.getText().toString())){
                                            // Deletes every row tied to the matched vendor id
                                            // across the listed tables, then the user row by
                                            // usua_idusua. Afterwards the offline lookup finds
                                            // nothing and the next login goes to the server.
                                            dbgestion.insert(db,"delete from gen_cuotas where cuot_idvend=" + datosreset.getString(datosreset.getColumnIndex("usua_idvend")));
                                            dbgestion.insert(db,"delete from gen_ventas where vent_idvend=" + datosreset.getString(datosreset.getColumnIndex("usua_idvend")));
                                            dbgestion.insert(db,"delete from gen_clientes where clien_idvend=" + datosreset.getString(datosreset.getColumnIndex("usua_idvend")));
                                            dbgestion.insert(db,"delete from gen_contabilidad where cont_idvend=" + datosreset.getString(datosreset.getColumnIndex("usua_idvend")));
                                            dbgestion.insert(db,"delete from sys_gastos where gast_idvend=" + datosreset.getString(datosreset.getColumnIndex("usua_idvend")));
                                            dbgestion.insert(db,"delete from sys_ingresos where ingr_idvend=" + datosreset.getString(datosreset.getColumnIndex("usua_idvend")));
                                            dbgestion.insert(db,"delete from gen_saldos where sald_idvend=" + datosreset.getString(datosreset.getColumnIndex("usua_idvend")));
                                            dbgestion.insert(db,"delete from gen_productos where prod_idvend=" + datosreset.getString(datosreset.getColumnIndex("usua_idvend")));
                                            dbgestion.insert(db,"delete from gen_usuario where usua_idusua=" + datosreset.getString(datosreset.getColumnIndex("usua_idusua")));
                                            dbgestion.insert(db,"delete from sys_ws where ws_idvend=" + datosreset.getString(datosreset.getColumnIndex("usua_idvend")));
                                            dbgestion.insert(db,"delete from gen_consulta where vent_idvend=" + datosreset.getString(datosreset.getColumnIndex("usua_idvend")));
                                            dbgestion.insert(db,"delete from sys_logmovil where logm_idvend=" + datosreset.getString(datosreset.getColumnIndex("usua_idvend")));
                                            dbgestion.insert(db,"delete from sys_codigos where codi_idvend=" + datosreset.getString(datosreset.getColumnIndex("usua_idvend")));
                                            dbgestion.insert(db,"delete from gen_documentos where docu_idvend=" + datosreset.getString(datosreset.getColumnIndex("usua_idvend")));
                                            image.setImageResource(R.drawable.ok);
                                            tvadvertencia.setText("Base de Datos Borrada Correctamente");
                                            advertencia.show();
                                            clave.setText("");
                                        }
                                        else{
                                            clave.setText("");
                                            image.setImageResource(R.drawable.alert);
                                            tvadvertencia.setText("Codigo Incorrecto!!!");
                                            advertencia.show();
                                        }
                                        // Closed only on the path where moveToFirst succeeded.
                                        datosreset.close();
                                    }
                                    else{
                                        clave.setText("");
                                        image.setImageResource(R.drawable.alert);
                                        tvadvertencia.setText("Codigo Incorrecto!!!");
                                        advertencia.show();
                                    }
                                }
                                else {
                                    image.setImageResource(R.drawable.alert);
                                    tvadvertencia.setText("Ingrese Codigo!!!");
                                    advertencia.show();
                                    // Shows the login button in case an earlier click left it
                                    // hidden.
                                    btlogin.setVisibility(View.VISIBLE);

                                }
                            }
                        })
                        .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                // mostramos el cuadro de dialogo
                alertDialog.show();
                return true;
            // Confirms the code, copies the database file to external storage and, if a network is
            // connected, uploads the copy over FTP in the background.
            case 1:
                LayoutInflater inflaterEnvio = LayoutInflater.from(context);
                View layoutEnvio = inflaterEnvio.inflate(R.layout.alerta, null);
                final EditText claveEnvio=layoutEnvio.findViewById(R.id.editTextDialogUserInput);
                AlertDialog.Builder builderEnvio = new AlertDialog.Builder(context);
                builderEnvio.setView(layoutEnvio);
                // configuramos el cuadro de dialogo
                builderEnvio.setCancelable(false)
                        .setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if(!claveEnvio.getText().toString().trim().equalsIgnoreCase("")) {
                                    db=InitializeSQL("SECRET_PLACEHOLDER");
                                    // Reads gen_usuario with no filter and compares the code only
                                    // against the first row returned.
                                    datosreset=dbgestion.getData(db, "select * from gen_usuario");
                                    if (datosreset.moveToFirst()) {
                                        if(datosreset.getString(datosreset.getColumnIndex("usua_clave")).equals(claveEnvio.getText().toString())) {
                                            File dbFile = getDatabasePath("smartpay.db");
                                            /************ALMACENA BDD EN MEMORIA SD**********************/
                                            if(dbFile.exists()) {
                                                // The backup name is built from the first gen_saldos
                                                // row, so the upload stops with a failure toast when
                                                // that table is empty.
                                                String oldpath=getDatabasePath("smartpay.db").getPath();
                                                Cursor datos=dbgestion.getData(db, "select * from gen_saldos");
                                                if (!datos.moveToFirst()) {//sin saldos no hay nombre de respaldo
                                                    datos.close();
                                                    datosreset.close();
                                                    Toast.makeText(Login.this, "Falla en la Carga", Toast.LENGTH_LONG).show();
                                                    return;
                                                }
                                                // The remote name keeps sald_fecha exactly as
                                                // stored, while BD_backup removes the hyphens from
                                                // the date in the local file name.
                                                bdbck="smartbck"+datos.getString(datos.getColumnIndex("sald_idvend"))+"_"+datos.getString(datos.getColumnIndex("sald_fecha"))+".db";
                                                try {
                                                    dbruta=BD_backup(oldpath,datos.getString(datos.getColumnIndex("sald_fecha")),datos.getString(datos.getColumnIndex("sald_idvend")));
                                                } catch (IOException e) {
                                                    Log.i("","Error msj!"+ e.getCause());
                                                }
                                                // The upload runs only with a connected network;
                                                // cargaFtp reads dbruta and bdbck from the fields
                                                // set just above.
                                                if (checkNetworkStatus(Login.this)) {
                                                    dialogmsj=ProgressDialog.show(Login.this, "","Cargando Archivo...", true);
                                                    new cargaFtp(Login.this).execute();
                                                }
                                                else {
                                                    image.setImageResource(R.drawable.offline);
                                                    tvadvertencia.setText("Sin Acceso a Internet");
                                                    advertencia.show();
                                                }
                                                datos.close();
                                            }
                                        }
                                        else{
                                            claveEnvio.setText("");
                                            image.setImageResource(R.drawable.alert);
                                            tvadvertencia.setText("Codigo Incorrecto!!!");
                                            advertencia.show();
                                        }
                                        // When gen_usuario is empty, the dialog simply closes
                                        // without a message.
                                        datosreset.close();
                                    }
                                }
                                else {
                                    image.setImageResource(R.drawable.alert);
                                    tvadvertencia.setText("Ingrese Codigo!!!");
                                    advertencia.show();
                                    btlogin.setVisibility(View.VISIBLE);
                                }
                            }
                        })
                        .setNegativeButton("Cancelar",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog ad = builderEnvio.create();
                // mostramos el cuadro de dialogo
                ad.show();
                return true;
        }
        return super.onOptionsItemSelected(item);    }

    /**
     * Logs out and disconnects the shared client. On any exception it still tries disconnect,
     * ignores a second failure and returns false.
     */
    public boolean ftpDisconnect() {
        try {

            mFTPClient.logout();
            mFTPClient.disconnect();
            return true;
        } catch (Exception e) {
            Log.d("", "Error occurred while disconnecting from ftp server.");
            try {
                mFTPClient.disconnect();
            } catch (IOException ex) {}
        }

        return false;
    }

    /**
     * Uploads the local file to desDirectory + desFileName on the connected client. For example,
     * "bcklite/" and "smartbck7_x.db" give "bcklite/smartbck7_x.db". Any exception, including a
     * missing file or no connection, yields false, and try-with-resources closes the stream either
     * way.
     */
    public boolean ftpUpload(String srcFilePath, String desFileName, String desDirectory) {
        boolean status = false;
        try (FileInputStream srcFileStream = new FileInputStream(srcFilePath)) {
            status = mFTPClient.storeFile(desDirectory + desFileName, srcFileStream);
            return status;
        } catch (Exception e) {
            Log.d("", "upload failed");
        }
        return status;
    }

    /**
     * Copies the file to the root of external storage under smartbck<id>_<fecha>.db with hyphens
     * stripped from fecha, so YYYY-MM-DD becomes YYYYMMDD, and returns that path.
     */
    public static String BD_backup(String inFileName, String fecha, String id) throws IOException {
        fecha=fecha.replace("-","");
        File dbFile = new File(inFileName);
        String outFileName = Environment.getExternalStorageDirectory()+"/smartbck"+id+"_"+fecha+".db";
        try (FileInputStream fis = new FileInputStream(dbFile);
             OutputStream output = new FileOutputStream(outFileName)) {
            // Copies in 1 KB chunks: a 2500-byte file is read as 1024, 1024 and 452 bytes, and the
            // -1 at end of stream ends the loop.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = fis.read(buffer))>0){
                output.write(buffer, 0, length);
            }
            output.flush();
        }
        return outFileName;
    }

    /**
     * Stores a new FTPClient in mFTPClient, connects, and logs in only if the connect reply is a
     * positive completion. It returns the login result; a negative reply or any exception returns
     * false.
     */
    public boolean ftpConnect(String host, String username, String password, int port) {
        try {

            mFTPClient = new FTPClient();
            // connecting to the host
            mFTPClient.connect(host, port);

            // now check the reply code, if positive mean connection success
            if (FTPReply.isPositiveCompletion(mFTPClient.getReplyCode())) {
                // login using username & password
                boolean status = mFTPClient.login(username, password);

            /* Set File Transfer Mode
             *
             * To avoid corruption issue you must specified a correct
             * transfer mode, such as ASCII_FILE_TYPE, BINARY_FILE_TYPE,
             * EBCDIC_FILE_TYPE .etc. Here, I use BINARY_FILE_TYPE
             * for transferring text, image, and compressed files.
             */
                mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);
                // Passive mode makes the client open data connections to the server, not the other
                // way round.
                mFTPClient.enterLocalPassiveMode();

                // Binary type and passive mode are applied even when login failed, and the
                // returned false is what reports it.
                return status;
            }
        } catch (Exception e) {
            Log.d("", "Error: could not connect to host " + host);
        }

        return false;
    }

    /**
     * Posts the code, device id, profile and version to the login service and handles the reply in
     * Volley callbacks. The return value is always the empty string; all results come through UI
     * changes and field updates.
     */
    public String Sincronizar() {
        // The endpoint path is appended to the base address that onCreate set in conf.
        String cadena=conf.getUrl()+"/ws/wsLoginv14.php";
        /*******ACCESO WEBSERVICE************/
        if(checkNetworkStatus(this)){
            // Volley calls onResponse on the main thread with the raw body, which must be a JSON
            // object with a "status" field.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, cadena,new Response.Listener<String>(){

                public void onResponse(String response) {
                    try {
                        // A body that is not JSON throws here and goes to the outer catch, which
                        // reports a sync failure.
                        jsonObject=new JSONObject(response);
                        String status=null;
                        try{
                            status = jsonObject.getString("status");
                        }
                        catch (JSONException e){}
                        // A missing status leaves null, so any reply without "200" ends in
                        // onConnectionFailed.
                        if("200".equals(status)){//SI ENCUENTRA USUARIO
                            try {
                                array = new JSONArray(jsonObject.getString("Registros"));
                                // Only the first record of "Registros" is used; it carries the
                                // message, the key, the seed statements and the limits.
                                JSONObject c = array.getJSONObject(0);
                                conf.setCodigo(c.getString("idusuario").toString());//Setea codigo en clase conf
                                conf.setClave(username.getText().toString()); //Setea clave en clase conf
                                respf=c.getString("Mensaje").toString();
                                msjadmin=c.getString("mensajeadmin").toString();
                                aplicar=c.getString("aplicar").toString();
                                // A version mismatch stops here while updated is still true. The
                                // login button comes back through the dialog's buttons, and the
                                // user must tap again to run a new sync.
                                if(!c.getString("version").toString().equals(version) && updated){
                                    dlg.dismiss();
                                    dlgupdate.show();
                                }
                                else{
                                    if(cboffline.isChecked()) {
                                        // Only "access" and "accesscierre" write server data
                                        // locally; other messages go straight to the error mapping
                                        // below.
                                        if (respf.toString().trim().equals("access") || respf.toString().trim().equals("accesscierre")) {
                                            dbkey=c.getString("dbkey").toString();
                                            // The file reference is kept so the database can be
                                            // deleted if any seed statement fails.
                                            File dbFile = getDatabasePath("smartpay.db");
                                            //SETEA BASE DE DATOS ENCRIPTADA PRIMERA VEZ
                                            db=InitializeSQLCipher(c.getString("dbkey").toString());
                                            // field_exists reopens the file with the fixed key and
                                            // replaces db, so the ALTER statements and later
                                            // inserts run on that handle, not on the one
                                            // InitializeSQLCipher returned.
                                            if(getString(R.string.version).equals("62")) {
                                                if(!field_exists("select * from sqlite_master where tbl_name = 'gen_usuario'  and sql like '%usua_print_r%' ")){
                                                    dbgestion.insert(db,"alter table gen_usuario add column usua_print_r text DEFAULT ''; ");
                                                    dbgestion.insert(db,"alter table gen_usuario add column usua_renovacion text DEFAULT ''; ");
                                                    dbgestion.insert(db,"alter table gen_usuario add column usua_inter1 text DEFAULT ''; ");
                                                    dbgestion.insert(db,"alter table gen_usuario add column usua_inter2 text DEFAULT ''; ");
                                                    dbgestion.insert(db,"alter table gen_usuario add column usua_inter3 text DEFAULT ''; ");
                                                    dbgestion.insert(db,"alter table gen_usuario add column usua_chnombre text DEFAULT 'N'; ");
                                                }
                                            }
                                            if(getString(R.string.version).equals("62")) {
                                                if(!field_exists("select * from sqlite_master where tbl_name = 'gen_usuario'  and sql like '%usua_renomax%' ")){
                                                    dbgestion.insert(db,"alter table gen_usuario add column usua_renomax text DEFAULT ''; ");
                                                    dbgestion.insert(db,"alter table gen_usuario add column usua_codarea text DEFAULT ''; ");
                                                }
                                            }
                                            if(getString(R.string.version).equals("62")) {
                                                if(!field_exists("select * from sqlite_master where tbl_name = 'gen_usuario'  and sql like '%usua_sigdiamax%' ")){
                                                    dbgestion.insert(db,"alter table gen_usuario add column usua_sigdiamax text DEFAULT '0'; ");
                                                }
                                            }
                                            // Dbgestion.insert reports failure by returning "1";
                                            // any such result marks the whole sync as failed.
                                            if(dbgestion.insert(db,c.getString("insertusuarios").toString()).equals("1"))
                                                respf="falloinsert";
                                            // Creates the sync-control row for this vendor on
                                            // first login and updates its stored code on later
                                            // ones.
                                            Cursor datos = dbgestion.getData(db, "select * from gen_sincro where sincro_idvend=" + c.getString("idusuario").toString());
                                            if (!datos.moveToFirst()) {
                                                // Integer.parseInt requires the entered code to be a
                                                // plain decimal integer.
                                                if(dbgestion.insert(db, "insert into gen_sincro values ('S'," + Integer.parseInt(c.getString("idusuario").toString()) + "," + Integer.parseInt(username.getText().toString()) + ",0);").equals("1"))
                                                    respf="falloinsert";
                                            } else {
                                                dbgestion.insert(db, "update gen_sincro set sincro_clave=" + Integer.parseInt(username.getText().toString()) + " where sincro_idvend=" + c.getString("idusuario").toString());

                                            }
                                            // Each seed block from the server runs only when
                                            // non-empty, so a vendor without rows in a table skips
                                            // that statement.
                                            if(!c.getString("insertclientes").toString().equals(""))
                                                if(dbgestion.insert(db, c.getString("insertclientes").toString()).equals("1"))
                                                    respf="falloinsert";

                                            if(!c.getString("insertventas").toString().equals(""))
                                                if(dbgestion.insert(db, c.getString("insertventas").toString()).equals("1"))
                                                    respf="falloinsert";
                                            if(!c.getString("insertproductos").toString().equals(""))
                                                if(dbgestion.insert(db, c.getString("insertproductos").toString()).equals("1"))
                                                    respf="falloinsert";
                                            if(!c.getString("insertgastos").toString().equals(""))
                                                if(dbgestion.insert(db, c.getString("insertgastos").toString()).equals("1"))
                                                    respf="falloinsert";
                                            if(!c.getString("insertingresos").toString().equals(""))
                                                if(dbgestion.insert(db, c.getString("insertingresos").toString()).equals("1"))
                                                    respf="falloinsert";
                                            if(!c.getString("insertcuotas").toString().equals(""))
                                                if(dbgestion.insert(db, c.getString("insertcuotas").toString()).equals("1"))
                                                    respf="falloinsert";
                                            if(!c.getString("insertcontabilidad").toString().equals(""))
                                                if(dbgestion.insert(db, c.getString("insertcontabilidad").toString()).equals("1"))
                                                    respf="falloinsert";
                                            if(!c.getString("insertsaldos").toString().equals(""))
                                                if(dbgestion.insert(db, c.getString("insertsaldos").toString()).equals("1"))
                                                    respf="falloinsert";
                                            if(!c.getString("insertws").toString().equals(""))
                                                if(dbgestion.insert(db, c.getString("insertws").toString()).equals("1"))
                                                    respf="falloinsert";
                                            if(!c.getString("insertclaves").toString().equals(""))
                                                if(dbgestion.insert(db, c.getString("insertclaves").toString()).equals("1"))
                                                    respf="falloinsert";
                                            if(!c.getString("insertdocumentos").toString().equals(""))
                                                if(dbgestion.insert(db, c.getString("insertdocumentos").toString()).equals("1"))
                                                    respf="falloinsert";
                                            // On any failed statement the whole database file is
                                            // deleted, so the next login starts from an empty
                                            // store and never from a partly seeded one.
                                            if(respf.equals("falloinsert"))
                                                dbFile.delete();
                                            db.close();
                                        }
                                    }
                                    // max is read for every status, including error messages, so
                                    // the server must always send it.
                                    max=c.getString("max").toString();
                                    btlogin.setVisibility(View.VISIBLE);
                                    msj=null;
                                    // Maps the server message to a screen message. "falloinsert"
                                    // and unknown values match no branch and leave msj null.
                                    if(respf.toString().trim().equals("access") || respf.toString().trim().equals("accesscierre") ){
                                        username.setText("");
                                        msj="Inicio Sesion Correcta";
                                        image.setImageResource(R.drawable.ok);
                                        Intent ingreso = new Intent(Login.this, HomeActivityOff.class);
                                        ingreso.putExtra("mensaje", respf);
                                        ingreso.putExtra("max",max);
                                        ingreso.putExtra("msjadmin", msjadmin);
                                        ingreso.putExtra("aplicar", aplicar);
                                        ingreso.putExtra("timer","");
                                        ingreso.putExtra("dbkey",dbkey);
                                        ingreso.putExtra("vrf", 0);
                                        startActivity(ingreso);
                                        overridePendingTransition(R.layout.fade_in, R.layout.fade_out);
                                        finish();
                                    }
                                    else if(respf.toString().trim().equals("error_pwd")){
                                        image.setImageResource(R.drawable.alert);
                                        msj="Codigo Incorrecto";
                                        username.setText("");
                                    }
                                    else if(respf.toString().trim().equals("error_movil")){
                                        image.setImageResource(R.drawable.alert);
                                        msj="Dispositivo no Permitido";
                                        username.setText("");
                                    }
                                    else if(respf.toString().trim().equals("error_fecven")){
                                        image.setImageResource(R.drawable.alert);
                                        msj="Su Cuenta Expiro!!";
                                        username.setText("");
                                    }
                                    else if(respf.toString().trim().equals("error_login")){
                                        image.setImageResource(R.drawable.alert);
                                        msj="Error de Inicio Sesion!!";
                                        username.setText("");
                                    }
                                    else if(respf.toString().trim().equals("error_inactivo")){
                                        image.setImageResource(R.drawable.alert);
                                        msj="Sistema Inactivo!!";
                                        username.setText("");
                                    }
                                    else if(respf.toString().trim().equals("inconsistente")){
                                        image.setImageResource(R.drawable.alert);
                                        msj="Saldos Inconsistentes, Comuníquese con la Linea de Soporte !!";
                                        username.setText("");
                                    }
                                    else if(respf.toString().trim().equals("apertura")){
                                        image.setImageResource(R.drawable.alert);
                                        msj="Caja sin Apertura, Comuníquese con el Administrador !!";
                                        username.setText("");
                                    }
                                    else if(respf.toString().trim().equals("contrato")){
                                        image.setImageResource(R.drawable.alert);
                                        msj="Por Favor solicite a su Administrador Realizar la Actualización de Datos para poder Continuar!!";
                                        username.setText("");
                                    }
                                    // Dismissed before the toast so the message is not hidden
                                    // behind the progress dialog.
                                    dlg.dismiss();
                                    // A null msj covers "falloinsert" and any message not listed
                                    // above, shown as a generic sync failure.
                                    if(msj != null){
                                        tvadvertencia.setText(msj);
                                        advertencia.show();
                                    }
                                    else{
                                        Toast.makeText(context, "Falla en la Sincronización Intentelo de Nuevo!!", Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (JSONException e) {
                                // A missing key inside the record goes here, which dismisses the
                                // dialog and shows the login button again.
                                onConnectionFailed(e.toString());
                            }
                            // Reached after the inner block whether it succeeded or failed, and
                            // only clears the progress indicator.
                            onConnectionFinished();
                        }
                        else {
                            // Non-200 statuses are reported as a generic failure; the status text
                            // only goes to standard output.
                            onConnectionFailed("status " + status);
                        }
                    } catch (JSONException e) {
                        onConnectionFailed(e.toString());
                    }
                }
            }, new Response.ErrorListener(){

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Any network or HTTP error from Volley clears the progress dialog and lets
                    // the user try again.
                    dlg.dismiss();
                    image.setImageResource(R.drawable.alert);
                    tvadvertencia.setText("Revise su Conexión  a Internet!!!");
                    advertencia.show();
                    btlogin.setVisibility(View.VISIBLE);

                }
            }){
                @Override
                protected Map<String, String> getParams()
                {
                    // Volley form-encodes these fields into the POST body; perfil is fixed and
                    // version is the local version resource sent for comparison.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("password", username.getText().toString());
                    params.put("imei", imei);
                    params.put("perfil", "4");
                    params.put("version",version);
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError
                {
                    // Declares the body as form-encoded to match how Volley encodes the getParams
                    // map.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type","application/x-www-form-urlencoded");
                    return params;
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    System.out.println("Oops. Timeout error!");
                    if (volleyError.networkResponse == null) {
                        if (volleyError.getClass().equals(TimeoutError.class)) {
                            System.out.println("Oops. Timeout error!");
                        }
                    }
                }
            };
            // Caching is off so each login attempt reaches the server and never reuses an earlier
            // reply.
            stringRequest.setShouldCache(false);
            addToQueue(stringRequest);

        }
        else{
            image.setImageResource(R.drawable.offline);
            tvadvertencia.setText("Sin Acceso a Internet");
            advertencia.show();
        }
        return "";
    } //Fin Metodo Sincronizar

    /**
     * Tags the request with this activity so it can be cancelled by tag, and recreates the queue
     * reference if it was lost.
     */
    public void addToQueue(Request request) {
        if (request != null) {
            request.setTag(this);
            if (fRequestQueue == null)
                fRequestQueue = volley.getRequestQueue();
            // Timeout of 1,200,000 ms, or 20 minutes, with one retry. With DefaultRetryPolicy's
            // multiplier of 1, the retry's timeout grows by 1,200,000 × 1, giving 2,400,000 ms for
            // the second attempt.
            request.setRetryPolicy(new DefaultRetryPolicy(1200000,
                    1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            onPreStartConnection();
            fRequestQueue.add(request); }
    }

    /**
     * Turns on the window's indeterminate progress indicator while a request is pending.
     */
    public void onPreStartConnection() {
        setProgressBarIndeterminateVisibility(true);
    }

    public void onConnectionFinished() {
        setProgressBarIndeterminateVisibility(false);
    }

    /**
     * Shared failure path for JSON and status errors: it clears both progress displays, shows the
     * login button again and shows a generic retry toast.
     */
    public void onConnectionFailed(String error) {
        setProgressBarIndeterminateVisibility(false);
        System.out.println("error " + error);
        dlg.dismiss();
        btlogin.setVisibility(View.VISIBLE);
        Toast.makeText(context, "Falla en la Sincronización Intentelo de Nuevo!!", Toast.LENGTH_LONG).show();
    }

    /**
     * Returns true when any reported interface is in the CONNECTED state; an empty array gives
     * false. It only sees link state, which is why Online checks the server as well.
     */
    public boolean checkNetworkStatus(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
        boolean connected = false;

        for(int i = 0; i < info.length; ++i) {
            if(info[i].getState() == NetworkInfo.State.CONNECTED) {
                connected = true;
            }
        }
        return connected;
    }

    /**
     * Fetches the address and returns its body with line breaks removed; any URL or I/O error
     * returns the empty string.
     */
    public static String getContents(String urlString) {
        try {
            URL url = new URL(urlString);
            URLConnection urlConnection = url.openConnection();
            return convertStreamToString(urlConnection.getInputStream());

        } catch (MalformedURLException e) {
            System.out.println("MALFORMED URL EXCEPTION");
        } catch (IOException e) {
            System.out.println("MALFORMED URL EXCEPTION");
        }

        return "";
    }

    /**
     * Reads the stream as UTF-8 line by line and joins the lines without separators, so a body of
     * "ab\ncd\n" becomes "abcd". The stream is closed in finally.
     */
    private static String convertStreamToString(InputStream inputStream) throws UnsupportedEncodingException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line = null;

        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }
    /****************************ASYNCTASK INTERNER*****************************************/
    public class Online extends AsyncTask<Void, Void, Boolean> {

        /**
         * Answers whether the ping page can be fetched and holds the expected text; Login blocks
         * on it with a 4-second limit.
         */
        private Activity context;

        Online(Activity context){
            this.context=context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {

            try {
                // Exact comparison after line breaks are stripped, so a trailing newline in the
                // page still matches but any other extra text does not.
                return getContents(conf.getPing()).equals("10");

            } catch (Exception e) {
                Log.d("", "Error: could not connect to host ");
            }
            return false;
        }

        @Override
        public void onPostExecute(Boolean finalResult) {
            super.onPostExecute(finalResult);
        }
    }
    /**
     * Uploads the backup over FTP off the main thread, then reports the outcome in onPostExecute,
     * which runs on the main thread.
     */
    private class cargaFtp extends AsyncTask<String, Void,Object> {
        private Activity context;

        cargaFtp(Activity context){
            this.context=context;
        }

        @Override
        protected String doInBackground(String... params)
        {
            // Uses FTP account settings written here directly rather than the ones stored in conf;
            // a failed connect leaves the upload to fail and resp false.
            ftpConnect("ftp.cobros-app.example","bcklite@cobros-app.example","SECRET_PLACEHOLDER", FTP.DEFAULT_PORT);
            // The remote path is the "bcklite/" folder plus the name built in the send dialog.
            resp = ftpUpload(dbruta, bdbck,"bcklite/");
            ftpDisconnect();
            return null;

        }
        @Override
        protected void onPostExecute(Object result) {
            // dialogmsj is the dialog shown just before execute was called in the send dialog.
            dialogmsj.dismiss();
            if (resp) {
                image.setImageResource(R.drawable.ok);
                tvadvertencia.setText("Archivo cargado Correctamente");
                advertencia.show();
            } else {
                Toast.makeText(Login.this, "Falla en la Carga", Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }

    }


    /**
     * Shared FTP client, replaced on each ftpConnect and used by ftpUpload and ftpDisconnect,
     * which must run in that order on one thread.
     */
    public FTPClient mFTPClient = null;
}
