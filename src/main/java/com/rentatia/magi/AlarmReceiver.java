/*
 * Receives the alarms that Poll.alarms arms and shows their notice. force is false, so an alarm
 * re-armed inside Poll's one-minute grace after it already fired is not shown twice.
 */
package com.rentatia.magi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        Notify.show(c, i.getStringExtra("title"), i.getStringExtra("body"), i.getStringExtra("url"),
                i.getStringExtra("tag"), false);
    }
}
