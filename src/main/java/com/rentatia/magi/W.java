/*
 * Shared helper behind the eight home-screen widgets, which keeps their data, palette and
 * translation table in one preferences file and paints every widget type from it. Data arrives two
 * ways: fromApp stores a blob pushed by the app, while later and done fetch one from the API on a
 * background thread and store it as "srv". cur picks or merges the newer of the two. updateAll
 * then calls render for each widget type, and render builds RemoteViews through the view helpers.
 * Network calls never run on the main thread; repaints and toasts are posted back to it through
 * main.
 */
package com.rentatia.magi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

// Helper compartido de los 8 widgets. La paleta y el kanji salen del propio
// data blob del widget.
class W {

  /**
   * Broadcast actions sent to the provider classes in CLS: ACT_REFRESH by refresh() and alarmCita,
   * ACT_ITEM by the task-list item template in tareas.
   */
  static final String ACT_REFRESH = "com.rentatia.magi.W_REFRESH";
  static final String ACT_ITEM = "com.rentatia.magi.W_ITEM";

  /**
   * Widget type codes double as indexes into CLS, which is why they start at 1 and CLS[0] is null;
   * loops over CLS therefore begin at 1.
   */
  static final int NUC = 1, TAR = 2, CITA = 3, VOZ = 4,
      ACC = 5, VEN = 6, GAS = 7, UNI = 8;

  /**
   * Provider class for each type code, used to look up widget ids and to address refresh
   * broadcasts.
   */
  static final Class<?>[] CLS = {
    null, WNucleos.class, WTareas.class, WCita.class, WVoz.class,
    WAccesos.class, WVentas.class, WGastos.class, WUnidad.class };

  /** The widgets' site base: the "magi.site" setting, read at each use. */
  static String site() { return System.getProperty("magi.site", "https://app.example/MAGI/"); }

  /**
   * All widget state lives in this one private file, under the keys "app", "srv", "tx", "noreg"
   * and "ask".
   */
  static SharedPreferences p(Context c) {
    return c.getSharedPreferences("magi-w", Context.MODE_PRIVATE);
  }

  /**
   * Null and malformed JSON both come back as null, so callers treat a bad blob the same as no
   * blob.
   */
  static JSONObject parse(String s) {
    try { return s != null ? new JSONObject(s) : null; } catch (Exception e) { return null; }
  }

  // Traducciones: el data blob trae tx:[[origen,destino],...]; aqui se
  // aplican sustituyendo palabras completas, de mayor a menor para que las
  // frases cortas no se coman a las largas. Cache en memoria.
  static String[][] TX = null;

  /**
   * Rebuilds TX from the stored "tx" pairs, keeping only two-element arrays, sorted by source
   * length with the longest first. If anything throws, TX becomes an empty array rather than null,
   * so T turns into a no-op and the lazy "TX == null" reloads do not retry until fromApp clears TX
   * again.
   */
  static void loadTx(Context c) {
    try {
      JSONArray tx = new JSONArray(p(c).getString("tx", "[]"));
      List<String[]> list = new ArrayList<>();
      for (int i = 0; i < tx.length(); i++) {
        JSONArray p = tx.optJSONArray(i);
        if (p != null && p.length() == 2) list.add(new String[]{ p.optString(0), p.optString(1) });
      }
      // Descending by source length, so a pair for "buenos días" is applied before one for "días".
      Collections.sort(list, new Comparator<String[]>() {
        public int compare(String[] a, String[] b) { return b[0].length() - a[0].length(); }
      });
      TX = list.toArray(new String[0][]);
    } catch (Exception e) { TX = new String[0][]; }
  }

  /**
   * Applies every pair in TX in order, each pass working on the result of the previous one. Null
   * input, or a TX that is not loaded or is empty, returns the input unchanged.
   */
  static String T(String s) {
    String[][] tx = TX; // fromApp may clear TX from another thread meanwhile
    if (s == null || tx == null || tx.length == 0) return s;
    String r = s;
    for (String[] tp : tx) {
      // Cheap substring test that skips the regex for pairs that cannot match.
      if (r.indexOf(tp[0]) < 0) continue;
      // The lookarounds reject a match touching a letter on either side, so "día" is not replaced
      // inside "mediodía", while digits, spaces and punctuation count as boundaries.
      String pat = "(?<![\\p{L}])" + Pattern.quote(tp[0]) + "(?![\\p{L}])";
      // quoteReplacement makes "$" and "\" in the target literal instead of group references.
      r = r.replaceAll(pat, Matcher.quoteReplacement(tp[1]));
    }
    return r;
  }

  // Guarda el blob que manda la app (con sus traducciones) y repinta.
  static void fromApp(Context c, String blob) {
    // A blob that fails to parse is dropped without touching stored state.
    JSONObject w = parse(blob);
    if (w == null) return;
    // Both keys are written before updateAll runs, so the repaint reads the new blob and the new
    // table.
    p(c).edit()
        .putString("app", blob)
        .putString("tx", w.has("tx") && !w.isNull("tx") ? w.optJSONArray("tx").toString() : "[]")
        .apply();
    // Clearing the cache forces the next tx, toast or hex call to reload the table just stored.
    TX = null;
    updateAll(c);
  }

