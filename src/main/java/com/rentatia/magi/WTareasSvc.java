/*
 * Supplies the rows of the tasks widget list. onDataSetChanged reads the "list" array under
 * "tasks" from W.cur and the palette from W.pal. getViewAt colours each row and attaches fill-in
 * intents carrying act, id and team, which WTareas.onReceive reads when a row is tapped.
 */
package com.rentatia.magi;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.json.JSONArray;
import org.json.JSONObject;

// ─── Las tareas en serio: una fila por pendiente, con su tilde ───────────
public class WTareasSvc extends RemoteViewsService {
    @Override public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new TasksViewFactory(getApplicationContext());
    }

    static class TasksViewFactory implements RemoteViewsFactory {
        final Context context;
        /**
         * Starts empty, so getCount is 0 until onDataSetChanged runs.
         */
        JSONArray tasks = new JSONArray();
        W.P palette;
        TasksViewFactory(Context c) { context = c; }

        @Override public void onCreate() {}
        @Override public void onDataSetChanged() {
            JSONObject cur = W.cur(context);
            palette = W.pal(cur);
            JSONObject o = cur != null ? cur.optJSONObject("tasks") : null;
            JSONArray a = o != null ? o.optJSONArray("list") : null;
            // A missing object or array gives an empty list, never null.
            tasks = a != null ? a : new JSONArray();
        }
        @Override public void onDestroy() {}
        @Override public int getCount() { return tasks.length(); }

        @Override public RemoteViews getViewAt(int pos) {
            RemoteViews row = new RemoteViews(context.getPackageName(), W.lay(context, "w_tarea_item"));
            JSONObject t = tasks.optJSONObject(pos);
            // A missing row or palette still returns the bare layout, so the list never receives
            // null.
            if (t == null || palette == null) return row;
            boolean urgent = t.optBoolean("late");
            boolean today = t.optBoolean("today");
            // Lateness wins: late and today gives palette.bad, today alone palette.ac, neither
            // palette.ok.
            int col = urgent ? palette.bad : (today ? palette.ac : palette.ok);
            W.bg(context, row, "w_bar", col);
            W.tx(context, row, "w_t", t.optString("t"), palette.fg);
            W.tx(context, row, "w_m", t.optString("m"), urgent ? palette.bad : palette.mut);
            W.tx(context, row, "w_ck", "✓", col);
            W.bg(context, row, "w_ck", W.alpha(col, 38));
            // Cada fila completa el intent plantilla del widget con su acción, que atiende WTareas.
            Intent done = new Intent();
            done.putExtra("act", "done");
            done.putExtra("id", t.optInt("id"));
            done.putExtra("team", t.optBoolean("team"));
            // The check sends act "done" with the task id and team flag; tapping w_tx sends act
            // "open".
            row.setOnClickFillInIntent(W.rid(context, "w_ck"), done);
            Intent open = new Intent();
            open.putExtra("act", "open");
            row.setOnClickFillInIntent(W.rid(context, "w_tx"), open);
            // Para lectores de pantalla: "Marcar hecha: título".
            row.setContentDescription(W.rid(context, "w_ck"),
                    W.T("Marcar hecha") + ": " + t.optString("t"));
            return row;
        }

        @Override public RemoteViews getLoadingView() { return null; } // el por defecto
        @Override public int getViewTypeCount() { return 1; }
        @Override public long getItemId(int pos) {
            JSONObject t = tasks.optJSONObject(pos);
            // El id real: así la lista reconoce la misma tarea entre una y otra recarga
            return t != null ? t.optLong("id", pos) : pos;
        }
        /**
         * Holds because getItemId returns the task id whenever one exists.
         */
        @Override public boolean hasStableIds() { return true; }
    }
}
