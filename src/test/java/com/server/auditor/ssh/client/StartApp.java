package com.server.auditor.ssh.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command (not a test of a job): starts the app, saves what the main screen
 * shows to target/main-screen.png (and with its drawer open to target/main-screen-drawer.png) and
 * prints the visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /**
     * The config fixes a 360x640 dp screen at xhdpi (2x), so the images are 720x1280 pixels.
     * NATIVE graphics mode draws real pixels.
     */
    @Test
    public void start() throws Exception {
        Activity activity = AppStart.launch();
        save(activity, "target/main-screen.png");
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // A layout without the drawer saves only the first image.
        if (drawer != null) {
            drawer.openDrawer(GravityCompat.START);
            // The drawer slides as frames are drawn: one frame after its time settles it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // Drawing one frame moves the slide to its end; that bitmap is thrown away.
            draw(activity);
            AppStart.idle();
            save(activity, "target/main-screen-drawer.png");
        }
    }

    private static Bitmap draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, since a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void save(Activity activity, String file) throws Exception {
        Bitmap bitmap = draw(activity);
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value of 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println(activity.getClass().getSimpleName() + " -> " + file);
        for (String text : AppStart.visibleTexts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
