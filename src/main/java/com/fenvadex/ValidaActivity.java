/*
 * Shows the result of a closing check by comparing '&'-separated local and server totals from the
 * launching Intent, and announces the outcome in a non-cancelable dialog. After layout, print
 * draws the pantalla view into a PNG in the app's external files directory. If any network reports
 * CONNECTED, cargaFtp then connects, uploads that file into a folder named after the lowercased
 * server, and disconnects. saveImage sets ruta and archivo and the upload reads them later, while
 * resp carries the upload result from the worker thread to onPostExecute. The back button leads to
 * MainActivity when the server code is "0" and to ResumeActivityOff otherwise.
 */
package com.fenvadex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Actividad Validacion de cierre
 */

public class ValidaActivity extends AppCompatActivity {

    private Bundle parametros;
    /**
     * Server and local responses split on "&". Index 0 of detalle is a status code where "0" means
     * success, and indexes 1 to 7 are shown as totals.
     */
    private String detalle[], detallelocal[];
    /**
     * ruta is the absolute PNG path and archivo its bare name, both filled by saveImage before the
     * upload reads them. max and aplicar are copied from the extras and forwarded by salir.
     */
    private String estado, ruta, archivo, max, aplicar;
    private Bitmap myBitmap;
    private RelativeLayout relativeLayout;
    private Configuracion conf;
    /**
     * Written by cargaFtp on its worker thread and read in its onPostExecute, so it only holds the
     * upload result once that task has finished.
     */
    private boolean resp;
    //Declare ftpclient object globally 
    public FTPClient mFTPClient = null;
    /**
     * Custom toast reused for both the offline warning and the upload success, with image and
     * tvadvertencia set before each show.
     */
    private Toast advertencia;
    private TextView tvadvertencia;
    private ImageView image;

    AlertDialog.Builder dlgconfirma;

