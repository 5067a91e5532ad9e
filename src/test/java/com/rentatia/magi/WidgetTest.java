/*
 * The widgets, placed and read back through ShadowAppWidgetManager, and the rules they rest on:
 * W.cur's merge, W.T's whole words, the hint without data, cita's four states.
 */
package com.rentatia.magi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends Rig {
    AppWidgetManager mgr;

    @Before public void setUp() throws Exception {
        W.TX = null; // the table is cached per process
        mgr = AppWidgetManager.getInstance(app);
        serve(null);
    }

    int place(Class<? extends AppWidgetProvider> cls, String layout) {
        return shadowOf(mgr).createWidget(cls, W.lay(app, layout));
    }

    String text(int widget, String id) { return text(shadowOf(mgr).getViewFor(widget), id); }
    String text(View v, String id) { return ((TextView) v.findViewById(W.rid(app, id))).getText().toString(); }

    void link() throws Exception {
        Store.prefs(app).edit().putString("tok", "tok-ana-0001").commit();
        assertTrue(W.fetch(app));
        // as W.later marks its own fetch, so a widget placed next starts no second one in the background
        W.p(app).edit().putLong("ask", System.currentTimeMillis()).commit();
    }

    @Test public void pageDataRepaintsWidgetsTranslated() throws Exception {
        int id = place(WNucleos.class, "w_nucleos");
        bridge(start(null)).widgetData(new JSONObject().put("at", 1)
                .put("tasks", new JSONObject().put("open", 4).put("late", 1))
                .put("tx", new JSONArray().put(new JSONArray().put("MELCHOR · TAREAS").put("MELCHIOR · TASKS"))).toString());
        assertEquals("4", text(id, "w_c1n"));
        assertEquals("1 vencida", text(id, "w_c1s"));
        assertEquals("壱  MELCHIOR · TASKS", text(id, "w_c1l"));
    }

    @Test public void eightWidgetsPaintFromServerData() throws Exception {
        link();
        new WNucleos().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        assertNotNull(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(PollJob.ID));
        assertEquals("3", text(place(WNucleos.class, "w_nucleos"), "w_c1n"));
        assertEquals("1 VENCIDAS · 3 ABIERTAS", text(place(WTareas.class, "w_tareas"), "w_cnt"));
        assertEquals("Comité directivo", text(place(WCita.class, "w_cita"), "w_t"));
        assertEquals("Hablarle a MAGI", shadowOf(mgr).getViewFor(place(WVoz.class, "w_voz")).getContentDescription());
        assertEquals("+ PROSPECTO", text(place(WAccesos.class, "w_accesos"), "w_a3l"));
        assertEquals("$8.400.000", text(place(WVentas.class, "w_ventas"), "w_big"));
        assertEquals("$1.250.000", text(place(WGastos.class, "w_gastos"), "w_big"));
        assertEquals("機体  UNIDAD · KXT-482", text(place(WUnidad.class, "w_unidad"), "w_h"));
    }

    @Test public void refreshTapFetchesAndRepaints() throws Exception {
        int id = place(WGastos.class, "w_gastos");
        assertEquals("", text(id, "w_big"));
        // placing it fetched in the background with a new token: let that finish before linking
        until(() -> W.p(app).getBoolean("noreg", false));
        Store.prefs(app).edit().putString("tok", "tok-ana-0001").commit();
        new WGastos().onReceive(app, new Intent(W.ACT_REFRESH));
        idle();
        assertEquals("MAGI · actualizando…", ShadowToast.getTextOfLatestToast());
        until(() -> text(id, "w_big").equals("$1.250.000"));
    }

    @Test public void taskRowsCloseTasksOrOpenTheApp() throws Exception {
        link();
        int id = place(WTareas.class, "w_tareas");
        RemoteViewsService.RemoteViewsFactory rows =
                Robolectric.buildService(WTareasSvc.class).create().get().onGetViewFactory(new Intent());
        rows.onDataSetChanged();
        assertEquals(3, rows.getCount());
        View row = rows.getViewAt(0).apply(app, new FrameLayout(app));
        assertEquals("Enviar el acta del comité", text(row, "w_t"));
        assertEquals(11, rows.getItemId(0));
        Intent item = new Intent(app, WTareas.class).setAction(W.ACT_ITEM);
        new WTareas().onReceive(app, new Intent(item).putExtra("act", "done").putExtra("id", 11));
        until(() -> text(id, "w_cnt").equals("2 ABIERTAS"));
        assertEquals("Tarea hecha · Enviar el acta del comité", ShadowToast.getTextOfLatestToast());
        new WTareas().onReceive(app, new Intent(item).putExtra("act", "done").putExtra("id", 13).putExtra("team", true));
        assertEquals(server.base() + "movil-tareas.html", shadowOf(app).getNextStartedActivity().getDataString());
        new WTareas().onReceive(app, new Intent(item).putExtra("act", "open"));
        assertEquals(server.base() + "movil-tareas.html", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test public void doneFollowsTheServersAnswer() throws Exception {
        link();
        W.done(app, 13); // a team task the row did not mark
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(server.base() + "movil-tareas.html", shadowOf(app).getNextStartedActivity().getDataString());
        W.done(app, 99);
        until(() -> "No encontré esa tarea".equals(ShadowToast.getTextOfLatestToast()));
        server.stop();
        W.done(app, 12);
        until(() -> "Sin conexión: inténtalo de nuevo".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void meetingWidgetRepaintsItselfWhenTheMeetingStarts() throws Exception {
        link();
        int id = place(WCita.class, "w_cita");
        ShadowAlarmManager am = alarms();
        ShadowAlarmManager.ScheduledAlarm at = am.peekNextScheduledAlarm();
        assertEquals(W.cur(app).getJSONObject("meet").getLong("start"), at.getTriggerAtMs());
        Intent i = shadowOf(at.operation).getSavedIntent();
        assertEquals(W.ACT_REFRESH, i.getAction());
        assertTrue(i.getBooleanExtra("local", false));
        W.p(app).edit().putString("srv", W.cur(app).put("meet", JSONObject.NULL).toString()).commit();
        am.fireAlarm(at);
        idle();
        assertEquals("LIBRE", text(id, "w_when"));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test public void curTakesTheNewerBlobAndKeepsTheAppsFields() throws Exception {
        W.p(app).edit().putString("app", "{\"at\":100,\"alias\":\"app\",\"pal\":{\"ac\":\"#FF0000\"},\"ventas\":{\"fc\":\"$9\",\"wr\":\"40%\"}}")
                .putString("srv", "{\"at\":200,\"alias\":\"srv\",\"ventas\":{\"wr\":\"35%\"}}").commit();
        JSONObject c = W.cur(app);
        assertEquals("srv", c.getString("alias"));
        assertEquals("#FF0000", c.getJSONObject("pal").getString("ac"));
        assertEquals("$9", c.getJSONObject("ventas").getString("fc"));
        assertEquals("35%", c.getJSONObject("ventas").getString("wr"));
        W.p(app).edit().putString("srv", "{\"at\":100,\"alias\":\"srv\"}").commit();
        assertEquals("app", W.cur(app).getString("alias"));
    }

    @Test public void translationReplacesWholeWordsLongestFirst() throws Exception {
        W.fromApp(app, "{\"tx\":[[\"día\",\"day\"],[\"buenos días\",\"good morning\"],[\"total\",\"$total\"]]}");
        W.loadTx(app);
        assertEquals("good morning, day of mediodía · $total", W.T("buenos días, día of mediodía · total"));
        assertNull(W.T(null));
    }

    @Test public void hintWithoutData() throws Exception {
        int id = place(WUnidad.class, "w_unidad");
        assertEquals("Abre MAGI una vez para cargar tus datos.", text(id, "w_empty"));
        W.fetch(app); // unlinked phone
        W.updateAll(app);
        assertEquals("Abre MAGI e inicia sesión para conectar este widget.", text(id, "w_empty"));
        assertEquals(View.VISIBLE, shadowOf(mgr).getViewFor(id).findViewById(W.rid(app, "w_empty")).getVisibility());
        W.fromApp(app, "{\"unit\":{\"t\":\"ABC-123\"}}"); // the data arrive and the widgets repaint
        assertEquals("ABC-123", text(id, "w_big"));
        assertEquals(View.GONE, shadowOf(mgr).getViewFor(id).findViewById(W.rid(app, "w_empty")).getVisibility());
    }

    View cita(long start, long end) throws Exception {
        JSONObject w = new JSONObject();
        if (start != 0) w.put("meet", new JSONObject().put("t", "Comité").put("start", start).put("end", end).put("day", "MAR 22"));
        RemoteViews v = W.cita(app, w, W.pal(w));
        return v.apply(app, new FrameLayout(app));
    }

    @Test public void citaHasFourStates() throws Exception {
        long now = System.currentTimeMillis(), h = 3600000;
        assertEquals("LIBRE", text(cita(0, 0), "w_when"));
        assertEquals("● EN CURSO", text(cita(now - h, now + h), "w_when"));
        assertEquals("LIBRE", text(cita(now - 2 * h, now - h), "w_when")); // ended: free again
        View soon = cita(now + h, now + 2 * h);
        assertEquals(View.VISIBLE, soon.findViewById(W.rid(app, "w_ch")).getVisibility());
        assertEquals(View.GONE, soon.findViewById(W.rid(app, "w_when")).getVisibility());
        assertEquals("MAR 22", text(cita(now + 48 * h, now + 49 * h), "w_when"));
    }
}
