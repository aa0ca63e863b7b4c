package com.fenvadex;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import net.sqlcipher.database.SQLiteDatabase;

import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** What the tests share: Login started the way MainActivity starts it, the local store, the toasts. */
final class TestSupport {

    private TestSupport() {
    }

    static Login login(String code) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Login.class);
        intent.putExtra("code", code);
        // setup() runs create, start and resume, so Login is on screen as it is after
        // MainActivity's tap.
        return Robolectric.buildActivity(Login.class, intent).setup().get();
    }

    /** A vendor's account in smartpay.db, made the way Login makes the store. */
    static SQLiteDatabase storeVendor(Login login, String clave, int idvend, String fecven) {
        // The key must match the one the tests open the store with and expect in the "dbkey"
        // extra.
        SQLiteDatabase db = login.InitializeSQLCipher("SECRET_PLACEHOLDER");
        Dbgestion dbgestion = new Dbgestion();
        // usua_idusua is idvend too. Two vendors need distinct idvend, or the insert fails and the
        // "1" it returns goes unchecked.
        dbgestion.insert(db, "insert into gen_usuario (usua_idusua, usua_idvend, usua_clave, usua_imei, usua_fecven,"
                + " usua_estado, usua_max, usua_aplicar) values (" + idvend + ", " + idvend + ", '" + clave
                + "', '', '" + fecven + "', 'A', '500000', 'S')");
        // sincro_clave starts at 0. Logging in writes the code there.
        dbgestion.insert(db, "insert into gen_sincro values ('S', " + idvend + ", 0, 0)");
        // The gen_saldos key is also idvend. Its date 2026-12-01 is what the backup names use.
        dbgestion.insert(db, "insert into gen_saldos values (" + idvend + ", " + idvend + ", '2026-12-01')");
        return db;
    }

    static String query(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        try {
            // Returns null when there is no row, so assertNull checks for absence. The cursor is
            // closed either way.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * The FTP server that the code's host name reaches through the hosts file of surefire's argLine,
     * with the backup account (Login) and the summary account (ValidaActivity, as Login sets it),
     * both at the root that holds each one's folder.
     */
    static FakeFtpServer ftpServer() {
        FakeFtpServer ftp = new FakeFtpServer();
        ftp.setServerControlPort(21);
        UnixFakeFileSystem files = new UnixFakeFileSystem();
        // Uploads go into these two folders, so they are created up front.
        files.add(new DirectoryEntry("/bcklite"));
        files.add(new DirectoryEntry("/v14"));
        ftp.setFileSystem(files);
        ftp.addUserAccount(new UserAccount("bcklite@cobros-app.example", "SECRET_PLACEHOLDER", "/"));
        ftp.addUserAccount(new UserAccount("v14@cobros-app.example", "FTP_PASSWORD_PLACEHOLDER", "/"));
        // start() serves in the background. Each test class stops it in @After.
        ftp.start();
        return ftp;
    }

    /** The device's networks, as Login and ValidaActivity list them. */
    static ShadowConnectivityManager networks() {
        return Shadows.shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    private static void network(int type, NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
        // Entries are kept per type, so setting a type replaces its earlier entry.
        networks().setNetworkInfo(type, ShadowNetworkInfo.newInstance(detailed, type, 0, true, state));
    }

    /** The mobile and wifi networks, disconnected. */
    static void disconnect() {
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            network(type, NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
        }
    }

    /** A connected ethernet network, listed after mobile and wifi. */
    static void connectEthernet() {
        network(ConnectivityManager.TYPE_ETHERNET, NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
    }

    /** Runs the main looper until done holds (the app's background work answers there), 10 s at most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms make up the 10 s bound. The last idle runs whatever arrived after
        // the final check.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of Login's latest custom toast (toast_layout). */
    static String toast() {
        // Only the custom layout has R.id.text, so this fails on a plain toast. Tests read those
        // with getTextOfLatestToast.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }
}
