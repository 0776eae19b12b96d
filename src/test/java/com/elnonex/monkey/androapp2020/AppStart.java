/*
 * Builds the app's pieces in a fixed order: AndroidOs first, then the content server, then the
 * activity. Only after settle() has run the started services and background work does it read the
 * views. print reads the toolbar, the RecyclerView's attached rows and the player controls,
 * flattening each view's text with texts; save draws the decor view into a bitmap. The server is
 * stopped however the run ends.
 */
package com.elnonex.monkey.androapp2020;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elnonex.monkey.androapp2020.stubs.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start under Robolectric, its host here (README: the start command): runs the sample
 * content server, launches Audio618289 as the launcher would, lets the system run its services,
 * prints what the screen shows and saves the window to target/screen.png. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    /**
     * Running as a JUnit test under RobolectricTestRunner is what provides the simulated Android
     * environment, the qualifiers and the native graphics mode set on the class.
     */
    @Test
    public void start() throws Exception {
        // AndroidOs has to exist before the activity, because its constructor installs the media
        // shadows and binds the services the screen will bind.
        AndroidOs os = new AndroidOs();
        // The server runs before the activity is built, so the screen's first fetches already
        // reach its files.
        ContentServer server = os.startContentServer();
        try {
            // setup() takes the activity through create, start and resume; intents for started
            // services are only recorded here until settle() delivers them.
            ActivityController<Audio618289> controller = Robolectric.buildActivity(Audio618289.class).setup();
            os.settle();
            Audio618289 screen = controller.get();
            print(screen);
            save(screen.getWindow().getDecorView(), new File("target/screen.png"));
        } finally {
            // Stopping the server in finally releases its address even when printing or saving
            // throws.
            server.stop();
        }
    }

    private static void print(Audio618289 screen) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        System.out.println("Toolbar: " + toolbar.getTitle());
        // getChildCount() counts only the rows the RecyclerView has laid out, not every item in
        // its adapter.
        RecyclerView rows = screen.findViewById(R.id.recycler);
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("Row " + i + ": " + texts(rows.getChildAt(i)));
        }
        System.out.println("Track: " + texts(screen.findViewById(R.id.track_title)));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        System.out.println("Time: " + texts(screen.findViewById(R.id.time_current)) + " / "
                + texts(screen.findViewById(R.id.time_total))
                + ", seek bar " + (seekBar.isEnabled() ? "enabled" : "disabled"));
        System.out.println("Play button " + shown(screen, R.id.play) + ", pause button " + shown(screen, R.id.pause)
                + ", shuffle " + shown(screen, R.id.indicator_shuffle) + ", repeat " + shown(screen, R.id.indicator_repeat));
    }

    private static String shown(Audio618289 screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    /**
     * Recursive: a TextView gives its text, and a ViewGroup joins its children's non-empty texts
     * with " | ". For example, a row holding "a" and "b" gives "a | b", and any other view gives
     * "".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = texts(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty()) {
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }

    private static void save(View window, File file) throws Exception {
        // The bitmap takes the decor view's laid-out size. Drawing real pixels into it depends on
        // the NATIVE graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Bitmap.compress ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath());
    }
}
