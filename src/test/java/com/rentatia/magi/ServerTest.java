/*
 * What reaches the MAGI server, here the stand-in from stubs/, and the rules it rests on:
 * Poll.alarms' grace minute and cancels, W.fetch's noreg mark.
 */
package com.rentatia.magi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ServerTest extends Rig {
    static final String ANA = "tok-ana-0001";

    @Test public void syncShowsEachNoticeOnceAndArmsAlarms() throws Exception {
        serve(ANA);
        Bridge b = bridge(start(null));
        b.sync();
        until(() -> shadowOf(nm()).size() == 2 && alarms().getScheduledAlarms().size() == 2);
        Notification n = shadowOf(nm()).getNotification("acta-7", 1);
        assertEquals("Acta lista", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(server.base() + "movil-actas.html", shadowOf(n.contentIntent).getSavedIntent().getDataString());
        nm().cancelAll();
        assertTrue(Poll.run(app));
        assertEquals(0, shadowOf(nm()).size());
        ShadowAlarmManager.ScheduledAlarm cita = alarms().peekNextScheduledAlarm();
        assertEquals("com.rentatia.magi.AVISO.cita-21", shadowOf(cita.operation).getSavedIntent().getAction());
        alarms().fireAlarm(cita);
        idle();
        assertEquals("Cita: Comité directivo",
                shadowOf(nm()).getNotification("cita-21", 1).extras.getString(Notification.EXTRA_TITLE));
        Store.prefs(app).edit().remove("tok").commit(); // a phone that no account linked
        nm().cancelAll();
        Store.prefs(app).edit().remove("seen").commit();
        assertFalse(Poll.run(app));
        assertEquals(0, shadowOf(nm()).size());
        Store.prefs(app).edit().putString("tok", "tok-luis-0002").commit(); // his notice has no tag
        assertTrue(Poll.run(app));
        nm().cancelAll();
        assertTrue(Poll.run(app)); // untagged notices are never taken for a repeat
        assertEquals(1, shadowOf(nm()).size());
    }

    static JSONObject alarm(String tag, long at) throws Exception {
        return new JSONObject().put("tag", tag).put("at", at).put("title", tag);
    }

    @Test public void alarmsKeepAGraceMinuteAndCancelWhatTheServerDropped() throws Exception {
        long now = System.currentTimeMillis();
        Poll.alarms(app, new JSONArray().put(alarm("recien", now - 30000)).put(alarm("vieja", now - 90000))
                .put(alarm("luego", now + 3600000)).put(alarm("", now + 60000)));
        assertEquals(2, alarms().getScheduledAlarms().size());
        Poll.alarms(app, new JSONArray().put(alarm("luego", now + 3600000)));
        List<ShadowAlarmManager.ScheduledAlarm> left = alarms().getScheduledAlarms();
        assertEquals(1, left.size());
        assertEquals(now + 3600000, left.get(0).getTriggerAtMs());
        Poll.alarms(app, null);
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    static List<ShortcutInfo> pinned(Context c) { return c.getSystemService(ShortcutManager.class).getPinnedShortcuts(); }

    @Test public void pinsTheServersIconAndRefreshesItWhenItChanges() throws Exception {
        Path dir = Files.createTempDirectory("magi");
        for (String f : new String[]{ "magi-data.json", "appicon.png" })
            Files.copy(Paths.get("stubs", f), dir.resolve(f));
        serve(dir, null);
        MainActivity a = start(null);
        bridge(a).pinIcon();
        until(() -> "window.__magiPin&&window.__magiPin(null)".equals(js(a)));
        ShortcutInfo first = pinned(app).get(0);
        assertEquals("magi-logo", first.getId());
        assertEquals(server.base() + "movil.html", first.getIntent().getDataString());
        String v1 = Store.prefs(app).getString("iconV", null);
        assertNotNull(v1);
        start(null); // the app's start refreshes pinned shortcuts; same version: nothing to do
        Thread.sleep(500);
        assertSame(first, pinned(app).get(0));
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, 0x47B5E0);
        Path tmp = dir.resolve("new.png");
        ImageIO.write(img, "png", tmp.toFile());
        Files.move(tmp, dir.resolve("appicon.png"), StandardCopyOption.REPLACE_EXISTING);
        start(null);
        until(() -> pinned(app).get(0) != first);
        assertNotEquals(v1, Store.prefs(app).getString("iconV", null));
    }

    @Test public void pollJobShowsNoticesAndStoresWidgetData() throws Exception {
        serve(ANA);
        AppWidgetManager mgr = AppWidgetManager.getInstance(app);
        shadowOf(mgr).bindAppWidgetId(5, new ComponentName(app, WNucleos.class));
        PollJob job = Robolectric.buildService(PollJob.class).create().get();
        assertTrue(job.onStartJob(null));
        until(() -> shadowOf(job).getIsJobFinished());
        assertEquals(2, shadowOf(nm()).size());
        until(() -> shadowOf(mgr).getViewFor(5) != null);
        TextView open = shadowOf(mgr).getViewFor(5).findViewById(W.rid(app, "w_c1n"));
        assertEquals("3", open.getText().toString());
        assertEquals(3, W.cur(app).getJSONObject("tasks").getInt("open"));
    }

    @Test public void fetchMarksAnUnlinkedPhone() throws Exception {
        serve(null);
        assertFalse(W.fetch(app));
        assertTrue(W.p(app).getBoolean("noreg", false));
        Store.prefs(app).edit().putString("tok", ANA).commit();
        assertTrue(W.fetch(app));
        assertFalse(W.p(app).getBoolean("noreg", true));
        assertEquals("Ana", W.cur(app).getString("alias"));
    }
}
