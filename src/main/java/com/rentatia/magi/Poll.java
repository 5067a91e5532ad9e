/*
 * Fetches pending notices and upcoming alarm times from the server for this phone's token, shows
 * the notices through Notify.show and re-arms the alarms. later() moves run() onto a new thread.
 * run() is synchronized on the class, so a poll from later() and one from PollJob never overlap.
 * alarms() keeps the set of armed tags in Store.prefs under "alarms", so each poll can cancel what
 * the server stopped sending.
 */
package com.rentatia.magi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class Poll {
    // Siempre en un hilo aparte: es red y no puede frenar al que lo llame.
    static void later(Context c) {
        // The application context outlives any activity passed in, so the thread keeps no activity
        // alive.
        final Context app = c.getApplicationContext();
        new Thread(new Runnable() { public void run() { Poll.run(app); } }).start();
    }

    /**
     * True only when a 200 reply parsed and carried reg true; any network or JSON error gives
     * false, and finally always disconnects.
     */
    static synchronized boolean run(Context c) {
        HttpURLConnection con = null;
        try {
            URL url = new URL(Notify.full("api/?r=push_poll&t=" + URLEncoder.encode(Store.token(c), "UTF-8")));
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(20000);
            con.setRequestProperty("User-Agent", "MAGIApp/1.7.2");
            con.setRequestProperty("Accept", "application/json");
            if (con.getResponseCode() != 200) return false;
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder(); String ln;
            while ((ln = br.readLine()) != null) sb.append(ln);
            br.close();
            JSONObject j = new JSONObject(sb.toString());
            // Sin cuenta vinculada no hay nada que bajar ni alarmas que poner.
            if (!j.optBoolean("reg", false)) return false;
            JSONArray msgs = j.optJSONArray("msgs");
            if (msgs != null) {
                for (int i = 0; i < msgs.length(); i++) {
                    JSONObject m = msgs.getJSONObject(i);
                    // force is false, so a notice whose tag was already seen is skipped; missing
                    // fields take these defaults, and an untagged notice (null tag) always shows.
                    Notify.show(c, m.optString("title", "MAGI"), m.optString("body", ""),
                            m.optString("url", ""), m.optString("tag", null), false);
                }
            }
            // Called even when "next" is absent: a null array arms nothing and cancels every alarm
            // stored by the previous poll.
            alarms(c, j.optJSONArray("next"));
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    // ── Las alarmas al instante ──────────────────────────────────────────
    // Se arman otra vez en cada consulta. Sin permiso para alarmas exactas (Android 12+)
    // se arman igual, solo que a tiempo aproximado en vez de exacto.
    static Intent alarmIntent(Context c, String tag) {
        Intent i = new Intent(c, AlarmReceiver.class);
        // Only action and component are set, never extras, so the FLAG_NO_CREATE lookup in the
        // cancel loop matches the armed PendingIntent, since Intent matching ignores extras.
        i.setAction("com.rentatia.magi.AVISO." + tag);
        return i;
    }

    static void alarms(Context c, JSONArray next) throws Exception {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences p = Store.prefs(c);
        // Todo lo armado se guarda para poder desarmar después: la alarma que el
        // servidor ya no manda se cancela sola.
        Set<String> antes = new HashSet<>(p.getStringSet("alarms", new HashSet<String>()));
        Set<String> ahora = new HashSet<>();
        // Example with now at T: an "at" of T-30 s is armed and fires at once, while T-90 s or a
        // missing "at" (0) is skipped.
        long tope = System.currentTimeMillis();
        if (next != null) {
            for (int i = 0; i < next.length(); i++) {
                JSONObject n = next.getJSONObject(i);
                long at = n.optLong("at", 0);
                String tag = n.optString("tag", "");
                // Lo que ya pasó (con un minuto de gracia) no se arma.
                if (tag.isEmpty() || at < tope - 60000) continue;
                Intent it = alarmIntent(c, tag);
                it.putExtra("title", n.optString("title", "MAGI"));
                it.putExtra("body", n.optString("body", ""));
                it.putExtra("url", n.optString("url", ""));
                it.putExtra("tag", tag);
                // The request code is the tag's hash, the same one the cancel loop uses;
                // FLAG_UPDATE_CURRENT swaps in the new extras when a tag is re-armed.
                PendingIntent pi = PendingIntent.getBroadcast(c, tag.hashCode(), it,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                // Desde Android 12 la alarma exacta es un permiso que puede negarse o revocarse:
                // sin él, se arma a tiempo aproximado.
                boolean exacto = Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms();
                if (exacto) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                ahora.add(tag);
            }
        }
        // Las que ya no vienen: se cancela la alarma y también su PendingIntent.
        for (String tag : antes) {
            if (ahora.contains(tag)) continue;
            PendingIntent viejo = PendingIntent.getBroadcast(c, tag.hashCode(), alarmIntent(c, tag),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
            // FLAG_NO_CREATE gives null when no matching PendingIntent exists, and then there is
            // nothing to cancel.
            if (viejo != null) { am.cancel(viejo); viejo.cancel(); }
        }
        // If an exception stopped the loop earlier, this save never runs and the previous set
        // stays stored.
        p.edit().putStringSet("alarms", ahora).apply();
    }

}
