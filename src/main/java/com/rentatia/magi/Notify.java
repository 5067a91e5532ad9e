/*
 * Builds and posts the app's notifications. show() drops repeats through Store.firstTime unless
 * forced, makes sure the channel exists, and wraps the target address in an intent for
 * MainActivity. It then posts under the notice's tag and calls buzz() for a short extra vibration.
 * full() turns relative paths from the server into absolute addresses, and channel() must run
 * before a channel-bound builder is used on Android 8 and later.
 */
package com.rentatia.magi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

// ─── Avisos al instante ───────────────────────────────────────────────────
class Notify {
    /**
     * Channel id shared by channel() and the API 26 builder in show(), so both always refer to the
     * same channel.
     */
    static final String CH = "magi-avisos";

    static NotificationManager nm(Context c) {
        return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // Un canal con sonido y vibración. Desde Android 8 el canal manda: cambiarlo después
    // ya no tiene efecto, por eso se crea una sola vez con todo lo necesario.
    static void channel(Context c) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = nm(c);
        // An existing channel is left untouched, so settings the user changed on it survive every
        // later call.
        if (nm.getNotificationChannel(CH) != null) return;
        NotificationChannel ch = new NotificationChannel(CH, "Avisos de MAGI", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Reuniones, tareas, unidad, correos y actas");
        ch.enableVibration(true);
        // Start at once, vibrate 300 ms, pause 150 ms, vibrate 300 ms.
        ch.setVibrationPattern(new long[]{0, 300, 150, 300});
        ch.enableLights(true);
        ch.setLightColor(0xFFF26B1D);
        nm.createNotificationChannel(ch);
    }

    // Vibración corta al mostrar un aviso.
    static void buzz(Context c) {
        // Any failure here, such as a SecurityException without the vibrate permission, is
        // swallowed so a notice never fails over its vibration.
        try {
            Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) return;
            // Times in ms: no delay, 220 on, 120 off, 220 on; the -1 below plays it once without
            // repeating.
            long[] pat = {0, 220, 120, 220};
            if (Build.VERSION.SDK_INT >= 26)
                v.vibrate(VibrationEffect.createWaveform(pat, -1));
            else
                v.vibrate(pat, -1);
        } catch (Exception ignore) {}
    }

    static boolean allowed(Context c) {
        return nm(c).areNotificationsEnabled();
    }

    // Completa una ruta relativa con la dirección del sitio; sin ruta, abre la portada móvil.
    // The site base is the "magi.site" setting, read at each use.
    static String full(String u) {
        String site = System.getProperty("magi.site", "https://magi.example/MAGI/");
        if (u == null || u.isEmpty()) return site + "movil.html";
        // Anything starting with "http" (https too) is kept as is; a value such as
        // "movil-tareas.html" gets the site base put in front.
        return u.startsWith("http") ? u : site + u;
    }

    // Todo lo que muestra un aviso pasa por acá. Salvo que se fuerce,
    // deduplica por tag para que el mismo aviso no llegue dos veces.
    static void show(Context c, String titulo, String body, String url, String tag, boolean force) {
        // With force false and a tag already recorded, nothing is shown or vibrated; a null or
        // empty tag always passes the check.
        if (!force && !Store.firstTime(c, tag)) return;
        channel(c);
        Intent open = new Intent(c, MainActivity.class);
        open.setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse(full(url)))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code is the hash of the tag, or of the title when there is none, so notices
        // with different tags keep separate pending intents; FLAG_IMMUTABLE is required from
        // Android 12.
        PendingIntent pi = PendingIntent.getActivity(c, (tag != null ? tag : titulo).hashCode(), open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(c, CH)
                : new Notification.Builder(c);
        // Looked up by name at run time; 0 means the drawable isn't packaged, and the system info
        // icon is used instead.
        int iconId = c.getResources().getIdentifier("ic_stat", "drawable", c.getPackageName());
        b.setSmallIcon(iconId != 0 ? iconId : android.R.drawable.ic_dialog_info)
         .setContentTitle(titulo)
         .setContentText(body)
         .setStyle(new Notification.BigTextStyle().bigText(body))
         .setColor(0xFFF26B1D)
         .setAutoCancel(true)
         .setContentIntent(pi)
         .setCategory(Notification.CATEGORY_REMINDER)
         .setWhen(System.currentTimeMillis()).setShowWhen(true);
        // Before Android 8 there is no channel, so priority, sound and vibration are asked for on
        // the notification itself.
        if (Build.VERSION.SDK_INT < 26)
            b.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
        // Tag plus the fixed id 1 identify the notification, so a forced repeat with the same tag
        // replaces the one already shown instead of stacking.
        try { nm(c).notify(tag != null ? tag : "magi", 1, b.build()); }
        catch (Exception ignore) {}
        buzz(c);
    }
}
