/*
 * Test helpers: start MainActivity as the system does, reach the Bridge its WebView holds, read
 * what native code ran in the page, run the main looper, and start the stand-in server.
 */
package com.rentatia.magi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import magi.stub.MagiServer;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

abstract class Rig {
    final Application app = RuntimeEnvironment.getApplication();
    MagiServer server;

    static MainActivity start(Intent i) { return Robolectric.buildActivity(MainActivity.class, i).setup().get(); }
    static Bridge bridge(MainActivity a) { return (Bridge) shadowOf(a.web).getJavascriptInterface("MAGIApp"); }
    static String url(MainActivity a) { return shadowOf(a.web).getLastLoadedUrl(); }
    static String js(MainActivity a) { idle(); return shadowOf(a.web).getLastEvaluatedJavascript(); }
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until ok holds, for work that the app moves to its own threads. */
    static void until(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 500; i++) { idle(); if (ok.getAsBoolean()) return; Thread.sleep(20); }
        fail("timed out");
    }

    ShadowAlarmManager alarms() { return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)); }
    NotificationManager nm() { return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE); }

    /** Starts the stand-in server on a free port from dir, points magi.site at it and links the phone. */
    void serve(Path dir, String token) throws Exception {
        server = new MagiServer(dir, 0);
        System.setProperty("magi.site", server.base());
        if (token != null) Store.prefs(app).edit().putString("tok", token).commit();
    }
    void serve(String token) throws Exception { serve(Paths.get("stubs"), token); }

    @After public void stopServer() {
        System.clearProperty("magi.site");
        if (server != null) server.stop();
    }
}
