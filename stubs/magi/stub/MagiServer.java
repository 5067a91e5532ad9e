/*
 * STAND-IN for the MAGI server, not the real one: it lets the app's notices, alarms, shortcut icon
 * and widgets run here, in tests and in the README's launcher. It serves GET {base}api/?r=... on
 * 127.0.0.1, on the port given to it (0 for a free one), from the accounts in magi-data.json and
 * the icon appicon.png of the folder given to it:
 *   push_poll&t=TOKEN       {"reg", "msgs":[{title, body, url, tag}], "next":[{at, tag, title, body, url}]}
 *   widget&t=TOKEN          {"reg", "w":{the widget blob}}
 *   widget_do&a=done&id=N&t=TOKEN  closes the task: {"ok", "title", "w"}; a team task {"open", "msg"}
 *   appicon&s=N             the PNG; appicon_v  {"v"}: a checksum of the PNG, so it changes with it
 * A token listed under "tokens" is linked to its account; any other gets reg false. Times in the
 * data ("due" of a task, "start" and "end" of a meeting) are minutes from the server's start.
 */
package magi.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;

public class MagiServer {
    static final long DAY = 86400000L;
    final HttpServer http;
    final JSONObject data;
    final Path icon;
    final long t0 = System.currentTimeMillis();

    public MagiServer(Path dir, int port) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(dir.resolve("magi-data.json")), StandardCharsets.UTF_8));
        icon = dir.resolve("appicon.png");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/MAGI/api/", this::handle);
        http.start();
    }

    /** The site base for the app's "magi.site" setting. */
    public String base() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/MAGI/"; }

    public void stop() { http.stop(0); }

    void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String kv : (raw == null ? "" : raw).split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        int status = 200;
        byte[] body;
        try {
            if ("appicon".equals(q.get("r"))) {
                body = Files.readAllBytes(icon);
                ex.getResponseHeaders().set("Content-Type", "image/png");
            } else {
                JSONObject o = answer(q.get("r"), q);
                if (o == null) status = 404;
                body = (o == null ? "{}" : o.toString()).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    synchronized JSONObject answer(String r, Map<String, String> q) throws Exception {
        long now = System.currentTimeMillis();
        if ("appicon_v".equals(r)) {
            CRC32 crc = new CRC32();
            crc.update(Files.readAllBytes(icon));
            return new JSONObject().put("v", Long.toHexString(crc.getValue()));
        }
        String name = q.get("t") == null ? null : data.getJSONObject("tokens").optString(q.get("t"), null);
        JSONObject acc = name == null ? null : data.getJSONObject("accounts").getJSONObject(name);
        JSONObject o = new JSONObject().put("reg", acc != null);
        if ("push_poll".equals(r)) {
            if (acc == null) return o;
            o.put("msgs", list(acc, "notices"));
            // Una alarma por cada cita que aún no empieza.
            JSONArray next = new JSONArray(), meets = list(acc, "meetings");
            for (int i = 0; i < meets.length(); i++) {
                JSONObject m = meets.getJSONObject(i);
                long start = at(m, "start");
                if (start <= now) continue;
                next.put(new JSONObject().put("at", start).put("tag", "cita-" + m.optInt("id"))
                        .put("title", "Cita: " + m.optString("t"))
                        .put("body", hm(start) + (m.optString("place").isEmpty() ? "" : " · " + m.optString("place")))
                        .put("url", "movil-agenda.html"));
            }
            return o.put("next", next);
        }
        if ("widget".equals(r)) return acc == null ? o : o.put("w", blob(acc, now));
        if ("widget_do".equals(r) && "done".equals(q.get("a"))) {
            JSONObject task = null;
            JSONArray tasks = acc == null ? new JSONArray() : list(acc, "tasks");
            for (int i = 0; i < tasks.length(); i++)
                if (!tasks.getJSONObject(i).optBoolean("done") && String.valueOf(tasks.getJSONObject(i).optInt("id")).equals(q.get("id")))
                    task = tasks.getJSONObject(i);
            if (task == null) return new JSONObject().put("ok", false).put("msg", "No encontré esa tarea");
            if (task.optBoolean("team")) return new JSONObject().put("open", true).put("msg", "Es una tarea del equipo: ciérrala desde MAGI");
            task.put("done", true);
            return new JSONObject().put("ok", true).put("title", task.optString("t")).put("w", blob(acc, now));
        }
        return null;
    }

    /** The widget blob of an account at the time now. */
    JSONObject blob(JSONObject acc, long now) throws Exception {
        JSONObject w = new JSONObject().put("at", now).put("alias", acc.optString("alias"));
        for (String k : new String[]{ "sync", "pal", "tx", "money", "ventas", "unit" })
            if (acc.has(k)) w.put(k, acc.get(k));
        JSONArray rows = new JSONArray(), tasks = list(acc, "tasks");
        int late = 0, today = 0;
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject t = tasks.getJSONObject(i);
            if (t.optBoolean("done")) continue;
            long due = at(t, "due");
            boolean l = due < now, d = !l && day(due, now) == 0;
            if (l) late++;
            if (d) today++;
            rows.put(new JSONObject().put("id", t.optInt("id")).put("t", t.optString("t"))
                    .put("m", (l ? "VENCIDA · " : d ? "HOY · " : label(due, now) + " · ") + hm(due))
                    .put("late", l).put("today", d).put("team", t.optBoolean("team")));
        }
        w.put("tasks", new JSONObject().put("open", rows.length()).put("late", late).put("today", today).put("list", rows));
        // La próxima cita que no ha terminado, dentro de dos semanas; y cuántas son hoy.
        JSONObject meet = null;
        int meetToday = 0;
        JSONArray meets = list(acc, "meetings");
        for (int i = 0; i < meets.length(); i++) {
            JSONObject m = meets.getJSONObject(i);
            long start = at(m, "start"), end = at(m, "end");
            if (day(start, now) == 0) meetToday++;
            if (end <= now || start >= now + 14 * DAY || (meet != null && meet.getLong("start") <= start)) continue;
            meet = new JSONObject().put("t", m.optString("t")).put("hm", hm(start)).put("day", label(start, now))
                    .put("start", start).put("end", end).put("place", m.optString("place")).put("join", m.optString("join"));
        }
        if (meet != null) w.put("meet", meet);
        return w.put("meetToday", meetToday);
    }

    static JSONArray list(JSONObject acc, String k) {
        return acc.optJSONArray(k) != null ? acc.optJSONArray(k) : new JSONArray();
    }

    long at(JSONObject o, String k) { return t0 + o.optLong(k) * 60000L; }

    static String hm(long ms) { return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(ms)); }

    /** Calendar days from now's day to ms's day. */
    static long day(long ms, long now) {
        return Math.round((midnight(ms) - midnight(now)) / (double) DAY);
    }

    static long midnight(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static String label(long ms, long now) {
        long d = day(ms, now);
        return d == 0 ? "HOY" : d == 1 ? "MAÑANA" : new SimpleDateFormat("dd/MM", Locale.US).format(new Date(ms));
    }
}
