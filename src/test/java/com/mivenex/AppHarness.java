package com.mivenex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
    /** The last launched MainActivity's lifecycle, for a test that leaves and returns to it. */
    public static ActivityController<MainActivity> controller;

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
        ActivityController<MainActivity> c = controller = Robolectric.buildActivity(MainActivity.class).setup();
        c.windowFocusChanged(true);
        idle(3000);
        return c.get();
    }

    /** Launches MainActivity and logs in as the demo user until the user's cars are shown. */
    public static MainActivity launchLoggedIn() {
        MainActivity main = launch();
        View root = main.getWindow().getDecorView();
        login(main, "demo", "demo123");
        if (!waitFor(() -> findText(root, "Blue sedan") != null))
            throw new AssertionError("the demo user's cars are not shown");
        return main;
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
        return find(root, text, TextView.class);
    }

    /** The first shown view of that class under root. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root) && root.isShown())
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T t = find(((ViewGroup) root).getChildAt(i), type);
                if (t != null)
                    return t;
            }
        return null;
    }

    static <T extends TextView> T find(View root, String text, Class<T> type) {
        if (type.isInstance(root) && text.equals(((TextView) root).getText().toString()) && root.isShown())
            return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), text, type);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    /** The shown text field whose hint is hint. */
    public static EditText findEdit(View root, String hint) {
        if (root instanceof EditText && root.isShown() && hint.equals(String.valueOf(((EditText) root).getHint())))
            return (EditText) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText t = findEdit(g.getChildAt(i), hint);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    /** Logs in through the login screen as the user typing. */
    public static void login(MainActivity main, String user, String paswd) {
        View root = main.getWindow().getDecorView();
        waitFor(() -> findEdit(root, "User name") != null);
        findEdit(root, "User name").setText(user);
        findEdit(root, "Password").setText(paswd);
        click(root, "Log in");
    }

    /** Taps the switch of the row labelled label. */
    public static void toggle(View root, String label) {
        find((View) findText(root, label).getParent(), android.widget.CompoundButton.class).performClick();
        idle(100);
    }

    /** Taps the button showing text, or else the text itself. */
    public static void click(View root, String text) {
        TextView t = find(root, text, Button.class);
        if (t == null)
            t = findText(root, text);
        if (t == null)
            throw new AssertionError("no \"" + text + "\" on screen");
        View v = t;
        while (!v.isClickable() && v.getParent() instanceof View) {
            if (v.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                int pos = list.getPositionForView(v);
                list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
                idle(100);
                return;
            }
            v = (View) v.getParent();
        }
        v.performClick();
        idle(100);
    }
}
