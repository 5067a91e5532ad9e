/*
 * Runs continuous live dictation on the device SpeechRecognizer and reports text to the page
 * through window.__magiVoiceP. start checks the microphone permission and whether recognition is
 * available, mutes the notification and system streams, creates the recognizer once, and begins
 * listening. After every final result or recoverable error, again schedules a new listen on the
 * main-thread handler, so dictation continues until stop, destroy or a terminal error. Partial
 * text is sent with state 0, final text with state 1, and terminal reasons with state 3. The flags
 * on, muted and fails are shared by all of these steps.
 */
package com.rentatia.magi;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Dictado en vivo NATIVO con el SpeechRecognizer de Android (texto parcial
 * mientras hablas). El audio queda enmudecido durante la sesion (bip de inicio/fin).
 */
public class Dicta {
    final MainActivity activity;
    final Handler handler = new Handler(Looper.getMainLooper());
    SpeechRecognizer recognizer;
    AudioManager audioManager;
    /**
     * on gates every restart and error handling. muted records whether this object muted the
     * streams, so it only unmutes what it muted itself.
     */
    boolean on, muted;
    String lang = "es-CO";
    /**
     * Counts errors in a row; onReadyForSpeech resets it to zero.
     */
    int fails;

    Dicta(MainActivity a) { activity = a; }

    /** Arranca el reconocimiento en vivo. lang: BCP-47. */
    void start(String l) {
        // A null or empty language falls back to "es-CO". It is kept in the field so permission()
        // can restart with the same language.
        lang = (l == null || l.isEmpty()) ? "es-CO" : l;
        if (Build.VERSION.SDK_INT >= 23 && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Nothing is sent to the page yet; permission() later restarts or reports
            // "not-allowed".
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 46);
            return; // onRequestPermissionsResult retoma si se concede
        }
        // No recognizer on the device is reported at once as a terminal "no-voice".
        if (!SpeechRecognizer.isRecognitionAvailable(activity)) { send("no-voice", 3); return; }
        on = true; fails = 0;
        mute(true);
        // The recognizer is created once and reused across sessions until destroy sets it back to
        // null.
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
            recognizer.setRecognitionListener(listener);
        }
        listen();
    }

    /** Resultado del dialogo de permiso de audio (solicitado desde start()). */
    void permission(boolean granted) {
        if (granted) start(lang);
        else send("not-allowed", 3);
    }

    /** Para la sesion y devuelve el audio. */
    void stop() {
        on = false;
        // Drops pending again() restarts, so an already scheduled listen cannot reopen the
        // microphone after stop.
        handler.removeCallbacksAndMessages(null);
        try { if (recognizer != null) recognizer.cancel(); } catch (Exception e) { /* ignorar */ }
        mute(false);
    }

    void destroy() {
        // Runs stop first, so the streams are unmuted and pending restarts are cleared before the
        // recognizer is released.
        stop();
        try { if (recognizer != null) recognizer.destroy(); } catch (Exception e) { /* ignorar */ }
        recognizer = null;
    }

    void listen() {
        // Guards restarts that run after stop or destroy.
        if (!on || recognizer == null) return;
        Intent it = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        it.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
        it.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        it.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        it.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.getPackageName());
        // silencios amplios: que no corte mientras el usuario sigue dictando
        it.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 6000L);
        it.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 6000L);
        // If startListening throws, it is tried again after 600 ms, but only while on is still
        // true.
        try { recognizer.startListening(it); } catch (Exception e) { again(600); }
    }

    void again(long ms) {
        if (!on) return;
        handler.postDelayed(new Runnable() { public void run() { listen(); } }, ms);
    }

    /** Entrega un resultado al web (__magiVoiceP(texto, estado)). */
    void send(String text, int state) {
        // The text is quoted as a JS string literal; for example send("hola", 0) runs
        // window.__magiVoiceP("hola",0).
        activity.js("window.__magiVoiceP&&window.__magiVoiceP(" + JSONObject.quote(text == null ? "" : text)
            + "," + state + ")");
    }

    static String first(Bundle b) {
        // Takes the top hypothesis, or "" when the bundle or its list is null or empty, so callers
        // only need to check for empty.
        ArrayList<String> r = b == null ? null : b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return (r == null || r.isEmpty()) ? "" : r.get(0);
    }

    /** Enmudece/restaura el audio de notificaciones y sistema (bip incluido). */
    void mute(boolean m) {
        try {
            if (audioManager == null) audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            // Stream mute and unmute through adjustStreamVolume require API 23; older devices
            // dictate without muting.
            if (audioManager == null || Build.VERSION.SDK_INT < 23) return;
            // Skipping when the state already matches keeps repeated starts from muting twice and
            // keeps stop from unmuting streams that this object never muted.
            if (m == muted) return;
            int dir = m ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE;
            audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, dir, 0);
            audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, dir, 0);
            muted = m;
        } catch (Exception e) { muted = false; }
    }

    final RecognitionListener listener = new RecognitionListener() {
        // Reaching ready counts as recovery, so only errors with no ready between them build up
        // toward the limit.
        @Override public void onReadyForSpeech(Bundle p) { fails = 0; }
        @Override public void onBeginningOfSpeech() { }
        @Override public void onRmsChanged(float v) { }
        @Override public void onBufferReceived(byte[] b) { }
        @Override public void onEndOfSpeech() { }
        @Override public void onPartialResults(Bundle b) {
            String t = first(b);
            // Empty partial results are not sent, so the page never sees a blank update.
            if (!t.isEmpty()) send(t, 0);
        }
        @Override public void onResults(Bundle b) {
            String t = first(b);
            if (!t.isEmpty()) send(t, 1);
            // The next listen starts 80 ms after each final result.
            again(80); // dictado continuo: sesion nueva sin cortar al usuario
        }
        @Override public void onEvent(int t, Bundle b) { }
        @Override public void onError(int error) {
            // Errors that arrive after stop are ignored, so they cannot restart or unmute
            // anything.
            if (!on) return;
            if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                on = false; mute(false);
                send("not-allowed", 3); return;
            }
            fails++;
            // The 26th error in a row without a ready between them ends the session with
            // "no-voice".
            if (fails > 25) { // demasiados errores seguidos: se rinde
                on = false; mute(false);
                send("no-voice", 3); return;
            }
            // A busy recognizer is cancelled and retried after 400 ms. After a timeout or no-match
            // the restart comes after 60 ms, and after any other error it comes after 500 ms.
            if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
                try { recognizer.cancel(); } catch (Exception e) { /* ignorar */ }
                again(400); return;
            }
            // ERROR_NO_MATCH / ERROR_SPEECH_TIMEOUT: reiniciar escucha continua
            again((error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                || error == SpeechRecognizer.ERROR_NO_MATCH) ? 60 : 500);
        }
    };
}
