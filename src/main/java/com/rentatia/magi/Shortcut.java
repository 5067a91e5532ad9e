/*
 * Pins a home-screen shortcut whose icon is downloaded from the server and keeps pinned ones
 * current. pin() runs on its own thread: it checks platform support, reads the icon version,
 * downloads the image and asks the launcher to pin. It then reports the outcome through
 * activity.js. refresh() compares the server's version with "iconV" in Store.prefs and downloads
 * and updates only when they differ. Both build shortcuts through info(), which scales the image
 * and pads it with pad().
 */
package com.rentatia.magi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

// Acceso directo con el ícono que publica el servidor; se repinta cuando cambia su versión.
class Shortcut {
    /**
     * Needs the activity itself because the result goes back through its js method; every network
     * step stays off the calling thread.
     */
    static void pin(final MainActivity activity) {
        new Thread(new Runnable() { public void run() {
            String err = null; // null = salió todo bien
            try {
                if (Build.VERSION.SDK_INT < 26) {
                    err = "Tu Android no permite accesos directos con ícono propio.";
                } else {
                    ShortcutManager sm = activity.getSystemService(ShortcutManager.class);
                    if (sm == null || !sm.isRequestPinShortcutSupported()) {
                        err = "Tu pantalla de inicio no permite agregar accesos directos.";
                    } else {
                        // Read before the download so the stored version belongs to the image that
                        // gets pinned; a null version still lets the pin go ahead.
                        String ver = version();
                        Bitmap bmp = icon();
                        if (bmp == null) {
                            err = "No pude descargar el ícono.";
                        } else {
                            // With a null callback no confirmation arrives; true only means the
                            // launcher took the request.
                            boolean puesto = sm.requestPinShortcut(info(activity, "magi-logo", bmp), null);
                            if (!puesto) {
                                err = "Tu teléfono no aceptó el acceso directo.";
                            } else {
                                // Se guarda la versión fijada para que refresh() no la vuelva a bajar.
                                if (ver != null) Store.prefs(activity).edit().putString("iconV", ver).apply();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                err = "No pude crear el acceso directo: " + e.getMessage();
            }
            // Se avisa el resultado a la web (null si salió bien).
            activity.js("window.__magiPin&&window.__magiPin(" + (err == null ? "null" : JSONObject.quote(err)) + ")");
        } }).start();
    }

    // Baja el ícono actual (512 px), sin caché.
    static Bitmap icon() throws Exception {
        // The timestamp query and setUseCaches(false) both keep a cached image from coming back;
        // an error status makes getInputStream throw, and a body that isn't an image decodes to
        // null.
        URL url = new URL(Notify.full("api/?r=appicon&s=512&v=" + System.currentTimeMillis()));
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setConnectTimeout(15000); con.setReadTimeout(15000);
        con.setUseCaches(false);
        InputStream in = con.getInputStream();
        Bitmap bmp = BitmapFactory.decodeStream(in);
        in.close(); con.disconnect();
        return bmp;
    }

    // Pide solo la versión del ícono, sin bajar la imagen; null si no se pudo.
    static String version() {
        try {
            URL url = new URL(Notify.full("api/?r=appicon_v&t=" + System.currentTimeMillis()));
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(10000); con.setReadTimeout(10000);
            con.setUseCaches(false);
            // A non-200 status or any failure gives null, but a reply without "v" gives an empty
            // string, which callers treat as a real version.
            if (con.getResponseCode() != 200) return null;
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder(); String ln;
            while ((ln = br.readLine()) != null) sb.append(ln);
            br.close(); con.disconnect();
            return new JSONObject(sb.toString()).optString("v", "");
        } catch (Exception e) { return null; }
    }

    static ShortcutInfo info(Context c, String id, Bitmap src) {
        // Example: any source becomes 432×432 here, then pad() redraws it at 453×453 inside a
        // 648×648 canvas.
        src = Bitmap.createScaledBitmap(src, 432, 432, true);
        // Opens MainActivity with the mobile home page as data, the same page Notify.full uses for
        // an empty path.
        Intent go = new Intent(Intent.ACTION_VIEW, Uri.parse(Notify.full(null)), c, MainActivity.class);
        return new ShortcutInfo.Builder(c, id)
                .setShortLabel("MAGI").setLongLabel("Sistema MAGI")
                .setIcon(Icon.createWithAdaptiveBitmap(pad(src))).setIntent(go).build();
    }

    // Centra el ícono al 70% sobre el color opaco de su esquina, dejando margen
    // para la máscara del ícono adaptativo.
    static Bitmap pad(Bitmap app) {
        Bitmap viste = Bitmap.createBitmap(648, 648, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(viste);
        // The pixel at (2,2) picks the background, with alpha forced to full so a transparent
        // corner still gives an opaque fill.
        cv.drawColor(app.getPixel(2, 2) | 0xff000000);
        // n = (int)(648 × 0.7) = 453 and off = (648 − 453) / 2 = 97, centring the icon with a 97
        // px border.
        int n = (int) (648 * 0.7), off = (648 - n) / 2;
        cv.drawBitmap(Bitmap.createScaledBitmap(app, n, n, true), off, off, null);
        return viste;
    }

    // Actualiza los accesos ya fijados cuando el servidor publica otra versión del ícono.
    static void refresh(final Context c) {
        if (Build.VERSION.SDK_INT < 26) return;
        final Context ctx = c.getApplicationContext();
        new Thread(new Runnable() { public void run() {
            try {
                ShortcutManager sm = ctx.getSystemService(ShortcutManager.class);
                if (sm == null) return;
                List<ShortcutInfo> fijados = sm.getPinnedShortcuts();
                ArrayList<String> ids = new ArrayList<>();
                // Every pinned id starting with "magi-logo" is kept, and info() reuses it so the
                // updates land on the same shortcuts.
                for (ShortcutInfo s : fijados) if (s.getId().startsWith("magi-logo")) ids.add(s.getId());
                if (ids.isEmpty()) return; // nada para actualizar
                // Primero se pregunta si cambió, para no bajar la misma imagen cada vez.
                String ver = version();
                if (ver == null) return; // sin red: se reintenta la próxima vez
                SharedPreferences p = Store.prefs(ctx);
                // Matching the version saved by pin() or an earlier refresh means nothing to do;
                // any other value, the empty string included, forces a download.
                if (ver.equals(p.getString("iconV", null))) return; // ya se tiene esta versión
                Bitmap bmp = icon();
                if (bmp == null) return;
                ArrayList<ShortcutInfo> nuevos = new ArrayList<>();
                for (String id : ids) nuevos.add(info(ctx, id, bmp));
                // updateShortcuts returns false when the system refuses, for instance under its
                // rate limit, and then "iconV" stays old so the next call tries again.
                if (sm.updateShortcuts(nuevos)) p.edit().putString("iconV", ver).apply();
            } catch (Exception ignore) {}
        } }).start();
    }

}
