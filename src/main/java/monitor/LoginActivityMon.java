package monitor;

import androidx.appcompat.app.AppCompatActivity;

/** Ingreso en modo monitor, abierto desde el interruptor "modo" de Login. */
public class LoginActivityMon extends AppCompatActivity {
}