  /**
   * Returns whichever blob is present, or the newer one by "at" when both are; a missing "at"
   * counts as 0 and ties go to the app blob. Example: app at=100 and srv at=200 give a copy of srv
   * that takes pal, sync and unit from app, and takes fc, wr, fpct and next into ventas only where
   * srv's ventas lacks them. If the merge throws, srv is returned unmerged.
   */
  static JSONObject cur(Context c) {
    JSONObject app = parse(p(c).getString("app", null));
    JSONObject srv = parse(p(c).getString("srv", null));
    if (app == null) return srv;
    if (srv == null) return app;
    try {
      if (app.optLong("at") >= srv.optLong("at")) return app;
      // gana el API (mas reciente); conserva del blob app la paleta, sync,
      // unidad y los campos de ventas que el API no trae.
      JSONObject merged = new JSONObject(srv.toString());
      for (String k : new String[]{ "pal", "sync", "unit" })
        if (app.has(k)) merged.put(k, app.get(k));
      JSONObject av = app.optJSONObject("ventas"),
                 mv = merged.optJSONObject("ventas");
      // Fields are only filled when both blobs have a ventas object; values already in the API
      // copy are never overwritten.
      if (av != null && mv != null)
        for (String k : new String[]{ "fc", "wr", "fpct", "next" })
          if (!mv.has(k) && av.has(k)) mv.put(k, av.get(k));
      return merged;
    } catch (Exception e) { return srv; }
  }