    /**
     * Shared back-button listener, set in onCreate and set again after the upload finishes.
     */
    View.OnClickListener btcerrarclick = new View.OnClickListener() {
        public void onClick(View v) {

            salir();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar ab = getSupportActionBar();
        ab.setIcon(R.mipmap.barra);
        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ColorDrawable colorDrawable
                = new ColorDrawable(Color.parseColor("#c0c0c0"));
        ab.setBackgroundDrawable(colorDrawable);

        setContentView(R.layout.activity_valida);

        conf = new Configuracion(this);
        ab.setTitle(" ::" + conf.getServer() + ":.");

        // The string extras read below are required; a missing one makes the chained split, equals
        // or toString call throw.
        parametros = this.getIntent().getExtras();
        // For example "0&10&2&3&4&5&6&7" gives detalle[0] = "0" and detalle[7] = "7".
        detalle = parametros.getString("respuesta").split("&");
        // Any estado other than "C" is shown as Inconsistente.
        estado = parametros.getString("estado").equals("C") ? "Correcta" : "Inconsistente";
        detallelocal = parametros.getString("respuestalocal").split("&");
        // Creamos el LayoutInflater
        LayoutInflater inflater = LayoutInflater.from(this);

        // Inflamos el layout
        View layout = inflater.inflate(R.layout.toast_layout, null);

        // Referenciamos el Layout Raiz
        View toastRootView = layout.findViewById(R.id.toast_layout_root);

        image = layout.findViewById(R.id.image);

        tvadvertencia = layout.findViewById(R.id.text);

        advertencia = new Toast(this);

        advertencia.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        // This call replaces the gravity set on the line above, so the toast is centered both
        // vertically and horizontally.
        advertencia.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
        advertencia.setDuration(Toast.LENGTH_LONG);

        // Añadimos el layout inflado
        advertencia.setView(toastRootView);

        ((TextView) findViewById(R.id.estadovalida)).setText(estado);
        ((TextView) findViewById(R.id.txttitulo)).setText(parametros.getString("vendedor").toString());
        ((TextView) findViewById(R.id.txtfecha)).setText(parametros.getString("fechainicial").toString());

        // These views are filled only when usua_info is "N"; otherwise they keep their layout
        // defaults. Each row pairs the local and server value at the same index, so both arrays
        // need at least eight fields or an ArrayIndexOutOfBoundsException is thrown.
        if (parametros.getString("usua_info").toString().equals("N")) {
            ((TextView) findViewById(R.id.txtcaja)).setText(parametros.getString("cajainicial").toString());
            ((TextView) findViewById(R.id.tatalventasnuevaslocal)).setText(detallelocal[1]);
            ((TextView) findViewById(R.id.tatalventasnuevasserver)).setText(detalle[1]);

            ((TextView) findViewById(R.id.tatalventaslocal)).setText(detallelocal[5]);
            ((TextView) findViewById(R.id.tatalventasserver)).setText(detalle[5]);

            ((TextView) findViewById(R.id.tatalretiroslocal)).setText(detallelocal[7]);
            ((TextView) findViewById(R.id.tatalretirosserver)).setText(detalle[7]);
            ((TextView) findViewById(R.id.tatalegresoslocal)).setText(detallelocal[2]);
            ((TextView) findViewById(R.id.tatalegresosserver)).setText(detalle[2]);
            ((TextView) findViewById(R.id.tatalingresoslocal)).setText(detallelocal[3]);
            ((TextView) findViewById(R.id.tatalingresosserver)).setText(detalle[3]);
            ((TextView) findViewById(R.id.tatalrecaudolocal)).setText(detallelocal[4]);
            ((TextView) findViewById(R.id.tatalrecaudoserver)).setText(detalle[4]);
            ((TextView) findViewById(R.id.tatalsaldolocal)).setText(detallelocal[6]);
            ((TextView) findViewById(R.id.tatalsaldoserver)).setText(detalle[6]);
        }

        max = parametros.getString("max").toString();
        aplicar = parametros.getString("aplicar").toString();

        // The dialog text depends only on the server status detalle[0], independently of estado.
        String mensaje = detalle[0].equals("0") ? "Cierre y Sincronización Correcta"
                : "Error Inconsistencia de Datos en el Servidor";

        dlgconfirma = new AlertDialog.Builder(this);
        dlgconfirma.setTitle("Confirmación");
        dlgconfirma.setMessage(mensaje);
        dlgconfirma.setCancelable(false);
        dlgconfirma.setIcon(R.drawable.alert);
        // The positive button only dismisses; setCancelable(false) blocks closing the dialog any
        // other way.
        dlgconfirma.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
            }
        });
        dlgconfirma.show();

        // The listener is set here so leaving works even when no upload runs, for example when
        // offline or when the capture failed.
        Button mBtAtras = findViewById(R.id.btatrast);
        mBtAtras.setOnClickListener(btcerrarclick);

        // Must run after setContentView and the toast setup, because its runnable uses
        // relativeLayout, image and tvadvertencia.
        print();
    }

    public void print() {
        relativeLayout = findViewById(R.id.pantalla);
        // Posting defers the capture until after layout, since captureScreen sizes the bitmap from
        // the measured dimensions, which are zero before measuring.
        relativeLayout.post(new Runnable() {
            public void run() {
                myBitmap = captureScreen(relativeLayout);
                try {
                    // A null bitmap skips both saving and uploading, with no message shown.
                    if (myBitmap != null) {
                        saveImage(myBitmap);

                        // The upload starts only after saveImage has set ruta and archivo. The
                        // offline branch keeps the PNG on disk without uploading it.
                        if (checkNetworkStatus(ValidaActivity.this)) {
                            new cargaFtp(ValidaActivity.this).execute();
                        }

                        else {
                            image.setImageResource(R.drawable.offline);

                            tvadvertencia.setText("Sin Acceso a Internet");

                            advertencia.show();
                        }

                    }
                } catch (IOException e) {
                    // An IOException from saveImage lands here, and no upload is started.
                    e.printStackTrace();
                    Toast.makeText(ValidaActivity.this, "Falla en la Carga", Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    //Method to disconnect from FTP server.
    public boolean ftpDisconnect() {
        // Logs out and then disconnects. If either step throws, disconnect is retried once with
        // its error ignored, and false is returned.
        try {
            mFTPClient.logout();
            mFTPClient.disconnect();
        } catch (Exception e) {
            Log.d("", "Error occurred while disconnecting from ftp server.");
            try {
                mFTPClient.disconnect();
            } catch (IOException ex) {}
            return false;
        }
        return true;
    }


    //Method to upload the file from local path to ftp server
    public boolean ftpUpload(String srcFilePath, String desFileName, String desDirectory) {
        // Stays false when the local file cannot be opened or storeFile throws. The remote path is
        // desDirectory joined directly to desFileName, so the directory must end with a separator,
        // as cargaFtp's trailing "/" provides.
        boolean status = false;
//construct source file
        try (FileInputStream srcFileStream = new FileInputStream(srcFilePath)) {

//Upload file
            status = mFTPClient.storeFile(desDirectory + desFileName, srcFileStream);
        } catch (Exception e) {
            Log.d("", "upload failed");
        }

        return status;
    }

    // FTP Connect Method
    public boolean ftpConnect(String host, String username, String password, int port) {
        // Returns true only when the server greeting is a positive completion reply and login
        // succeeds. Binary type and passive mode are set even when login fails. Any exception,
        // such as an unknown host or a timeout, yields false and leaves the new client in
        // mFTPClient.
        boolean status = false;
        try {
            mFTPClient = new FTPClient();
//connecting to the host
            mFTPClient.connect(host, port);
// now check the reply code, if positive mean connection success
            if (FTPReply.isPositiveCompletion(mFTPClient.getReplyCode())) {
//login using username & password
                boolean login = mFTPClient.login(username, password);
                /*
                 * Set File Transfer Mode
                 *
                 * Binary mode avoids corrupting the uploaded image.
                 */
                mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);

                // Passive mode makes the client open each data connection to the server rather
                // than accepting one from it.
                mFTPClient.enterLocalPassiveMode();

                status = login;
            }
        } catch (Exception e) {
            Log.d("", "Error: could not connect to host " + host);
        }
        return status;
    }


    /**
     * Draws the view into a new ARGB_8888 bitmap of its measured size, so a 1080x1920 view needs
     * 1080*1920*4 = 8,294,400 bytes. createBitmap throws on a zero width or height, and the catch
     * turns that into a null result.
     */
    public static Bitmap captureScreen(View v) {
        Bitmap screenshot = null;
        try {
            if (v != null) {
                screenshot = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(screenshot);
                v.draw(canvas);
            }
        } catch (Exception e) {
            Log.d("ScreenShotActivity", "Failed to capture screenshot because:" + e.getMessage());
        }
        return screenshot;
    }

    /**
     * The file is named after the configured code, a dash, the sald_idsald extra and ".png"; code
     * "07" with id "153" gives "07-153.png". An existing file with that name is overwritten, and
     * PNG is lossless, so the quality of 40 is ignored.
     */
    public void saveImage(Bitmap bmp) throws IOException {
        String strDirectory = this.getExternalFilesDir(null).getAbsolutePath();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 40, bytes);

        File f = new File(strDirectory + File.separator
                + conf.getCodigo() + "-" + parametros.getString("sald_idsald").toString()  +   ".png");

        // ruta must match f's path because the upload opens the file from ruta.
        ruta = strDirectory + File.separator + conf.getCodigo() + "-" + parametros.getString("sald_idsald").toString() + ".png";
        archivo = conf.getCodigo() + "-" + parametros.getString("sald_idsald").toString() + ".png";
        f.createNewFile();
        try (FileOutputStream fo = new FileOutputStream(f)) {
            fo.write(bytes.toByteArray());
        }

    }

    public void salir() {
         // Any status other than "0" opens ResumeActivityOff with max, vend_idvend, aplicar and
         // fixed markers, while "0" goes through login. Both paths finish this activity.
         if (!detalle[0].equals("0") ) {

                Intent pasar = new Intent(ValidaActivity.this, ResumeActivityOff.class);
                pasar.putExtra("mensaje", "access");
                pasar.putExtra("max", max);
                pasar.putExtra("vend_idvend", parametros.getString("vend_idvend").toString());
                pasar.putExtra("aplicar", aplicar);
                pasar.putExtra("msjadmin", "");
                pasar.putExtra("vrf", "0");
                startActivity(pasar);
                finish();
             }
         else if (detalle[0].equals("0")) {

             login();
        }

    }

    /**
     * Returns true if any network that getAllNetworkInfo reports is CONNECTED, and false for an
     * empty array. It does not test whether the FTP host is reachable.
     */
    public boolean checkNetworkStatus(Context context) {

        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfo = connMgr.getAllNetworkInfo();
        boolean netStatus = false;
        for (int i = 0; i < networkInfo.length; i++) {
            if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED)
                netStatus = true;
                    }

        return netStatus;
    }


    /**
     * Returns the body with line breaks removed, or "" on a malformed URL or an I/O failure, so
     * callers cannot tell an empty response from an error.
     */
    public static String getContents(String url) {
        try {
            URL url2 = new URL(url);
            InputStream input = url2.openConnection().getInputStream();
            return convertStreamToString(input);
        } catch (MalformedURLException ex) {
            System.out.println("MALFORMED URL EXCEPTION");
        } catch (IOException ex) {
            System.out.println("MALFORMED URL EXCEPTION");
        }
        return "";
    }



    /**
     * readLine strips line terminators, so a body of "1\n0" becomes "10". The stream is closed in
     * finally, and a read error returns whatever was read before it.
     */
    private static String convertStreamToString(InputStream is) throws UnsupportedEncodingException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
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
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }


    /**
     * Starts MainActivity and finishes this activity so Back does not return here.
     */
    public void login() {

        Intent pasar = new Intent(ValidaActivity.this, MainActivity.class);
        pasar.putExtra("mensaje", "accesscierre");
        startActivity(pasar);
        finish();


    }

 /**
  * Fetches the configured ping URL on a worker thread and yields true only when the joined body
  * equals "10"; onPostExecute does nothing with the result.
  */
 public class Online extends AsyncTask<Void, Void, Boolean> {

        private Activity context;

        Online(Activity context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            boolean online = false;

            try {

                String returnString = getContents(conf.getPing());

                // Because convertStreamToString joins lines, a body of "1\n0" also matches.
                online = returnString.equals("10");
            } catch (Exception e) {
                Log.d("", "Error: could not connect to host ");
            }
            return online;
        }

        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Runs connect, upload and disconnect in that order on a worker thread, then reports the
     * result on the UI thread.
     */
    private class cargaFtp extends AsyncTask<String, Void, Object> {
        private Activity context;

        cargaFtp(Activity context) {

            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {

            // The connect result is ignored. After a failed connect, storeFile returns false or
            // throws inside ftpUpload, so resp ends false.
            ftpConnect(conf.getFtp(), conf.getUserFtp(), conf.getPassFtp(), FTP.DEFAULT_PORT);
            resp =  ftpUpload(ruta, archivo, conf.getServer().toLowerCase() + "/");
            ftpDisconnect();
            return null;
        }

        @Override
        protected void onPostExecute(Object a) {
            // Both branches set the listener again and show the back button, so the user can leave
            // whether or not the upload worked.
            if (resp) {
                image.setImageResource(R.drawable.ok);

                tvadvertencia.setText("Resumen de Liquidación Cargado Correctamente");

                advertencia.show();

                Button mBtAtras = findViewById(R.id.btatrast);
                mBtAtras.setOnClickListener(btcerrarclick);
                mBtAtras.setVisibility(View.VISIBLE);

            } else {

                Toast.makeText(ValidaActivity.this, "Falla en la Carga", Toast.LENGTH_LONG).show();
                Button mBtAtras = findViewById(R.id.btatrast);
                mBtAtras.setOnClickListener(btcerrarclick);
                mBtAtras.setVisibility(View.VISIBLE);

            }
            super.onPostExecute(a);
        }
    }





}
