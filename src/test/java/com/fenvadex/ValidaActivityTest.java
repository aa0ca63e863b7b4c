/*
 * Tests ValidaActivity, the closing check screen. It is started with the server's and the device's
 * figures as &-separated lists, along with vendor, date and cash extras. Setup starts the FTP
 * server, stores vendor 7 and logs in once so the settings are written; cierre then builds the
 * screen and waits for its first toast. The tests check both figure columns and the image upload,
 * the inconsistent case with its back button, and how the upload depends on the server and the
 * network.
 */
package com.fenvadex;

import static com.fenvadex.TestSupport.await;
import static com.fenvadex.TestSupport.login;
import static com.fenvadex.TestSupport.storeVendor;
import static com.fenvadex.TestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The closing check screen, its upload, and its back button. */
@RunWith(RobolectricTestRunner.class)
public class ValidaActivityTest {

    private FakeFtpServer ftp;

    @Before
    public void loggedInAndServer() {
        ftp = TestSupport.ftpServer();
        Login login = login("1234");
        storeVendor(login, "1234", 7, "2099-12-31");
        // The offline login runs Login far enough to write the settings that ValidaActivity reads
        // for its upload.
        login.findViewById(R.id.btlogin).performClick();
        // Without this reset, cierre's wait could return on a toast left by the login.
        ShadowToast.reset();
    }

    @After
    public void stop() {
        ftp.stop();
    }

    private static ValidaActivity cierre(String respuesta, String estado) throws InterruptedException {
        // Each local figure is one more than the server's, so the assertions can tell which column
        // shows which list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ValidaActivity.class)
                .putExtra("respuesta", respuesta)
                .putExtra("respuestalocal", "0&11&21&31&41&51&61&71")
                .putExtra("estado", estado)
                .putExtra("vendedor", "Vendedor 7")
                .putExtra("fechainicial", "2026-12-12")
                .putExtra("usua_info", "N")
                .putExtra("cajainicial", "1000")
                .putExtra("max", "500000")
                .putExtra("aplicar", "S")
                .putExtra("sald_idsald", "3")
                .putExtra("vend_idvend", "7");
        ValidaActivity valida = Robolectric.buildActivity(ValidaActivity.class, intent).setup().get();
        // The screen uploads on its own after setup, so the wait ends at the upload's toast or
        // after about ten seconds.
        await(() -> ShadowToast.shownToastCount() > 0);
        return valida;
    }

    private static String text(ValidaActivity valida, int id) {
        return ((TextView) valida.findViewById(id)).getText().toString();
    }

    @Test
    public void showsBothFiguresAndUploadsTheScreen() throws Exception {
        // Tracing the lists: position 1 fills new sales (11 local, 10 server), 2 expenses, 3
        // income, 4 collections, 5 sales, 6 balance and 7 withdrawals. Position 0 is not shown
        // among the figures.
        ValidaActivity valida = cierre("0&10&20&30&40&50&60&70", "C");
        assertEquals("Correcta", text(valida, R.id.estadovalida));
        assertEquals("Vendedor 7", text(valida, R.id.txttitulo));
        assertEquals("2026-12-12", text(valida, R.id.txtfecha));
        assertEquals("1000", text(valida, R.id.txtcaja));
        assertEquals("11 10", text(valida, R.id.tatalventasnuevaslocal) + " " + text(valida, R.id.tatalventasnuevasserver));
        assertEquals("51 50", text(valida, R.id.tatalventaslocal) + " " + text(valida, R.id.tatalventasserver));
        assertEquals("71 70", text(valida, R.id.tatalretiroslocal) + " " + text(valida, R.id.tatalretirosserver));
        assertEquals("21 20", text(valida, R.id.tatalegresoslocal) + " " + text(valida, R.id.tatalegresosserver));
        assertEquals("31 30", text(valida, R.id.tatalingresoslocal) + " " + text(valida, R.id.tatalingresosserver));
        assertEquals("41 40", text(valida, R.id.tatalrecaudolocal) + " " + text(valida, R.id.tatalrecaudoserver));
        assertEquals("61 60", text(valida, R.id.tatalsaldolocal) + " " + text(valida, R.id.tatalsaldoserver));
        assertEquals("Cierre y Sincronización Correcta",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("Resumen de Liquidación Cargado Correctamente", toast());
        // The image name joins vend_idvend 7 and sald_idsald 3, and the same name is uploaded
        // under /v14.
        assertTrue(new File(valida.getExternalFilesDir(null), "7-3.png").length() > 0);
        assertTrue(ftp.getFileSystem().exists("/v14/7-3.png"));

        // After a correct closing, the back button starts MainActivity with the accesscierre
        // message.
        valida.findViewById(R.id.btatrast).performClick();
        Intent next = shadowOf(valida).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("accesscierre", next.getStringExtra("mensaje"));
    }

    @Test
    public void inconsistentServerFiguresGoBackToTheSummary() throws Exception {
        // Both the leading field of respuesta and the estado extra differ from the correct case
        // here.
        ValidaActivity valida = cierre("1&10&20&30&40&50&60&70", "I");
        assertEquals("Inconsistente", text(valida, R.id.estadovalida));
        assertEquals("Error Inconsistencia de Datos en el Servidor",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        valida.findViewById(R.id.btatrast).performClick();
        Intent next = shadowOf(valida).getNextStartedActivity();
        assertEquals(ResumeActivityOff.class.getName(), next.getComponent().getClassName());
        // The extras are joined with spaces, so the empty msjadmin shows up as two spaces before
        // vrf, which is read as a string extra holding 0.
        assertEquals("access 500000 7 S  0", String.join(" ", next.getStringExtra("mensaje"), next.getStringExtra("max"),
                next.getStringExtra("vend_idvend"), next.getStringExtra("aplicar"), next.getStringExtra("msjadmin"),
                next.getStringExtra("vrf")));
        // Going back from the inconsistent case also finishes this screen.
        assertTrue(valida.isFinishing());
    }

    @Test
    public void uploadNeedsTheServerAndAnyConnectedNetwork() throws Exception {
        ftp.stop();
        cierre("0&10&20&30&40&50&60&70", "C");
        // A stopped FTP server gives the load failure, read as plain toast text.
        assertEquals("Falla en la Carga", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        TestSupport.disconnect();
        cierre("0&10&20&30&40&50&60&70", "C");
        // With mobile and wifi disconnected, the upload stops before connecting.
        assertEquals("Sin Acceso a Internet", toast());

        ShadowToast.reset();
        // A new server replaces the stopped one, and ethernet alone is then enough for the upload
        // to succeed.
        ftp = TestSupport.ftpServer();
        TestSupport.connectEthernet();
        cierre("0&10&20&30&40&50&60&70", "C");
        assertEquals("Resumen de Liquidación Cargado Correctamente", toast());
    }
}
