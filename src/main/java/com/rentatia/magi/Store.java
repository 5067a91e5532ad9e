/*
 * Holds the app's private preferences: the per-phone token sent to the server and the record of
 * notices already shown. Both methods are synchronized, so concurrent polls read and write
 * consistent values.
 */
package com.rentatia.magi;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

// ─── Identidad de este celular ────────────────────────────────────────────
class Store {
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("magi", Context.MODE_PRIVATE); }

    // Identificador de este celular ante el servidor; se crea una sola vez.
    static synchronized String token(Context c) {
        SharedPreferences p = prefs(c);
        String t = p.getString("tok", null);
        if (t == null) {
            // A random UUID plus the low 24 bits of nanoTime in base 36, at most five digits since
            // 0xFFFFFF is "9zldr".
            t = UUID.randomUUID().toString() + "-" + Long.toString(System.nanoTime() & 0xFFFFFF, 36);
            p.edit().putString("tok", t).apply();
        }
        return t;
    }

    // ¿Este aviso ya se vio? (Así no se repiten aunque se consulte seguido.)
    static synchronized boolean firstTime(Context c, String avisoId) {
        if (avisoId == null || avisoId.isEmpty()) return true; // sin id, no se deduplica
        SharedPreferences p = prefs(c);
        String seen = p.getString("seen", "");
        // Keys sit between bars, e.g. "|b||a|" after a then b, so id "a" never matches inside
        // "|ab|".
        String key = "|" + avisoId + "|";
        if (seen.contains(key)) return false;
        seen = key + seen;                                  // los vistos recientes adelante
        // Past 4000 characters only the first 3000 remain, dropping the oldest keys.
        if (seen.length() > 4000) seen = seen.substring(0, 3000); // y se descartan los más viejos
        p.edit().putString("seen", seen).apply();
        return true;
    }

}
