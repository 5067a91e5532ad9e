/*
 * Widget provider of kind 2 that also takes W_ITEM taps from WTareasSvc rows: "done" on a non-team
 * row calls W.done with the row id (0 if missing), any other tap calls W.openNow.
 */
package com.rentatia.magi;

import android.content.Context;
import android.content.Intent;

public class WTareas extends WBase { int kind() { return W.TAR; }
    // Toques sobre una fila de la lista: marcar hecha o abrir las tareas en MAGI.
    // Las tareas del equipo no se cierran desde el widget.
    @Override public void onReceive(Context c, Intent intent) {
        if (intent == null || !W.ACT_ITEM.equals(intent.getAction())) { super.onReceive(c, intent); return; }
        if ("done".equals(intent.getStringExtra("act"))) {
            if (intent.getBooleanExtra("team", false)) {
                W.toast(c, "Es una tarea del equipo: ciérrala desde MAGI");
                W.openNow(c, "movil-tareas.html");
            } else W.done(c, intent.getIntExtra("id", 0));
        } else W.openNow(c, "movil-tareas.html");
    }
}
