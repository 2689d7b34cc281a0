/*
 * Runs the app in Robolectric with native graphics, so screens can really be drawn, steps through
 * the taps named in the tap property and writes the final screen to a PNG. AppHost starts the
 * first activity, and after each tap deliver returns the activity the tap led to, which becomes
 * the current screen. The media host is started so tracks can load, but if the port is already
 * bound another host is assumed to be running, and this run neither owns it nor stops it.
 */
package com.mivorio.dev616728.app618328;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import mediahost.MediaHost;

/**
 * The README's start command: opens the app on its home screen, taps the texts given in -Dtap
 * (comma separated), prints what each screen shows and writes a PNG of the last one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The tracks' servers: the local media host, unless one already runs.
        MediaHost media = null;

        try {
            media = MediaHost.start(MediaHost.DEFAULT_PORT, new File("stubs/media"));
        } catch (java.net.BindException e) {
            System.out.println("(the media host already runs)");
        }

        AppHost host = new AppHost();
        Activity screen = host.start(RuntimeEnvironment.getApplication());
        show(screen);

        // With no tap property, split gives a single empty string, which the blank check skips, so
        // no tap runs.
        for (String text : System.getProperty("tap", "").split(",")) {
            if (!text.trim().isEmpty()) {
                View target = find(screen.getWindow().getDecorView(), text.trim());
                // Entries are trimmed around each comma and must match a view's text exactly.
                System.out.println("> tap \"" + text.trim() + "\"" + (target == null ? ": not shown" : ""));

                if (target != null) {
                    tap(target);

                    try {
                        // If deliver throws one of the two exceptions below, the remaining taps
                        // are skipped and the current screen is still saved.
                        screen = host.deliver(RuntimeEnvironment.getApplication());
                        // A second on, so a track that was tapped is playing.
                        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                    } catch (IllegalStateException | ClassNotFoundException e) {
                        System.out.println("> " + e.getMessage() + " (not in this build yet)");
                        break;
                    }

                    show(screen);
                }
            }
        }

        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws if the width or
        // height is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path resolves against the working directory, and target/screen.png is used
        // when no png property is set.
        File png = new File(System.getProperty("png", "target/screen.png")).getAbsoluteFile();

        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Screen saved to " + png);

        // Only a host that was started here is stopped.
        if (media != null) {
            media.stop();
        }
    }

    private static void show(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is not visible is skipped along with everything under it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }

        // Empty texts are left out, so the output lists the visible texts in depth-first order.
        if ((view instanceof TextView) && (((TextView) view).getText().length() > 0)) {
            System.out.println("  " + ((TextView) view).getText());
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Clicks the first of the view and its parents that takes a click, as a finger does. */
    private static void tap(View view) {
        // Climbs the parents until one is not a View, which ends the walk at the view root.
        for (View v = view; v != null; v = (v.getParent() instanceof View) ? (View) v.getParent() : null) {
            // A row inside a list is clicked through its AdapterView, so the item click listener
            // gets the row's position and id, as a real touch would give.
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }

            // Otherwise the first view in the chain that has a click listener gets the click; if
            // none has one, the tap does nothing.
            if (v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
        }
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the string exactly,
     * including views that are not visible, or null if there is none.
     */
    private static View find(View view, String text) {
        if ((view instanceof TextView) && text.contentEquals(((TextView) view).getText())) {
            return view;
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);

                if (found != null) {
                    return found;
                }
            }
        }

        return null;
    }
}
