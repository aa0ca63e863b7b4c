/*
 * Runs Login for codes the local store lacks, against a WsLoginServer on the port in the
 * http.proxyPort property, serving the accounts in cuentas.csv, with a fixed ANDROID_ID for the
 * device. tap starts Login, presses the button, and waits until Login finishes, a toast shows, or
 * the latest dialog is no longer a progress dialog. The tests cover a first login that builds the
 * store, refusals, unreachable or silent servers, malformed replies, and a server version that
 * triggers the update prompt.
 */
package com.fenvadex;

import static com.fenvadex.TestSupport.await;
import static com.fenvadex.TestSupport.login;
import static com.fenvadex.TestSupport.query;
import static com.fenvadex.TestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import wslogin.WsLoginServer;

/** A code that the local store lacks logs in through the login web service (stubs/wslogin). */
@RunWith(RobolectricTestRunner.class)
public class OnlineLoginTest {

    private HttpServer server;

    @Before
    public void deviceAndServer() throws Exception {
        // This ANDROID_ID is what the first online login stores as usua_imei.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "equipo-prueba");
        // The update test later serves a different version string to bring up the prompt.
        serve("62");
    }

    /** The stand-in, where the JVM's proxy settings (surefire's argLine) send the app's requests. */
    private void serve(String version) throws Exception {
        // The running server is stopped first so that the new one can bind the same port.
        if (server != null) {
            server.stop(0);
        }
        // The port comes from the http.proxyPort system property, so requests sent through that
        // proxy reach this server whatever host they name.
        server = WsLoginServer.start(Integer.getInteger("http.proxyPort"), Paths.get("stubs/wslogin/cuentas.csv"), version);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static Login tap(String code) throws InterruptedException {
        Login login = login(code);
        login.findViewById(R.id.btlogin).performClick();
        // Each condition matches one outcome: success finishes Login, a failure shows a toast, and
        // the update prompt replaces the progress dialog. await gives up after about ten seconds.
        await(() -> login.isFinishing() || ShadowToast.shownToastCount() > 0
                || !(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog));
        return login;
    }

    @Test
    public void knownCodeCreatesTheStoreAndOpensHome() throws Exception {
        Login login = tap("1234");
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivityOff.class.getName(), home.getComponent().getClassName());
        assertEquals("access", home.getStringExtra("mensaje"));
        assertEquals("500000", home.getStringExtra("max"));
        assertEquals("S", home.getStringExtra("aplicar"));
        assertEquals("", home.getStringExtra("msjadmin"));
        assertEquals("SECRET_PLACEHOLDER", home.getStringExtra("dbkey"));

        // InitializeSQL with the same key reopens the store that the online login wrote.
        SQLiteDatabase db = login.InitializeSQL("SECRET_PLACEHOLDER");
        assertEquals("equipo-prueba", query(db, "select usua_imei from gen_usuario where usua_clave='1234'"));
        assertEquals("7", query(db, "select sald_idvend from gen_saldos"));
        // The columns are joined into one string, so a single query checks the whole gen_sincro
        // row: state S, vendor 7, clave 1234 and 0 pending.
        assertEquals("S/7/1234/0", query(db, "select sincro_estado || '/' || sincro_idvend || '/' || sincro_clave"
                + " || '/' || sincro_pendientes from gen_sincro"));

        server.stop(0);
        // With the server stopped, the same code now logs in offline, so the online login left a
        // usable local account behind.
        assertEquals("offline", shadowOf(tap("1234")).getNextStartedActivity().getStringExtra("mensaje"));
    }

    @Test
    public void refusedOrUnreachableLoginShowsWhy() throws Exception {
        Login login = tap("9999");
        // A refusal from the server gives this text, which differs from the local store's "Codigo
        // Incorrecto!!!".
        assertEquals("Codigo Incorrecto", toast());
        assertFalse(login.isFinishing());

        ShadowToast.reset();
        server.stop(0);
        // A stopped server gives the same message as having no network.
        tap("1234");
        assertEquals("Sin Acceso a Internet", toast());

        ShadowToast.reset();
        serve("62");
        // With the server running again, disconnected mobile and wifi alone bring the no-internet
        // message.
        TestSupport.disconnect();
        tap("1234");
        assertEquals("Sin Acceso a Internet", toast());
    }

    @Test
    public void anyConnectedNetworkReachesTheServer() throws Exception {
        TestSupport.disconnect();
        // Only ethernet is connected and the login still reaches the server, so the network check
        // is not limited to mobile or wifi.
        TestSupport.connectEthernet();
        tap("9999");
        assertEquals("Codigo Incorrecto", toast());

        ShadowToast.reset();
        // Clearing every network leaves ethernet as the only one listed, and the login still
        // succeeds.
        TestSupport.networks().clearAllNetworks();
        TestSupport.connectEthernet();
        assertTrue(tap("1234").isFinishing());
    }

    @Test
    public void pingThatNeverAnswersGivesUpBeforeTheScreenFreezes() throws Exception {
        server.stop(0);
        // The socket accepts connections into its backlog of 50 but never reads or answers, so the
        // request hangs until Login's own timeout.
        try (ServerSocket silent = new ServerSocket(Integer.getInteger("http.proxyPort"), 50, InetAddress.getLoopbackAddress())) {
            // the listener closes after 10 s, which also ends a wait that has no bound
            Executors.newSingleThreadScheduledExecutor().schedule(() -> { silent.close(); return null; }, 10, TimeUnit.SECONDS);
            long start = System.nanoTime();
            tap("1234");
            assertEquals("Sin Acceso a Internet", toast());
            // Finishing in under 8 s, before the listener closes at 10 s, shows that Login gave up
            // on its own.
            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(8));
        }
    }

    @Test
    public void faultyRepliesEndTheSync() throws Exception {
        // The three replies are an empty object, a status 200 with one empty Registros record, and
        // a reply that is not JSON.
        for (String reply : new String[] {"{}", "{\"status\":\"200\",\"Registros\":\"[{}]\"}", "<html>"}) {
            server.stop(0);
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
            server.createContext("/", exchange -> {
                // tester.html gets a fixed body so that step passes, and every other path gets the
                // faulty reply, so the failure shows up in the sync step.
                byte[] body = (exchange.getRequestURI().getPath().endsWith("/tester.html") ? "10" : reply)
                        .getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            ShadowToast.reset();
            Login login = tap("1234");
            // reply is the assertion message, so a failure names the reply that caused it.
            assertEquals(reply, "Falla en la Sincronización Intentelo de Nuevo!!", ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, login.findViewById(R.id.btlogin).getVisibility());
            // The progress dialog must be dismissed after a failure, not left on screen.
            assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void newVersionPromptsForTheUpdate() throws Exception {
        // A version other than the one served in setup makes Login ask about the update.
        serve("63");
        Login login = tap("1234");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Aplicar Nueva Actualización del Sistema ?", shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the prompt opens the package's store page.
        assertEquals("market://details?id=com.fenvadex", shadowOf(login).getNextStartedActivity().getDataString());

        // Pressing the button again brings up the prompt again. Declining it lets the next press
        // finish the login with access.
        login.findViewById(R.id.btlogin).performClick();
        // Waits for a dialog that is neither the first prompt nor a progress dialog, which is the
        // repeated prompt.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != prompt
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        login.findViewById(R.id.btlogin).performClick();
        await(login::isFinishing);
        assertEquals("access", shadowOf(login).getNextStartedActivity().getStringExtra("mensaje"));
    }
}
