/*
 * What starts at MainActivity and its bridge, driven as the page and the system drive it, and the
 * rules it rests on.
 */
package com.rentatia.magi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest extends Rig {
    static final String KEY = "k".repeat(40);

    Intent view(String u) { return new Intent(Intent.ACTION_VIEW, Uri.parse(u), app, MainActivity.class); }
    static ArrayList<String> words(String s) { return new ArrayList<>(Arrays.asList(s)); }

    @Test public void opensHomeOrTheIntentsPage() {
        MainActivity a = start(null);
        assertEquals("https://magi.example/MAGI/movil.html", url(a));
        JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(js.getPendingJob(PollJob.ID));
        assertEquals("https://magi.example/MAGI/movil-tareas.html",
                url(start(view("https://magi.example/MAGI/movil-tareas.html"))));
        a.onNewIntent(view("https://magi.example/MAGI/movil-agenda.html"));
        assertEquals("https://magi.example/MAGI/movil-agenda.html", url(a));
    }

    @Test public void versionAndToken() {
        Bridge b = bridge(start(null));
        assertEquals("1.7.2", b.version());
        String t = b.token();
        assertTrue(t, t.matches("[0-9a-f-]{36}-[0-9a-z]{1,5}"));
        assertEquals(t, Store.token(app));
    }

    @Test public void asksForNoticesThenOpensTheirSettings() {
        MainActivity a = start(null);
        Bridge b = bridge(a);
        b.askNotif();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        b.askNotif();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(b.notifOk());
        shadowOf(nm()).setNotificationsEnabled(false);
        assertFalse(b.notifOk());
    }

    @Test public void alarmShowsItsNoticeOnceAndOpensItsPage() {
        Intent alarm = Poll.alarmIntent(app, "cita-21").putExtra("title", "Cita: Comité")
                .putExtra("body", "10:00").putExtra("url", "movil-agenda.html").putExtra("tag", "cita-21");
        new AlarmReceiver().onReceive(app, alarm);
        Notification n = shadowOf(nm()).getNotification("cita-21", 1);
        assertEquals("Cita: Comité", n.extras.getString(Notification.EXTRA_TITLE));
        nm().cancelAll();
        new AlarmReceiver().onReceive(app, alarm);
        assertEquals(0, shadowOf(nm()).size());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(new ComponentName(app, MainActivity.class), tap.getComponent());
        assertEquals("https://magi.example/MAGI/movil-agenda.html", url(start(tap)));
    }

    @Test public void localNotice() {
        bridge(start(null)).local("Recordatorio", "Llamar a Luis");
        Notification n = shadowOf(nm()).getAllNotifications().get(0);
        assertEquals("Llamar a Luis", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(nm()).getActiveNotifications()[0].getTag().startsWith("local-"));
    }

    @Test public void vibrates() {
        bridge(start(null)).vibrate();
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test public void oneShotVoice() {
        MainActivity a = start(null);
        Bridge b = bridge(a);
        b.voice("en-US");
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, req.getAction());
        assertEquals("en-US", req.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, words("hola \"MAGI\"")));
        assertEquals("window.__magiVoice&&window.__magiVoice(\"hola \\\"MAGI\\\"\")", js(a));
        b.voice(null);
        req = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("es-CO", req.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        shadowOf(a).receiveResult(req, Activity.RESULT_CANCELED, null);
        assertEquals("window.__magiVoice&&window.__magiVoice(null)", js(a));
        shadowOf(app).checkActivities(true); // no recognizer app
        a.web.evaluateJavascript("", null);
        b.voice("es");
        assertEquals("window.__magiVoice&&window.__magiVoice(null)", js(a));
    }

    /** Starts dictation the way the page does, with the mic permission and a recognizer present. */
    SpeechRecognizer dictate(MainActivity a) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(new ComponentName("rec", "rec.Svc"));
        shadowOf(app.getPackageManager()).addIntentFilterForService(new ComponentName("rec", "rec.Svc"),
                new IntentFilter("android.speech.RecognitionService"));
        bridge(a).voiceStart("es-MX");
        return ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    }

    static Bundle said(String s) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, words(s));
        return b;
    }

    @Test public void liveDictation() {
        MainActivity a = start(null);
        bridge(a).voiceStart("es-MX");
        ShadowActivity.PermissionsRequest ask = shadowOf(a).getLastRequestedPermission();
        assertEquals(46, ask.requestCode);
        a.onRequestPermissionsResult(46, ask.requestedPermissions, new int[]{ PackageManager.PERMISSION_DENIED });
        assertEquals("window.__magiVoiceP&&window.__magiVoiceP(\"not-allowed\",3)", js(a));
        SpeechRecognizer r = dictate(a);
        assertEquals("es-MX", shadowOf(r).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        shadowOf(r).triggerOnPartialResults(said("hola mun"));
        assertEquals("window.__magiVoiceP&&window.__magiVoiceP(\"hola mun\",0)", js(a));
        bridge(a).voiceStop();
        assertFalse(a.dicta.on);
    }

    @Test public void dictaRestartsAfterEachResultAndGivesUpAfterTooManyErrors() {
        MainActivity a = start(null);
        SpeechRecognizer r = dictate(a);
        Intent first = shadowOf(r).getLastRecognizerIntent();
        shadowOf(r).triggerOnResults(said("hola mundo"));
        assertEquals("window.__magiVoiceP&&window.__magiVoiceP(\"hola mundo\",1)", js(a));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(80));
        assertNotSame(first, shadowOf(r).getLastRecognizerIntent());
        for (int i = 0; i < 25; i++) { shadowOf(r).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH); idle(); }
        shadowOf(r).triggerOnReadyForSpeech(new Bundle()); // a ready resets the count
        for (int i = 0; i < 25; i++) { shadowOf(r).triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT); idle(); }
        assertTrue(a.dicta.on);
        shadowOf(r).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertEquals("window.__magiVoiceP&&window.__magiVoiceP(\"no-voice\",3)", js(a));
        assertFalse(a.dicta.on);
        dictate(a);
        shadowOf(r).triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        assertEquals("window.__magiVoiceP&&window.__magiVoiceP(\"not-allowed\",3)", js(a));
    }

    @Test public void fingerprintKey() {
        MainActivity a = start(null);
        Bridge b = bridge(a);
        b.keySet(KEY, "ana@magi.example");
        assertTrue(b.hasKey());
        assertEquals("ana@magi.example", b.keyMail());
        b.unlock();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals("window.__magiUnlock&&window.__magiUnlock(\"" + KEY + "\",null)", js(a));
        // sin biometria: el bloqueo del telefono
        KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(km).setIsKeyguardSecure(true);
        shadowOf(km).setIsDeviceSecure(true);
        b.unlock();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(11, "no enrolled");
        idle();
        ShadowActivity.IntentForResult lock = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(44, lock.requestCode);
        a.web.evaluateJavascript("", null);
        shadowOf(a).receiveResult(lock.intent, Activity.RESULT_OK, null);
        assertEquals("window.__magiUnlock&&window.__magiUnlock(\"" + KEY + "\",null)", js(a));
        b.keyClear();
        assertFalse(b.hasKey());
        assertEquals("ana@magi.example", b.keyMail());
    }

    @Test public void keySetBoundsAndUnlockOutcomes() {
        MainActivity a = start(null);
        Bridge b = bridge(a);
        b.unlock();
        assertEquals("window.__magiUnlock&&window.__magiUnlock(null,\"sin-llave\")", js(a));
        b.keySet("k".repeat(30), "x@magi.example");
        b.keySet("k".repeat(200), "x@magi.example");
        assertFalse(b.hasKey());
        assertEquals("", b.keyMail());
        b.keySet("k".repeat(31), null);
        b.keySet("k".repeat(199), "ana@magi.example");
        assertEquals("k".repeat(199), Store.prefs(app).getString("devkey", null));
        b.unlock();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "user canceled");
        assertEquals("window.__magiUnlock&&window.__magiUnlock(null,\"cancelado\")", js(a));
        b.unlock();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(12, "no hardware"); // and no phone lock
        assertEquals("window.__magiUnlock&&window.__magiUnlock(null,\"sin-bloqueo\")", js(a));
        b.unlock();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "lockout");
        assertEquals("window.__magiUnlock&&window.__magiUnlock(null,\"error\")", js(a));
    }

    @Test public void speech() throws Exception {
        MainActivity a = start(null);
        Bridge b = bridge(a);
        assertEquals("init", b.ttsState());
        shadowOf(a.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(b.ttsOk());
        assertEquals("ok", new JSONObject(b.ttsInfo()).getString("state"));
        b.speakLang("hello", "1.5", "oops", "u1", "en-US");
        ShadowTextToSpeech s = shadowOf(a.tts);
        assertEquals("hello", s.getLastSpokenText());
        assertEquals(Locale.forLanguageTag("en-US"), s.getCurrentLanguage());
        assertEquals(TextToSpeech.QUEUE_FLUSH, s.getQueueMode());
        assertEquals("window.__magiTts&&window.__magiTts(\"u1\",\"end\")", js(a));
        b.speak("hola", null, null, "u2");
        assertEquals(Locale.forLanguageTag("es-CO"), s.getCurrentLanguage());
        b.stopSpeak();
        assertTrue(s.isStopped());
        b.ttsInit(); // still ready: no retry
        assertSame(s, shadowOf(a.tts));
        s.getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals("fail", b.ttsState());
        b.ttsInit();
        assertTrue(s.isShutdown());
        assertEquals("init", b.ttsState());
        b.ttsSettings();
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
        b.ttsInstall();
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test public void downloadsGoToTheDownloadsFolder() {
        MainActivity a = start(null);
        shadowOf(a.web).getDownloadListener().onDownloadStart("https://magi.example/MAGI/actas/acta-7.pdf",
                "MAGIApp", "attachment; filename=\"acta-7.pdf\"", "application/pdf", 2048);
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request r = shadowOf(dm).getRequest(0);
        assertEquals("acta-7.pdf", shadowOf(r).getTitle());
        assertTrue(shadowOf(r).getDestination().toString().endsWith("/Download/acta-7.pdf"));
        assertEquals("MAGI · descargando en Descargas", ShadowToast.getTextOfLatestToast());
    }

    @Test public void firstTimeDedupesAndForgetsTheOldest() {
        assertTrue(Store.firstTime(app, "acta-7"));
        assertFalse(Store.firstTime(app, "acta-7"));
        assertTrue(Store.firstTime(app, null));
        assertTrue(Store.firstTime(app, null));
        for (int i = 0; i < 400; i++) Store.firstTime(app, "aviso-" + i);
        assertTrue(Store.prefs(app).getString("seen", "").length() <= 4000);
        assertFalse(Store.firstTime(app, "aviso-399"));
        assertTrue(Store.firstTime(app, "acta-7"));
    }
}
