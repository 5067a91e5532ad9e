/*
 * Object that the WebView exposes to page JavaScript. Each @JavascriptInterface method forwards to
 * MainActivity, Store, Notify, Poll, Shortcut, Bio or W. WebView calls these methods on its own
 * bridge thread, not the UI thread. For that reason, anything that drives the activity's UI is
 * posted with runOnUiThread, and those void calls return to the page before the work runs. Getters
 * and preference writes run directly on the bridge thread.
 */
package com.rentatia.magi;

import android.webkit.JavascriptInterface;

/** Puente nativo expuesto al WebView. */
public class Bridge {
    /** Version del puente nativo. */
    public static final String VERSION = "1.7.2";
    final MainActivity activity;
    Bridge(MainActivity a) { activity = a; }

    /**
     * Returns the constant VERSION so the page can tell which native bridge it is talking to.
     */
    @JavascriptInterface public String version() { return VERSION; }

    @JavascriptInterface public String token() { return Store.token(activity); }
    @JavascriptInterface public boolean notifOk() { return Notify.allowed(activity); }

    @JavascriptInterface public void askNotif() {
        activity.runOnUiThread(new Runnable() { public void run() { activity.askNotifications(); } });
    }

    /**
     * Returns at once; the sync itself is left to Poll.later.
     */
    @JavascriptInterface public void sync() { Poll.later(activity); }

    @JavascriptInterface public void voice(final String lang) {
        activity.runOnUiThread(new Runnable() { public void run() { activity.voice(lang); } });
    }

    // ── dictado en vivo NATIVO (reconocedor del dispositivo, parciales) ──
    @JavascriptInterface public void voiceStart(final String lang) {
        activity.runOnUiThread(new Runnable() { public void run() { activity.voiceStart(lang); } });
    }

    @JavascriptInterface public void voiceStop() {
        activity.runOnUiThread(new Runnable() { public void run() { activity.voiceStop(); } });
    }

    @JavascriptInterface public void pinIcon() { Shortcut.pin(activity); }

    @JavascriptInterface public void vibrate() { Notify.buzz(activity); }

    // ── desbloqueo por huella ──
    // La llave la entrega el web; aqui solo se ALMACENA/BORRA ese string.
    @JavascriptInterface public boolean hasKey() { return Bio.has(activity); }
    @JavascriptInterface public void keySet(String k, String mail) {
        // Only keys of 31 to 199 characters are stored; others are dropped silently, and the mail
        // is saved only together with an accepted key. For example, a 30-character key changes
        // nothing, and hasKey keeps its old answer.
        if (k != null && k.length() > 30 && k.length() < 200) { Bio.set(activity, k); Bio.mail(activity, mail); }
    }
    /**
     * Removes only the key; the stored mail remains and keyMail still returns it.
     */
    @JavascriptInterface public void keyClear() { Bio.clear(activity); }
    @JavascriptInterface public String keyMail() { return Bio.mail(activity); }
    @JavascriptInterface public void unlock() {
        // The outcome does not come back as a return value. Bio later calls window.__magiUnlock on
        // the page.
        activity.runOnUiThread(new Runnable() { public void run() { Bio.unlock(activity); } });
    }

    // ── voz NATIVA (Android TTS) ──
    @JavascriptInterface public boolean ttsOk() { return activity.tts != null && activity.ttsReady; }
    /**
     * Reads the activity's field directly from the bridge thread, not through runOnUiThread.
     */
    @JavascriptInterface public String ttsState() { return activity.ttsSt; }
    @JavascriptInterface public String ttsInfo() { return activity.ttsInfo(); }
    @JavascriptInterface public void ttsInit() {
        // reintento manual de inicializacion del TTS
        activity.runOnUiThread(new Runnable() { public void run() {
            // A retry happens only when the engine is missing or its state is "fail". Repeated
            // calls while it is still starting up do nothing.
            if ("fail".equals(activity.ttsSt) || activity.tts == null) activity.ttsRetry();
        } });
    }
    @JavascriptInterface public void ttsSettings() {
        activity.runOnUiThread(new Runnable() { public void run() { activity.ttsSettings(); } });
    }
    @JavascriptInterface public void ttsInstall() {
        activity.runOnUiThread(new Runnable() { public void run() { activity.ttsInstall(); } });
    }
    /**
     * rate and pitch pass through as strings; any parsing or defaults are left to
     * MainActivity.speak.
     */
    @JavascriptInterface public void speak(final String text, final String rate, final String pitch, final String id) {
        activity.runOnUiThread(new Runnable() { public void run() {
            activity.speak(text, rate, pitch, id);
        } });
    }

    // voz con IDIOMA explicito.
    @JavascriptInterface public void speakLang(final String text, final String rate, final String pitch, final String id, final String lang) {
        activity.runOnUiThread(new Runnable() { public void run() {
            activity.speakLang(text, rate, pitch, id, lang);
        } });
    }

    @JavascriptInterface public void stopSpeak() {
        activity.runOnUiThread(new Runnable() { public void run() { activity.stopSpeak(); } });
    }

    /**
     * Text of 200,000 characters or more is dropped without notice. The application context is
     * passed instead of the activity.
     */
    @JavascriptInterface public void widgetData(String json) {
        // App -> widget: entrega el JSON de datos para que el widget lo muestre.
        if (json != null && json.length() < 200_000)
            W.fromApp(activity.getApplicationContext(), json);
    }

    @JavascriptInterface public void local(String title, String body) {
        // Each call builds its id from "local-" and the current millisecond, so calls in different
        // milliseconds get different ids. The notification points at "movil.html".
        Notify.show(activity, title, body, "movil.html", "local-" + System.currentTimeMillis(), true);
    }
}
