package com.mivenex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import trackserver.TrackServer;

/** Runs the app as its host would: the stand-in server, the Application, MainActivity, the looper. */
public class AppHarness {
    static TrackServer server;

    /** A fresh stand-in server (its data reloaded from server.json). */
    public static TrackServer startServer() throws Exception {
        if (server != null)
            server.stop();
        server = new TrackServer(TrackServer.DATA);
        server.start();
        return server;
    }

    public static void stopServer() {
        if (server != null)
            server.stop();
        server = null;
    }

    /** Launches MainActivity and drives the looper until the first screen is built. */
    public static MainActivity launch() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.windowFocusChanged(true);
        idle(3000);
        return c.get();
    }

    /** Runs what the main looper has due, letting the given time pass. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Drives the looper (and lets background links answer) until cond holds or 10 s passed. */
    public static boolean waitFor(BooleanSupplier cond) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < end) {
            idle(100);
            if (cond.getAsBoolean())
                return true;
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** The first shown view under root whose text is text. */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown())
            return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = findText(g.getChildAt(i), text);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    public static void click(View root, String text) {
        TextView t = findText(root, text);
        if (t == null)
            throw new AssertionError("no \"" + text + "\" on screen");
        t.performClick();
        idle(100);
    }
}
