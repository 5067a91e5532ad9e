/*
 * Keeps one key string and a linked mail string in the preferences from Store.prefs, and hands
 * that key to the web page only after the user confirms identity. unlock first checks that a key
 * exists, then on API 28 and later shows the system biometric prompt; some prompt errors, or a
 * failure to build or start the prompt, lead to keyguard, which launches the device credential
 * screen. Every path except that launch ends in done, which calls window.__magiUnlock with either
 * (key, null) or (null, reason). The keyguard outcome comes back as an activity result with
 * request code 44, not through done here.
 */
package com.rentatia.magi;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * Biometria del dispositivo para desbloquear la llave guardada en SharedPreferences.
 * Sin llave guardada -> "sin-llave". Fallback automatico: sin biometria ->
 * autenticacion con el bloqueo del sistema (huella/rostro/patron/PIN).
 */
class Bio {
    /**
     * Only checks that the value is present, so an empty string would count as a stored key.
     */
    static boolean has(Context c) { return Store.prefs(c).getString("devkey", null) != null; }
    static void set(Context c, String k) { Store.prefs(c).edit().putString("devkey", k).apply(); }
    static void clear(Context c) { Store.prefs(c).edit().remove("devkey").apply(); }
    static String mail(Context c) { return Store.prefs(c).getString("devmail", ""); }
    /**
     * A null mail is stored as "", so the getter returns "" whether the mail was never set or was
     * set to null.
     */
    static void mail(Context c, String s) { Store.prefs(c).edit().putString("devmail", s == null ? "" : s).apply(); }

    /** Resuelve el desbloqueo: ok -> entrega la llave al web; no -> entrega la razon. */
    static void done(final MainActivity a, boolean ok, String razon) {
        // The key is read again when the prompt resolves, so if it was cleared meanwhile a success
        // still yields k == null and the page receives (null, "no").
        String k = ok ? Store.prefs(a).getString("devkey", null) : null;
        // The && guard makes the call do nothing if the page has not defined the handler. For
        // example, success with key "abc" runs window.__magiUnlock("abc",null), and a cancel runs
        // window.__magiUnlock(null,"cancelado").
        a.js("window.__magiUnlock&&window.__magiUnlock("
            + (k != null ? JSONObject.quote(k) + ",null" : "null," + JSONObject.quote(razon == null ? "no" : razon))
            + ")");
    }

    /** Pide huella/rostro del sistema (y, si no hay biometria, el patron/PIN del telefono). */
    static void unlock(final MainActivity a) {
        // Without a stored key no prompt is shown at all.
        if (!has(a)) { done(a, false, "sin-llave"); return; }
        // BiometricPrompt only exists from API 28; older devices go straight to keyguard.
        if (Build.VERSION.SDK_INT >= 28) {
            // The button listener and the authentication callbacks run on the main thread.
            final Executor ex = a.getMainExecutor();
            try {
                BiometricPrompt bp = new BiometricPrompt.Builder(a)
                    .setTitle("Entrar a MAGI")
                    .setSubtitle("Pon tu huella para confirmar que eres tú")
                    .setNegativeButton("USAR MI CLAVE", ex, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) { done(a, false, "clave"); }
                    }).build();
                bp.authenticate(new CancellationSignal(), ex,
                    new BiometricPrompt.AuthenticationCallback() {
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) { done(a, true, null); }
                        public void onAuthenticationError(int code, CharSequence msg) {
                            // sin biometria disponible o configurada: usar el bloqueo del sistema
                            if (code == BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT
                                    || code == BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS
                                    || code == BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE) { keyguard(a); return; }
                            done(a, false, code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                                    || code == BiometricPrompt.BIOMETRIC_ERROR_CANCELED ? "cancelado" : "error");
                        }
                    });
                // Returning here keeps the keyguard fallback from also starting while the prompt
                // is showing.
                return;
            } catch (Exception e) { /* caer al sistema */ }
        }
        keyguard(a);
    }

    /** Fallback: autenticacion con el bloqueo DEL TELEFONO (huella/rostro/patron/PIN). */
    static void keyguard(MainActivity a) {
        KeyguardManager km = (KeyguardManager) a.getSystemService(Context.KEYGUARD_SERVICE);
        // The credential screen is only possible when the phone has a secure lock set.
        // createConfirmDeviceCredentialIntent can still return null, and that case also ends in
        // "sin-bloqueo".
        if (km != null && km.isKeyguardSecure()) {
            Intent i = km.createConfirmDeviceCredentialIntent("Entrar a MAGI", "Confirma que eres tú");
            if (i != null) { a.startActivityForResult(i, 44); return; }
        }
        done(a, false, "sin-bloqueo"); // sin bloqueo configurado
    }
}
