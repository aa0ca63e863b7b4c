/*
 * Keeps the app's settings as strings in the private "configuracion" SharedPreferences file, one
 * lowercase key per property. Every setter goes through set and every getter through get, so a key
 * that was never written reads back as an empty string, not null.
 */
package com.fenvadex;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Configuracion de la aplicacion: Login la fija y las actividades siguientes la leen,
 * por eso se guarda en SharedPreferences.
 */
public class Configuracion {

    private final SharedPreferences prefs;

    public Configuracion(Context context) {
        // Every instance opens the same named file whatever Context it is given, so a value
        // written through one instance is read through another.
        prefs = context.getSharedPreferences("configuracion", Context.MODE_PRIVATE);
    }

    private String get(String key) {
        // The empty default means callers cannot tell an unset key from one stored empty.
        return prefs.getString(key, "");
    }

    private void set(String key, String value) {
        // commit writes synchronously, so the value is on disk before this returns and the next
        // activity to read it sees it; apply would return first.
        prefs.edit().putString(key, value).commit();
    }

    public String getUrl() { return get("url"); }

    public void setUrl(String url) { set("url", url); }

    public String getServer() { return get("server"); }

    public void setServer(String server) { set("server", server); }

    public String getFtp() { return get("ftp"); }

    public void setFtp(String ftp) { set("ftp", ftp); }

    public String getUserFtp() { return get("userftp"); }

    public void setUserFtp(String userFtp) { set("userftp", userFtp); }

    public String getPassFtp() { return get("passftp"); }

    public void setPassFtp(String passFtp) { set("passftp", passFtp); }

    public String getPing() { return get("ping"); }

    public void setPing(String ping) { set("ping", ping); }

    public void setIndexLeft(String indexLeft) { set("indexleft", indexLeft); }

    public void setIndexRight(String indexRight) { set("indexright", indexRight); }

    public String getCodigo() { return get("codigo"); }

    public void setCodigo(String codigo) { set("codigo", codigo); }

    public void setClave(String clave) { set("clave", clave); }
}
