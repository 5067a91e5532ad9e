/*
 * The launcher (mvn -B test -Dtest=Start): starts the stand-in MAGI server from stubs/, points the
 * app at it through "magi.site", starts MainActivity under Robolectric, the app's host here, and
 * prints the page it opened and what the bridge answers.
 */
package com.rentatia.magi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start extends Rig {
    @Test public void start() throws Exception {
        serve(null);
        MainActivity a = start(null);
        Bridge b = bridge(a);
        System.out.println("MAGI page:    " + url(a));
        System.out.println("MAGI version: " + b.version());
        System.out.println("MAGI token:   " + b.token());
    }
}
