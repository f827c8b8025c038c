/*
 * Runs the app outside a device. main checks that the port is free, starts a server program from
 * stubs/server as a separate java process, and waits until it accepts connections. It then runs
 * start through JUnitCore. start points every URLs field at that server, launches the manifest's
 * launcher activity under Robolectric, and drains the main looper for about two seconds. It then
 * prints the visible texts and saves a 480×800 PNG of the screen. The exit code is 0 only when the
 * run succeeded, and the server process is destroyed in every case.
 */
package com.quadavan.privilege;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.quadavan.privilege.common.utils.URLs;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): runs the stand-in server from stubs/, then the app in its host, Robolectric,
 * from the manifest's launcher activity; prints the main screen's texts and writes its PNG.
 * Not a test: surefire does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /**
     * A system property can override the default of 18080. main and start both use this one value,
     * so client and server agree on the port.
     */
    static final int PORT = Integer.getInteger("standin.port", 18080);

    public static void main(String[] args) throws Exception {
        // target/ must exist before the server log and the PNG are written into it.
        new File("target").mkdirs();
        // A successful connect means something already listens there, and the throw, not being an
        // IOException, ends main. Only a failed connect, caught below, lets it go on.
        try (Socket busy = new Socket("127.0.0.1", PORT)) {
            throw new IllegalStateException("port " + PORT + " is in use: stop that program or pass -Dstandin.port=N");
        } catch (java.io.IOException free) {
            // the port is free for the stand-in server
        }
        // Runs the server's source file directly with the java launcher and passes it the port.
        // Its output and errors both go to a log file in target/.
        Process server = new ProcessBuilder("java", "stubs/server/StandInServer.java", String.valueOf(PORT))
                .redirectErrorStream(true).redirectOutput(new File("target/standin-server.log")).start();
        Result result;
        try {
            // Polls every 200 ms until a connect succeeds. It gives up after 101 failures, about
            // 20 seconds, or as soon as the process has exited.
            for (int i = 0; ; i++) {
                try (Socket ignored = new Socket("127.0.0.1", PORT)) {
                    break;
                } catch (Exception e) {
                    if (i > 100 || !server.isAlive()) throw new IllegalStateException("stand-in server did not start", e);
                    Thread.sleep(200);
                }
            }
            // Running the class through JUnitCore gives start its Robolectric environment, which a
            // plain call from main would lack.
            result = JUnitCore.runClasses(AppLauncher.class);
            result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        } finally {
            // The finally block stops the server even when the wait or the run throws, and waitFor
            // makes sure it has exited before the JVM does.
            server.destroy();
            server.waitFor();
        }
        // System.exit ends the JVM even if the run left non-daemon threads alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String host = "http://127.0.0.1:" + PORT;
        // Every field is reassigned because each one was built from HOST when URLs was
        // initialised, so changing HOST alone would leave the others on the old host. This must
        // happen before the activity starts, since an ApiService keeps the first API_URL it reads.
        URLs.TEQUAN_URL = host + "/index";
        URLs.HOST = "127.0.0.1:" + PORT;
        URLs.API_URL = host + "/";
        URLs.VERIFY_TOKEN = host + "/api/verify_token";
        URLs.ACTIVE_USER = host + "/api/active_user";

        android.content.Context context = RuntimeEnvironment.getApplication();
        // Whatever activity the manifest declares as launcher is the one started here.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // Twenty rounds of a 100 ms sleep followed by a looper idle give network answers posted to
        // the main thread about two seconds to arrive and be handled.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("Main screen (" + cls.getName() + "):");
        printTexts(root);
        // The decor view is measured and laid out at exactly 480×800 before drawing, so the bitmap
        // matches that fixed size whatever Robolectric's display is.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality argument has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so GONE and
        // INVISIBLE branches print nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        // The walk is depth-first, so texts print in view-tree order, and empty TextViews are
        // skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
