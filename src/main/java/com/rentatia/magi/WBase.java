/*
 * Shared base of the widget providers: each subclass supplies only kind(), and these callbacks
 * pass it to W.render on updates, size changes and the W_REFRESH broadcast. onEnabled also
 * schedules PollJob.
 */
package com.rentatia.magi;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

abstract class WBase extends AppWidgetProvider {
    abstract int kind();

    @Override public void onUpdate(Context c, AppWidgetManager mgr, int[] ids) {
        W.render(c, mgr, ids, kind());
        // El widget de voz (W.VOZ) no pide datos al servidor.
        if (kind() != W.VOZ) W.later(c);
    }
    // Cambió el tamaño: se recompone con lo que ya hay, sin salir a internet.
    @Override public void onAppWidgetOptionsChanged(Context c, AppWidgetManager mgr, int id, Bundle newOptions) {
        W.render(c, mgr, new int[]{ id }, kind());
    }
    // Con el primer widget se programa la consulta periódica (PollJob).
    @Override public void onEnabled(Context c) {
        PollJob.schedule(c);
        W.later(c);
    }
    @Override public void onReceive(Context c, Intent intent) {
        if (W.ACT_REFRESH.equals(intent != null ? intent.getAction() : null)) {
            // Se recompone al toque con lo que ya hay; si el pedido no es local,
            // se avisa y se vuelven a pedir los datos.
            AppWidgetManager mgr = AppWidgetManager.getInstance(c);
            // getClass() is the concrete subclass, so only that widget type's instances are
            // redrawn.
            W.render(c, mgr, mgr.getAppWidgetIds(new ComponentName(c, getClass())), kind());
            // Without "local" set (false by default), the refresh also toasts, writes 0 under
            // "ask" in W.p and calls W.later.
            if (!intent.getBooleanExtra("local", false)) {
                W.toast(c, "MAGI · actualizando…");
                W.p(c).edit().putLong("ask", 0L).apply();
                W.later(c);
            }
        } else super.onReceive(c, intent);
    }
}
