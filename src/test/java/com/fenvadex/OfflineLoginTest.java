/*
 * Tests Login's button for a code already held in smartpay.db. Login opens HomeActivityOff with
 * offline extras, finishes, writes the code into that vendor's gen_sincro row, and adds four
 * columns to gen_usuario. A second login must not add those columns again. An empty code gets a
 * toast and leaves the button visible.
 */
package com.fenvadex;

import static com.fenvadex.TestSupport.login;
import static com.fenvadex.TestSupport.query;
import static com.fenvadex.TestSupport.storeVendor;
import static com.fenvadex.TestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A code that smartpay.db holds logs in without network. */
@RunWith(RobolectricTestRunner.class)
public class OfflineLoginTest {

    @Test
    public void storedCodeOpensHomeOfflineAndMigratesOnce() {
        Login login = login("1234");
        // No HTTP server is started in this file, so this path cannot depend on one.
        SQLiteDatabase db = storeVendor(login, "1234", 7, "2099-12-31");
        login.findViewById(R.id.btlogin).performClick();

        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivityOff.class.getName(), home.getComponent().getClassName());
        assertEquals("offline", home.getStringExtra("mensaje"));
        assertEquals("500000", home.getStringExtra("max"));
        assertEquals("S", home.getStringExtra("aplicar"));
        // The store's key is passed to the next screen as the dbkey extra.
        assertEquals("SECRET_PLACEHOLDER", home.getStringExtra("dbkey"));
        assertEquals("", home.getStringExtra("timer"));
        assertEquals("", home.getStringExtra("msjadmin"));
        // The default of -1 tells a missing extra apart from a stored 0.
        assertEquals(0, home.getIntExtra("vrf", -1));
        assertTrue(login.isFinishing());
        assertEquals("1234", query(db, "select sincro_clave from gen_sincro where sincro_idvend=7"));
        // In SQLite, || gives null if any operand is null, so a non-null "N0" proves that all four
        // added columns exist and that none is null.
        String migrated = query(db, "select usua_print_r || usua_chnombre || usua_renomax || usua_sigdiamax from gen_usuario");
        assertEquals("N0", migrated);

        Login again = login("1234");
        again.findViewById(R.id.btlogin).performClick();
        assertEquals("offline", shadowOf(again).getNextStartedActivity().getStringExtra("mensaje"));
        String sql = query(db, "select sql from sqlite_master where name='gen_usuario'");
        // The column name occurs once in the table's create SQL, so the second login left the
        // schema as it was.
        assertEquals(sql.indexOf("usua_sigdiamax"), sql.lastIndexOf("usua_sigdiamax"));
    }

    @Test
    public void emptyCodeAsksForOneAndShowsTheButtonAgain() {
        Login login = login("");
        View btlogin = login.findViewById(R.id.btlogin);
        btlogin.performClick();
        assertEquals("Ingrese Codigo!!!", toast());
        // Login hides the button while it works, so it must show it again on this early return.
        assertEquals(View.VISIBLE, btlogin.getVisibility());
        assertFalse(login.isFinishing());
    }
}
