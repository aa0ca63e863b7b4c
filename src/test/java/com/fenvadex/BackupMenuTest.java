/*
 * Robolectric tests for Login's menu item 1. Each one opens the item's dialog, types a code,
 * confirms, and waits until a toast appears. Setup starts the fake FTP server, starts Login with
 * code 1234 and stores vendor 7; teardown stops the server. The tests check the success toast with
 * the local copy and remote file, and the messages for a wrong code, a stopped server, no network
 * and an empty gen_saldos table.
 */
package com.fenvadex;

import static com.fenvadex.TestSupport.await;
import static com.fenvadex.TestSupport.login;
import static com.fenvadex.TestSupport.storeVendor;
import static com.fenvadex.TestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Menu "Enviar Base de Datos" copies smartpay.db to external storage and uploads it by FTP. */
@RunWith(RobolectricTestRunner.class)
public class BackupMenuTest {

    private FakeFtpServer ftp;
    private Login login;

    @Before
    public void storeAndServer() {
        ftp = TestSupport.ftpServer();
        login = login("1234");
        storeVendor(login, "1234", 7, "2026-12-01");
    }

    @After
    public void stop() {
        // Stopping frees control port 21, which the next test's server binds again.
        ftp.stop();
    }

    private void send(String code) throws InterruptedException {
        // RoboMenuItem only carries the item id, so Login's handler is called directly and no real
        // menu is shown.
        login.onOptionsItemSelected(new RoboMenuItem(1));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The idle runs the click's posted work on the main looper. await then polls for up to
        // about ten seconds while the upload answers from the background.
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> ShadowToast.shownToastCount() > 0);
    }

    @Test
    public void userCodeUploadsTheBackup() throws Exception {
        send("1234");
        assertEquals("Archivo cargado Correctamente", toast());
        // The local copy's name joins vendor id 7 with a stored date without dashes, while the
        // remote name under /bcklite keeps the dashes.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "smartbck7_20261201.db").isFile());
        assertTrue(ftp.getFileSystem().exists("/bcklite/smartbck7_2026-12-01.db"));
    }

    @Test
    public void failuresSayWhy() throws Exception {
        send("4321");
        assertEquals("Codigo Incorrecto!!!", toast());

        // Toasts are reset between cases so each read belongs to that step only.
        ShadowToast.reset();
        ftp.stop();
        send("1234");
        // This message is read as the plain toast text rather than through TestSupport.toast,
        // which reads the custom layout.
        assertEquals("Falla en la Carga", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        TestSupport.disconnect();
        send("1234");
        assertEquals("Sin Acceso a Internet", toast());

        ShadowToast.reset();
        // Emptying gen_saldos also ends in the load failure, so the backup depends on a gen_saldos
        // row for the vendor.
        login.InitializeSQL("SECRET_PLACEHOLDER").execSQL("delete from gen_saldos");
        send("1234");
        assertEquals("Falla en la Carga", ShadowToast.getTextOfLatestToast());
    }
}
