/*
 * Launcher screen built in code, with no layout file: a numeric field and a button that starts
 * Login, passing the field's text as the "code" extra. Nothing is validated here, so an empty
 * field still opens Login.
 */
package com.fenvadex;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Lanzador: pide el codigo y abre Login con el extra "code".
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText code = new EditText(this);
        code.setHint("Codigo");
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        Button ingresar = new Button(this);
        ingresar.setText("Ingresar");
        ingresar.setOnClickListener(v -> {
            Intent login = new Intent(MainActivity.this, Login.class);
            // The text is read when the button is clicked, not when the listener is built, so it
            // carries what the field holds at that moment.
            login.putExtra("code", code.getText().toString());
            startActivity(login);
        });
        // LoginStartTest finds the field as child 0 and the button as child 1, so this order
        // matters.
        layout.addView(code);
        layout.addView(ingresar);
        setContentView(layout);
    }
}
