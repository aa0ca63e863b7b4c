/*
 * Tests Login's menu item 0, which takes a code in a dialog and deletes the rows of the vendor
 * whose stored clave matches it. The first test stores two vendors and a sale, then checks that
 * only vendor 7's user, saldo and sale rows are gone while vendor 8's stay. The second checks that
 * an unknown code or a blank one leaves the store untouched.
 */
package com.fenvadex;

import static com.fenvadex.TestSupport.login;
import static com.fenvadex.TestSupport.query;
import static com.fenvadex.TestSupport.storeVendor;
import static com.fenvadex.TestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Menu "Eliminar Base de Datos" deletes one vendor's rows. */
@RunWith(RobolectricTestRunner.class)
public class DeleteDatabaseMenuTest {

    private static void reset(Login login, String code) {
        login.onOptionsItemSelected(new RoboMenuItem(0));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The assertions read the toast and the rows right after this idle, with no polling, so
        // the delete finishes on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void knownCodeDeletesThatVendorsRowsOnly() {
        Login login = login("1234");
        SQLiteDatabase db = storeVendor(login, "1234", 7, "2099-12-31");
        storeVendor(login, "4321", 8, "2099-12-31");
        // A sale row for vendor 7 shows that the deletion reaches tables beyond gen_usuario and
        // gen_saldos.
        new Dbgestion().insert(db, "insert into gen_ventas values (1, 7)");
        reset(login, "1234");

        assertEquals("Base de Datos Borrada Correctamente", toast());
        assertNull(query(db, "select usua_clave from gen_usuario where usua_idvend=7"));
        assertNull(query(db, "select sald_idsald from gen_saldos where sald_idvend=7"));
        // The only sale belonged to vendor 7, so a count of 0 means it was deleted.
        assertEquals("0", query(db, "select count(*) from gen_ventas"));
        assertEquals("4321", query(db, "select usua_clave from gen_usuario where usua_idvend=8"));
        assertEquals("8", query(db, "select sald_idvend from gen_saldos"));
    }

    @Test
    public void unknownOrEmptyCodeDeletesNothing() {
        Login login = login("1234");
        SQLiteDatabase db = storeVendor(login, "1234", 7, "2099-12-31");
        reset(login, "9999");
        assertEquals("Codigo Incorrecto!!!", toast());
        // A single space gets the empty-code message, not the wrong-code one, so the input counts
        // as empty after trimming.
        reset(login, " ");
        assertEquals("Ingrese Codigo!!!", toast());
        assertEquals("1234", query(db, "select usua_clave from gen_usuario"));
    }
}