  /**
   * Blocking GET that returns the body, or null on any status other than 200. Lines are joined
   * without separators, which is harmless for JSON. Connection errors propagate to the caller, and
   * the connection is closed in every case.
   */
  static String get(String u) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
    try {
      c.setConnectTimeout(15000);
      c.setReadTimeout(20000);
      c.setRequestProperty("User-Agent", "MAGIApp/1.7.2");
      c.setRequestProperty("Accept", "application/json");
      if (c.getResponseCode() != 200) return null;
      BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
      StringBuilder sb = new StringBuilder(); String l;
      while ((l = br.readLine()) != null) sb.append(l);
      br.close();
      return sb.toString();
    } finally { c.disconnect(); }
  }

  // Bloqueante: consulta ?r=widget y guarda. Devuelve si hubo datos.
  static synchronized boolean fetch(Context c) {
    try {
      JSONObject j = parse(get(site() + "api/?r=widget&t="
          + URLEncoder.encode(Store.token(c), "UTF-8")));
      if (j == null) return false;
      if (!j.optBoolean("reg", false)) {
        // token sin registro: se marca noreg y el widget pinta el hint de "abre MAGI".
        p(c).edit().putBoolean("noreg", true).apply();
        return false;
      }
      JSONObject w = j.optJSONObject("w");
      if (w == null) return false;
      p(c).edit().putString("srv", w.toString()).putBoolean("noreg", false).apply();
      return true;
    } catch (Exception e) { return false; }
  }

  /**
   * True as soon as any widget of any type is placed.
   */
  static boolean any(Context c) {
    AppWidgetManager mgr = AppWidgetManager.getInstance(c);
    for (int t = 1; t < CLS.length; t++)
      if (mgr.getAppWidgetIds(new ComponentName(c, CLS[t])).length > 0) return true;
    return false;
  }

  // Pide datos al API en segundo plano y repinta si llegaron.
  // Una sola vez por minuto.
  static void later(final Context c) {
    // Uses the application context so the background thread holds no shorter-lived context.
    final Context a = c.getApplicationContext();
    long now = System.currentTimeMillis();
    if (now - p(a).getLong("ask", 0) < 60000) return;
    p(a).edit().putLong("ask", now).apply();
    new Thread(new Runnable() { public void run() {
      if (fetch(a)) main(new Runnable() { public void run() { updateAll(a); } });
    } }).start();
  }

  /**
   * Always posts to the main looper, so even a call made on the main thread runs later rather than
   * inline.
   */
  static void main(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

  /**
   * The message is translated on the calling thread and shown on the main thread. A missing
   * translation table is loaded first, and errors from showing the toast are ignored.
   */
  static void toast(Context c, String m) {
    if (TX == null) loadTx(c);
    final String mm = T(m);
    main(new Runnable() { public void run() {
      try { Toast.makeText(c, mm, Toast.LENGTH_SHORT).show(); } catch (Exception e) {}
    } });
  }

  // Cerrar tarea desde el widget vía API; si el server reporta "open",
  // se abre la app en la lista de tareas.
  static void done(final Context c, final int id) {
    final Context a = c.getApplicationContext();
    if (id <= 0) return;
    toast(a, "MAGI · cerrando la tarea…");
    new Thread(new Runnable() { public void run() {
      try {
        JSONObject j = parse(get(site() + "api/?r=widget_do&a=done&id="
          + id + "&t=" + URLEncoder.encode(Store.token(a), "UTF-8")));
        if (j != null && j.optBoolean("ok")) {
          // el server ya devuelve el blob fresco: guarda y refresca.
          JSONObject ww = j.optJSONObject("w");
          if (ww != null) p(a).edit().putString("srv", ww.toString()).apply();
          toast(a, "Tarea hecha · " + j.optString("title"));
        } else if (j != null && j.optBoolean("open")) {
          // el cierre se termina desde la app.
          toast(a, j.optString("msg", "Ábrela en MAGI"));
          openNow(a, "movil-tareas.html");
        } else {
          toast(a, j != null ? j.optString("msg", "No se pudo cerrar") : "Sin conexión: inténtalo de nuevo");
        }
      } catch (Exception e) { toast(a, "Sin conexión: inténtalo de nuevo"); }
      // Runs after every outcome, including exceptions, so the widgets repaint from whatever is
      // stored by then.
      main(new Runnable() { public void run() { updateAll(a); } });
    } }).start();
  }

  // Abre la app al instante en esa ruta.
  static void openNow(Context c, String path) {
    // Explicit intent to MainActivity that carries the page as its data URI; SINGLE_TOP reuses an
    // instance already on top.
    Intent i = new Intent(Intent.ACTION_VIEW,
        Uri.parse(site() + path), c, MainActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    try { c.startActivity(i); } catch (Exception e) {}
  }

  // --- Repintado ---

  static void updateAll(Context c) {
    AppWidgetManager mgr = AppWidgetManager.getInstance(c);
    for (int t = 1; t < CLS.length; t++) {
      int[] ids = mgr.getAppWidgetIds(new ComponentName(c, CLS[t]));
      if (ids.length == 0) continue;
      render(c, mgr, ids, t);
      // render alone does not make the task list reload its rows; this call tells the collection
      // adapter behind w_list that its data changed.
      if (t == TAR) mgr.notifyAppWidgetViewDataChanged(ids, rid(c, "w_list"));
    }
  }

  /**
   * getIdentifier returns 0 for an unknown name, and the view helpers below skip on 0, so a layout
   * may leave out any of the ids.
   */
  static int rid(Context c, String n) { return c.getResources().getIdentifier(n, "id", c.getPackageName()); }
  static int lay(Context c, String n) { return c.getResources().getIdentifier(n, "layout", c.getPackageName()); }

  /**
   * A missing key, a null palette or an unparsable color string all fall back to def.
   */
  static int col(JSONObject p, String k, int def) {
    try { return p != null && p.has(k) ? Color.parseColor(p.getString(k)) : def; } catch (Exception e) { return def; }
  }

  /**
   * Builds the palette from the blob's "pal" object, with fixed defaults for each color. kanji
   * defaults to true, also when there is no blob or no palette.
   */
  static P pal(JSONObject w) {
    JSONObject p = w != null ? w.optJSONObject("pal") : null;
    P q = new P();
    q.bg = col(p, "bg", 0xFF0B0B0B); q.fg = col(p, "fg", 0xFFFFE6D0);
    q.ac = col(p, "ac", 0xFFF26B1D);  q.mut = col(p, "mut", 0xFFB98A60);
    q.line = col(p, "line", 0xFF5A2A0E); q.ok = col(p, "ok", 0xFF3DF58C);
    q.bad = col(p, "bad", 0xFFFF3B3B); q.info = col(p, "info", 0xFF47B5E0);
    q.kanji = p == null || p.optBoolean("kanji", true);
    return q;
  }

  /**
   * Puts the kanji and two spaces before the text only when the palette enables kanji and one is
   * given.
   */
  static String k(P p, String kanji, String text) {
    return p.kanji && kanji != null ? kanji + "  " + text : text;
  }

  // --- helpers de vista ---

  static void tx(Context c, RemoteViews v, String id, CharSequence text, int color) {
    int i = rid(c, id); if (i == 0) return;
    if (TX == null) loadTx(c);
    if (text instanceof String && !"w_t".equals(id) && !"w_c2s".equals(id))
      text = T((String) text);
    v.setTextViewText(i, text == null ? "" : text);
    v.setTextColor(i, color);
  }

  static void bg(Context c, RemoteViews v, String id, int color) {
    // Background color is set through reflection on setBackgroundColor, one of the setters
    // RemoteViews accepts.
    int i = rid(c, id); if (i == 0) return;
    v.setInt(i, "setBackgroundColor", color);
  }

  static void vis(Context c, RemoteViews v, String id, boolean on) {
    int i = rid(c, id); if (i == 0) return;
    v.setViewVisibility(i, on ? View.VISIBLE : View.GONE);
  }

  static void click(Context c, RemoteViews v, String id, PendingIntent pi) {
    // A null PendingIntent is skipped as well as a missing view.
    int i = rid(c, id); if (i == 0 || pi == null) return;
    v.setOnClickPendingIntent(i, pi);
  }

  /**
   * Replaces the alpha byte, so a should be 0 to 255. Example: alpha(0xFFF26B1D, 34) gives
   * 0x22F26B1D.
   */
  static int alpha(int color, int a) { return (a << 24) | (color & 0xFFFFFF); }

  /**
   * Values starting with "http" are used as given, and anything else is treated as a page under
   * the app's base address. Each caller passes its own request code so the PendingIntents for
   * different taps stay separate.
   */
  static PendingIntent open(Context c, String path, int req) {
    String url = path.startsWith("http") ? path : site() + path;
    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url), c, MainActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return PendingIntent.getActivity(c, req, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Implicit view intent, so the system chooses the app that opens the link.
   */
  static PendingIntent web(Context c, String url, int req) {
    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return PendingIntent.getActivity(c, req, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Broadcast to the type's own provider with request code 900 plus the type, so TAR uses 902 and
   * each type gets its own intent.
   */
  static PendingIntent refresh(Context c, int type) {
    Intent i = new Intent(c, CLS[type]);
    i.setAction(ACT_REFRESH);
    return PendingIntent.getBroadcast(c, 900 + type, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static float dp(Context c) { return c.getResources().getDisplayMetrics().density; }

  /**
   * 24-hour time in the device time zone; Locale.US keeps the digits ASCII.
   */
  static String hm(long ms) {
    return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(ms));
  }

  // Valor grande en negrita + etiqueta chica en monospace.
  static CharSequence stat(String val, String lab, int vc, int lc) {
    lab = T(lab);
    SpannableStringBuilder b = new SpannableStringBuilder();
    b.append(val);
    b.setSpan(new StyleSpan(Typeface.BOLD), 0, val.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    b.setSpan(new ForegroundColorSpan(vc), 0, val.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    int s = b.length();
    b.append("\n").append(lab);
    b.setSpan(new RelativeSizeSpan(0.55f), s, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    b.setSpan(new ForegroundColorSpan(lc), s, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    b.setSpan(new TypefaceSpan("monospace"), s, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    return b;
  }

  /**
   * Draws three layers on a 600×18 bitmap: the track across the full width, future up to hp
   * percent, then fill up to pct percent, with both clamped to 0..100. Example: pct=40 and hp=70
   * draw future to x=420 and fill to x=240, so the future color shows from 240 to 420.
   */
  static Bitmap bar(Context c, int pct, int hp, int track, int fill, int future) {
    Bitmap b = Bitmap.createBitmap(600, 18, Bitmap.Config.ARGB_8888);
    Canvas cv = new Canvas(b); Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setColor(track); cv.drawRect(0, 0, 600, 18, p);
    p.setColor(future); cv.drawRect(0, 0, 600 * Math.max(0, Math.min(100, hp)) / 100f, 18, p);
    p.setColor(fill); cv.drawRect(0, 0, 600 * Math.max(0, Math.min(100, pct)) / 100f, 18, p);
    return b;
  }

  // Icono de voz: hexágono con borde, micrófono y dos líneas de texto.
  static Bitmap hex(Context c, int ac, int line, int bg, String top, String bot) {
    if (TX == null) loadTx(c);
    top = T(top); bot = T(bot);
    float dp = dp(c); int s = (int) (96 * dp);
    Bitmap b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
    Canvas cv = new Canvas(b); Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    float w = s * 0.86f, h = s * 0.98f, x0 = (s - w) / 2, y0 = (s - h) / 2;
    Path hex = new Path();
    hex.moveTo(x0 + w / 2, y0); hex.lineTo(x0 + w, y0 + h * .25f);
    hex.lineTo(x0 + w, y0 + h * .75f); hex.lineTo(x0 + w / 2, y0 + h);
    hex.lineTo(x0, y0 + h * .75f); hex.lineTo(x0, y0 + h * .25f); hex.close();
    p.setColor(line); cv.drawPath(hex, p);
    float ins = 4 * dp; Path h2 = new Path();
    float w2 = w - ins * 2, h2h = h - ins * 2.3f, x1 = x0 + ins, y1 = y0 + ins * 1.15f;
    h2.moveTo(x1 + w2 / 2, y1); h2.lineTo(x1 + w2, y1 + h2h * .25f);
    h2.lineTo(x1 + w2, y1 + h2h * .75f); h2.lineTo(x1 + w2 / 2, y1 + h2h);
    h2.lineTo(x1, y1 + h2h * .75f); h2.lineTo(x1, y1 + h2h * .25f); h2.close();
    p.setColor(ac); cv.drawPath(h2, p);
    p.setColor(bg); p.setTextAlign(Paint.Align.CENTER);
    p.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
    // The microphone is drawn in the background color: a capsule centered at 40% of the height,
    // then an arc whose 0 to 180 degree sweep covers its lower half, because y grows downward,
    // then a short stem.
    float cx = s / 2f, cy = s * .40f, mw = s * .11f, mh = s * .2f;
    p.setStyle(Paint.Style.FILL);
    cv.drawRoundRect(cx - mw / 2, cy - mh / 2, cx + mw / 2, cy + mh / 2, mw / 2, mw / 2, p);
    p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(s * .025f);
    cv.drawArc(cx - mw, cy - mh * .15f, cx + mw, cy + mh * .75f, 0, 180, false, p);
    cv.drawLine(cx, cy + mh * .75f, cx, cy + mh * .95f, p);
    p.setStyle(Paint.Style.FILL);
    // Null labels are skipped; the top label sits at 72% of the height and the bottom one at 84%,
    // in a smaller size with wider letter spacing.
    if (top != null) { p.setTextSize(s * .13f); cv.drawText(top, cx, s * .72f, p); }
    if (bot != null) { p.setTextSize(s * .095f); p.setLetterSpacing(.12f); cv.drawText(bot, cx, s * .84f, p); }
    return b;
  }

  // Borde con el color de línea y fondo interior.
  static void frame(Context c, RemoteViews v, P p) {
    // Paints w_root with the line color and w_in with the background; the border shows only where
    // the layout leaves w_root uncovered by w_in.
    bg(c, v, "w_root", p.line);
    bg(c, v, "w_in", p.bg);
  }

  // Marca "↻ HH:mm" de la última actualización (solo "↻" si no hay hora).
  static String upd(JSONObject w) {
    // A missing or non-positive "at" leaves just the symbol.
    long at = w != null ? w.optLong("at") : 0;
    return "↻" + (at > 0 ? " " + hm(at) : "");
  }

  // --- Renderizado por tipo ---

  static void render(Context c, AppWidgetManager mgr, int[] ids, int type) {
    JSONObject w = cur(c);
    P p = pal(w);
    boolean needLogin = p(c).getBoolean("noreg", false);
    // The login hint is used only when the token is marked unregistered and there is no blob at
    // all; stored data still shows even after noreg is set.
    boolean askLogin = needLogin && w == null;
    for (int id : ids) {
      try {
        RemoteViews v;
        switch (type) {
          case NUC: v = nucleos(c, w, p); break;
          case TAR: v = tareas(c, w, p, id); break;
          case CITA: v = cita(c, w, p); break;
          case VOZ: v = voz(c, p); break;
          case ACC: v = accesos(c, w, p); break;
          case VEN: v = ventas(c, w, p); break;
          case GAS: v = gastos(c, w, p); break;
          default: v = unidad(c, w, p); break;
        }
        // Sin datos: el hint sustituye el cuerpo (salvo voz/accesos, autónomos).
        if (w == null && type != VOZ && type != ACC) {
          tx(c, v, "w_empty", askLogin ? "Abre MAGI e inicia sesión para conectar este widget."
                                       : "Abre MAGI una vez para cargar tus datos.", p.mut);
          vis(c, v, "w_empty", true);
          // With no data, a tap anywhere on the inner area opens the app's home page, using
          // request code 700 plus the type.
          click(c, v, "w_in", open(c, "movil.html", 700 + type));
        } else if (type != TAR && type != VOZ && type != ACC) vis(c, v, "w_empty", false);
        mgr.updateAppWidget(id, v);
      } catch (Exception ignored) {}
    }
    if (type == CITA) alarmCita(c, w);
  }

  /**
   * Header plus three cards for tasks, agenda and money, and a summary footer.
   */
  static RemoteViews nucleos(Context c, JSONObject w, P p) {
    RemoteViews v = new RemoteViews(c.getPackageName(), lay(c, "w_nucleos"));
    frame(c, v, p);
    String alias = w != null ? w.optString("alias", "") : "";
    tx(c, v, "w_h", k(p, "本部", "M.A.G.I." + (alias.isEmpty() ? "" : " · " + alias.toUpperCase())), p.ac);
    // -1 means the blob has no sync value; values under 50 take the bad color. Example: sync=42
    // shows "SINC 42%" before the refresh mark, in the bad color.
    int sync = w != null && w.has("sync") && !w.isNull("sync") ? w.optInt("sync") : -1;
    tx(c, v, "w_sync", (sync >= 0 ? "SINC " + sync + "%  " : "") + upd(w),
        sync >= 0 && sync < 50 ? p.bad : p.mut);
    JSONObject t = w != null ? w.optJSONObject("tasks") : null;
    JSONObject m = w != null ? w.optJSONObject("meet") : null;
    JSONObject mo = w != null ? w.optJSONObject("money") : null;
    int late = t != null ? t.optInt("late") : 0, opn = t != null ? t.optInt("open") : 0,
        today = t != null ? t.optInt("today") : 0;
    bg(c, v, "w_c1b", p.ok); bg(c, v, "w_c2b", p.info);
    bg(c, v, "w_c3b", p.ac);
    tx(c, v, "w_c1l", k(p, "壱", "MELCHOR · TAREAS"), p.mut);
    tx(c, v, "w_c1n", t != null ? String.valueOf(opn) : "—", p.fg);
    // Late tasks take precedence over tasks due today, and "al día" shows when there are neither.
    tx(c, v, "w_c1s", late > 0 ? late + (late == 1 ? " vencida" : " vencidas")
        : (today > 0 ? today + " para hoy" : "al día"), late > 0 ? p.bad : p.mut);
    tx(c, v, "w_c2l", k(p, "弐", "BALTASAR · AGENDA"), p.mut);
    tx(c, v, "w_c2n", m != null ? m.optString("hm", "—") : "—", p.fg);
    tx(c, v, "w_c2s", m != null ? m.optString("t") : T("Agenda libre"), p.mut);
    tx(c, v, "w_c3l", k(p, "参", "GASPAR · FINANZAS"), p.mut);
    tx(c, v, "w_c3n", mo != null ? mo.optString("tot", "—") : "—", p.fg);
    tx(c, v, "w_c3s", mo != null ? "corte en " + mo.optInt("days") + " d" : "", p.mut);
    tx(c, v, "w_foot", w == null ? "" : (late > 0
        ? "⚠ " + late + (late == 1 ? " tarea vencida" : " tareas vencidas") +
            (w.optInt("meetToday") > 0 ? " · " + w.optInt("meetToday") + (w.optInt("meetToday") == 1 ? " cita hoy" : " citas hoy") : "")
        : (w.optInt("meetToday") > 0 ? w.optInt("meetToday") + (w.optInt("meetToday") == 1 ? " cita hoy · " : " citas hoy · ") : "") + "todo en orden"),
        late > 0 ? p.bad : p.ok);
    click(c, v, "w_hd", open(c, "movil.html", 101));
    click(c, v, "w_c1", open(c, "movil-tareas.html", 102));
    click(c, v, "w_c2", open(c, "movil-agenda.html", 103));
    click(c, v, "w_c3", open(c, "movil-finanzas.html", 104));
    click(c, v, "w_sync", refresh(c, NUC));
    return v;
  }

  /**
   * Header, counters and a collection list whose rows come from WTareasSvc.
   */
  static RemoteViews tareas(Context c, JSONObject w, P p, int widgetId) {
    RemoteViews v = new RemoteViews(c.getPackageName(), lay(c, "w_tareas"));
    frame(c, v, p);
    JSONObject t = w != null ? w.optJSONObject("tasks") : null;
    tx(c, v, "w_h", k(p, "任務", "TAREAS AHORA"), p.ac);
    int late = t != null ? t.optInt("late") : 0;
    // Example: late=3 and open=7 give "3 VENCIDAS · 7 ABIERTAS"; with no tasks object the text is
    // empty.
    tx(c, v, "w_cnt", t == null ? "" : (late > 0 ? late + " VENCIDAS · " : "") + t.optInt("open") + " ABIERTAS",
        late > 0 ? p.bad : p.mut);
    tx(c, v, "w_rf", "↻", p.mut);
    click(c, v, "w_rf", refresh(c, TAR));
    // La lista la llena el servicio; el data único evita que se reutilice entre widgets.
    Intent svc = new Intent(c, WTareasSvc.class);
    svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    svc.setData(Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME)));
    int list = rid(c, "w_list");
    v.setRemoteAdapter(list, svc);
    // w_empty is shown by the list itself whenever the adapter has no rows.
    v.setEmptyView(list, rid(c, "w_empty"));
    tx(c, v, "w_empty", t == null ? "" : "Sin tareas pendientes. ¡Bien!", p.mut);
    Intent item = new Intent(c, WTareas.class);
    item.setAction(ACT_ITEM);
    // The template is mutable on API 31 and above because each row's fill-in intent has to be
    // merged into it; an immutable template would not take the fill-ins.
    v.setPendingIntentTemplate(list, PendingIntent.getBroadcast(c, 200, item,
        PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0)));
    click(c, v, "w_hd", open(c, "movil-tareas.html", 201));
    return v;
  }

  /**
   * Shows the next meeting in one of four states: free (also once it has ended), in progress when
   * start ≤ now < end, a live countdown when it starts within a day, or its day label otherwise.
   */
  static RemoteViews cita(Context c, JSONObject w, P p) {
    RemoteViews v = new RemoteViews(c.getPackageName(), lay(c, "w_cita"));
    frame(c, v, p);
    tx(c, v, "w_h", k(p, "予定", "PRÓXIMA CITA"), p.ac);
    JSONObject m = w != null ? w.optJSONObject("meet") : null;
    long now = System.currentTimeMillis();
    if (m != null && now >= m.optLong("end", Long.MAX_VALUE)) m = null;
    int ch = rid(c, "w_ch");
    if (m == null) {
      v.setViewVisibility(ch, View.GONE);
      tx(c, v, "w_when", w == null ? "" : "LIBRE", p.ok);
      vis(c, v, "w_when", true);
      tx(c, v, "w_t", w == null ? "" : T("Sin citas en las próximas dos semanas"), p.fg);
      tx(c, v, "w_m", "", p.mut);
      tx(c, v, "w_go", "AGENDA ›", p.ac);
      click(c, v, "w_go", open(c, "movil-agenda.html", 301));
    } else {
      long start = m.optLong("start"), end = m.optLong("end");
      if (now >= start && now < end) {
        v.setViewVisibility(ch, View.GONE);
        tx(c, v, "w_when", "● EN CURSO", p.bad);
        vis(c, v, "w_when", true);
      } else if (start - now < 86400000L) {
        // Menos de un día: cuenta atrás en vivo.
        vis(c, v, "w_when", false);
        v.setViewVisibility(ch, View.VISIBLE);
        // The chronometer base is elapsedRealtime plus the time left, so a countdown reaches zero
        // when the meeting starts.
        v.setChronometer(ch, SystemClock.elapsedRealtime() + (start - now), T("EN %s"), true);
        if (Build.VERSION.SDK_INT >= 24) v.setChronometerCountDown(ch, true);
        // Example: 600000 ms left, which is under the 900000 ms threshold, shows the countdown in
        // the bad color.
        v.setTextColor(ch, start - now < 900000L ? p.bad : p.ok);
      } else {
        v.setViewVisibility(ch, View.GONE);
        tx(c, v, "w_when", m.optString("day"), p.ok);
        vis(c, v, "w_when", true);
      }
      tx(c, v, "w_t", m.optString("t"), p.fg);
      String place = m.optString("place", "");
      tx(c, v, "w_m", m.optString("hm") + " · " + m.optString("day") + (place.isEmpty() ? "" : " · " + place), p.mut);
      String join = m.optString("join", "");
      // With a join link the button becomes a filled accent button that opens the link outside the
      // app; otherwise it is a faint accent button that opens the agenda.
      if (!join.isEmpty()) {
        tx(c, v, "w_go", "UNIRSE ›", p.bg);
        bg(c, v, "w_go", p.ac);
        click(c, v, "w_go", web(c, join, 302));
      } else {
        tx(c, v, "w_go", "AGENDA ›", p.ac);
        bg(c, v, "w_go", alpha(p.ac, 34));
        click(c, v, "w_go", open(c, "movil-agenda.html", 303));
      }
    }
    click(c, v, "w_body", open(c, "movil-agenda.html", 304));
    return v;
  }

  // Programa un repintado local al empezar la cita (o al terminar si ya está en curso).
  static void alarmCita(Context c, JSONObject w) {
    try {
      JSONObject m = w != null ? w.optJSONObject("meet") : null;
      if (m == null) return;
      long now = System.currentTimeMillis();
      long start = m.optLong("start"), end = m.optLong("end");
      // The extra second after end lands the repaint past the in-progress bound, which excludes
      // now equal to end.
      long at = start > now ? start : (end > now ? end + 1000L : 0L);
      if (at == 0L) return;
      AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
      Intent i = new Intent(c, WCita.class);
      i.setAction(ACT_REFRESH);
      i.putExtra("local", true);
      am.set(AlarmManager.RTC, at,
          PendingIntent.getBroadcast(c, 399, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    } catch (Exception e) {}
  }

  /**
   * Uses no blob and no frame, so it renders the same with or without data; the palette only
   * colors the drawn icon.
   */
  static RemoteViews voz(Context c, P p) {
    RemoteViews v = new RemoteViews(c.getPackageName(), lay(c, "w_voz"));
    int img = rid(c, "w_img");
    v.setImageViewBitmap(img, hex(c, p.ac, p.line, p.bg, p.kanji ? "音声" : "VOZ", "OYE MAGI"));
    v.setContentDescription(img, T("Hablarle a MAGI"));
    click(c, v, "w_img", open(c, "movil.html?voz=1", 401));
    return v;
  }

  /**
   * Four shortcut tiles. The third one becomes a prospect shortcut when the blob has a ventas
   * object and the agenda otherwise.
   */
  static RemoteViews accesos(Context c, JSONObject w, P p) {
    RemoteViews v = new RemoteViews(c.getPackageName(), lay(c, "w_accesos"));
    frame(c, v, p);
    boolean hasVentas = w != null && w.optJSONObject("ventas") != null;
    // { kanji, etiqueta, ruta }
    String[][] items = {
      { "支出", "+ GASTO", "movil.html?voz=1&pre=gasto" },
      { "任務", "+ TAREA", "movil.html?voz=1&pre=tarea" },
      hasVentas ? new String[]{ "営業", "+ PROSPECTO", "movil.html?prospecto=1" }
                : new String[]{ "予定", "AGENDA", "movil-agenda.html" },
      { "音声", "VOZ", "movil.html?voz=1" } };
    int[] cols = { p.ac, p.ok, p.info, p.ac };
    for (int i = 0; i < 4; i++) {
      String id = "w_a" + (i + 1);
      // Without kanji, tiles show "+", except the voice tile, which shows "◉".
      tx(c, v, id + "k", p.kanji ? items[i][0] : (i == 3 ? "◉" : "+"), cols[i]);
      tx(c, v, id + "l", items[i][1], p.fg);
      // The tile background uses the tile's color at alpha 30, and the strip below it is solid;
      // request codes run from 500 to 503.
      bg(c, v, id, alpha(cols[i], 30));
      bg(c, v, id + "b", cols[i]);
      click(c, v, id, open(c, items[i][2], 500 + i));
    }
    return v;
  }

  static RemoteViews ventas(Context c, JSONObject w, P p) {
    RemoteViews v = new RemoteViews(c.getPackageName(), lay(c, "w_ventas"));
    frame(c, v, p);
    JSONObject s = w != null ? w.optJSONObject("ventas") : null;
    String mes = s != null ? s.optString("mes", "") : "";
    // The month name is cut to three characters, so "Octubre" becomes "Oct".
    if (mes.length() > 3) mes = mes.substring(0, 3);
    tx(c, v, "w_h", k(p, "営業", "VENTAS" + (mes.isEmpty() ? "" : " · " + mes)), p.ok);
    // With no ventas object the body is blanked, and the "not active" note appears only when a
    // blob exists.
    if (s == null) {
      tx(c, v, "w_big", w == null ? "" : "—", p.fg);
      tx(c, v, "w_sub", w == null ? "" : "Ventas no está activo para tu usuario", p.mut);
      vis(c, v, "w_bar", false);
      tx(c, v, "w_v1", "", p.fg);
      tx(c, v, "w_v2", "", p.fg);
      tx(c, v, "w_v3", "", p.fg);
      tx(c, v, "w_warn", "", p.mut);
    } else {
      tx(c, v, "w_big", s.optString("won", "$0"), p.ok);
      String goal = s.optString("goal", "");
      tx(c, v, "w_sub", goal.isEmpty()
          ? "GANADO · " + s.optInt("wonN") + (s.optInt("wonN") == 1 ? " CIERRE" : " CIERRES") + " · SIN META"
          : "GANADO DE " + goal + " · " + s.optInt("pct") + "%", p.mut);
      // The bar appears only when there is a goal: track at alpha 51, forecast fpct at alpha 119,
      // and won pct in the solid ok color.
      if (!goal.isEmpty()) {
        vis(c, v, "w_bar", true);
        v.setImageViewBitmap(rid(c, "w_bar"),
            bar(c, s.optInt("pct"), s.optInt("fpct"), alpha(p.ok, 51), p.ok, alpha(p.ok, 119)));
      } else {
        vis(c, v, "w_bar", false);
      }
      tx(c, v, "w_v1", stat(s.optString("fc", "—"), "PRONÓSTICO", p.fg, p.mut), p.fg);
      tx(c, v, "w_v2", stat(s.optString("pipe", "—"), "PIPELINE · " + s.optInt("openN"), p.fg, p.mut), p.fg);
      tx(c, v, "w_v3", stat(s.optString("wr", "—"), "CIERRE", p.fg, p.mut), p.fg);
      tx(c, v, "w_warn", (s.optBoolean("bad") ? "⚠ " : "✓ ") + s.optString("warn"),
          s.optBoolean("bad") ? p.bad : p.ok);
    }
    click(c, v, "w_in", open(c, "ventas.html", 601));
    return v;
  }

  /**
   * Spending total for the month, with the cut date, the days left and a per-day figure; "+" opens
   * voice input preset to an expense.
   */
  static RemoteViews gastos(Context c, JSONObject w, P p) {
    RemoteViews v = new RemoteViews(c.getPackageName(), lay(c, "w_gastos"));
    frame(c, v, p);
    JSONObject m = w != null ? w.optJSONObject("money") : null;
    tx(c, v, "w_h", k(p, "支出", "GASTOS" + (m != null ? " · " + m.optString("mes") : "")), p.ac);
    tx(c, v, "w_big", m != null ? m.optString("tot") : "", p.fg);
    tx(c, v, "w_sub", m != null
        ? "CORTE " + m.optString("cut") + " · " + m.optInt("days") + " DÍAS · " + m.optString("day") + "/DÍA"
        : "", p.mut);
    tx(c, v, "w_plus", "+", p.bg);
    bg(c, v, "w_plus", p.ac);
    click(c, v, "w_plus", open(c, "movil.html?voz=1&pre=gasto", 701));
    click(c, v, "w_body", open(c, "movil-finanzas.html", 702));
    return v;
  }

  /**
   * Vehicle status widget, with the plate added to the header when present.
   */
  static RemoteViews unidad(Context c, JSONObject w, P p) {
    RemoteViews v = new RemoteViews(c.getPackageName(), lay(c, "w_unidad"));
    frame(c, v, p);
    JSONObject u = w != null ? w.optJSONObject("unit") : null;
    tx(c, v, "w_h", k(p, "機体", "UNIDAD"
        + (u != null && !u.optString("plate").isEmpty() ? " · " + u.optString("plate") : "")), p.ac);
    if (u == null) {
      tx(c, v, "w_big", w == null ? "" : "SIN UNIDAD", p.mut);
      tx(c, v, "w_sub", w == null ? "" : "Agrega tu vehículo en MAGI › Unidad", p.mut);
      tx(c, v, "w_warn", "", p.mut);
    } else {
      boolean off = u.has("off") && !u.isNull("off") && u.optBoolean("off");
      // The value color has three states: off missing or JSON null uses the muted color, true uses
      // bad, and false uses ok.
      tx(c, v, "w_big", u.optString("t"), u.isNull("off") ? p.mut : (off ? p.bad : p.ok));
      // "tm" is preferred for the subtitle and "s" is used only when "tm" is empty.
      tx(c, v, "w_sub", u.optString("tm").isEmpty() ? u.optString("s") : u.optString("tm"), p.mut);
      tx(c, v, "w_warn", (u.optBoolean("bad") ? "⚠ " : "✓ ") + u.optString("warn"),
          u.optBoolean("bad") ? p.bad : p.ok);
    }
    click(c, v, "w_in", open(c, "movil.html?unidad=1", 801));
    return v;
  }

  // Paleta de colores de los widgets.
  static class P {
    int ac, bad, bg, fg, info;
    boolean kanji;
    int line, mut, ok;
  }

}
