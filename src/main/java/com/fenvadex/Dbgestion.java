/*
 * Holds the schema of the local SQLCipher store and runs SQL on a database that the caller opens,
 * keys and owns. crearEsquema is meant to run before the other calls, which assume the tables
 * exist. insert reports failure through its return value, not through an exception.
 */
package com.fenvadex;

import android.database.Cursor;
import android.util.Log;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Gestion de la base local smartpay.db: esquema, consultas y sentencias.
 */
public class Dbgestion {

    /**
     * Each statement uses "if not exists", so crearEsquema can run on every open without failing
     * or wiping data. A table that already exists keeps its old columns, since nothing here alters
     * it.
     */
    private static final String[] ESQUEMA = {
            "create table if not exists gen_usuario (usua_idusua integer primary key, usua_idvend integer,"
                    + " usua_clave text, usua_imei text, usua_fecven text, usua_estado text, usua_max text, usua_aplicar text)",
            "create table if not exists gen_sincro (sincro_estado text, sincro_idvend integer, sincro_clave integer, sincro_pendientes integer)",
            "create table if not exists gen_saldos (sald_idsald integer primary key, sald_idvend integer, sald_fecha text)",
            "create table if not exists gen_cuotas (cuot_idcuot integer primary key, cuot_idvend integer)",
            "create table if not exists gen_ventas (vent_idvent integer primary key, vent_idvend integer)",
            "create table if not exists gen_clientes (clien_idclien integer primary key, clien_idvend integer)",
            "create table if not exists gen_contabilidad (cont_idcont integer primary key, cont_idvend integer)",
            "create table if not exists sys_gastos (gast_idgast integer primary key, gast_idvend integer)",
            "create table if not exists sys_ingresos (ingr_idingr integer primary key, ingr_idvend integer)",
            "create table if not exists gen_productos (prod_idprod integer primary key, prod_idvend integer)",
            "create table if not exists sys_ws (ws_idws integer primary key, ws_idvend integer)",
            "create table if not exists gen_consulta (cons_idcons integer primary key, vent_idvend integer)",
            "create table if not exists sys_logmovil (logm_idlogm integer primary key, logm_idvend integer)",
            "create table if not exists sys_codigos (codi_idcodi integer primary key, codi_idvend integer)",
            "create table if not exists gen_documentos (docu_iddocu integer primary key, docu_idvend integer)"
    };

    public void crearEsquema(SQLiteDatabase db) {
        for (String tabla : ESQUEMA) {
            db.execSQL(tabla);
        }
    }

    public Cursor getData(SQLiteDatabase db, String sql) {
        // No bind arguments are passed, so the SQL must already carry its values, and the caller
        // must close the returned cursor.
        return db.rawQuery(sql, null);
    }

    /** Ejecuta una sentencia; devuelve "0", o "1" cuando falla. */
    public String insert(SQLiteDatabase db, String sql) {
        try {
            // Any statement runs here, not just inserts; the tests use it for the rows they seed.
            db.execSQL(sql);
            return "0";
        } catch (Exception e) {
            // Any exception, such as a duplicate primary key, is logged and turned into "1"
            // instead of propagating, so a caller that ignores the result never learns the
            // statement failed.
            Log.i("", "Error msj!" + e.getMessage());
            return "1";
        }
    }
}
