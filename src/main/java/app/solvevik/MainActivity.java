/*
 * Capacitor host activity that registers SolvevikNavPlugin and then lets BridgeActivity's onCreate
 * build the bridge, so the plugin already exists when the bridge is created.
 */
package app.solvevik;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/*
 * MainActivity — o casco nativo do Solvevik (Android).
 *
 * A única lógica nativa é registrar o plugin SolvevikNav.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registra o plugin antes de a bridge subir, para o JS o encontrar.
        registerPlugin(SolvevikNavPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
