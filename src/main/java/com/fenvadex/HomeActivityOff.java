package com.fenvadex;

import androidx.appcompat.app.AppCompatActivity;

/** Pantalla que abre un Intent de la aplicacion, con sus extras. */
public class HomeActivityOff extends AppCompatActivity {
}
