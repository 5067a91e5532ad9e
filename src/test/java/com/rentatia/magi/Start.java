/*
 * The launcher (mvn -B test -Dtest=Start): starts the stand-in MAGI server from stubs/, points the
 * app at it through "magi.site", starts MainActivity under Robolectric, the app's host here, and
 * prints the page it opened and what the bridge answers.
 */
package com.rentatia.magi;

import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Paths;

import magi.stub.MagiServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        MagiServer server = new MagiServer(Paths.get("stubs"), 0);
        System.setProperty("magi.site", server.base());
        try {
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            Bridge b = (Bridge) shadowOf(a.web).getJavascriptInterface("MAGIApp");
            System.out.println("MAGI page:    " + shadowOf(a.web).getLastLoadedUrl());
            System.out.println("MAGI version: " + b.version());
            System.out.println("MAGI token:   " + b.token());
        } finally {
            System.clearProperty("magi.site");
            server.stop();
        }
    }
}
