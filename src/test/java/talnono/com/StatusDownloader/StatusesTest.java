/*
 * Provides the shared setup and helpers for the splash, row and combine tests. makeFolder runs
 * before each test: it makes the storage folder, routes AsyncTask work to a paused executor and
 * clears FileProvider's cache. picture and clip add files, launch and scanned start splash, and
 * runTasks, idle and await move its background and main-thread work along. list, adapter and row
 * then reach the visible rows for clicks.
 */
package talnono.com.StatusDownloader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Makes a statuses folder and starts the app from its launcher intent, as Android does; the
 * background work runs when a test calls runTasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StatusesTest {

    Application app;
    File statuses;
    /**
     * Holds AsyncTask work until runAll, so a test can act before or between background steps.
     */
    PausedExecutorService tasks = new PausedExecutorService();

    @Before
    public void makeFolder() {
        app = RuntimeEnvironment.getApplication();
        statuses = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses");
        statuses.mkdirs();
        // Routes every AsyncTask in the app to tasks.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // FileProvider keeps the storage folder of the test before; each test has its own.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    File picture(String name, int width, int color) throws Exception {
        // Always 10 pixels high; the width lets a test tell which picture was decoded.
        Bitmap bitmap = Bitmap.createBitmap(width, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(statuses, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Written as PNG whatever the name, since the decoders go by the content, not the
            // extension.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    File clip(String resource, String name) throws Exception {
        File file = new File(statuses, name);
        try (InputStream in = getClass().getResourceAsStream("/" + resource)) {
            // Copies a resource from the classpath root; an existing file is replaced, so a name
            // can be reused.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** Starts the launcher activity of the manifest, storage permission granted or not. */
    splash launch(boolean granted) throws Exception {
        // Granting before the build means the activity finds the permission when it starts.
        if (granted)
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Whatever the manifest names as launcher is started, and the cast below expects it to be
        // splash.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume.
        return (splash) Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** A picture and two clips, scanned on a first visit. */
    splash scanned() throws Exception {
        picture("p.jpg", 40, Color.GREEN);
        clip("clip1.mp4", "v.mp4");
        clip("clip2.mp4", "w.mp4");
        splash activity = launch(true);
        runTasks();
        return activity;
    }

    void runTasks() {
        // Runs the background work first, then the main looper, so result steps posted by the
        // tasks also run.
        tasks.runAll();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for the app's own timer and threads; the
     * clock moves on too, for the delayed messages of Picasso's thread.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms each, about five seconds both in real time and on the looper
        // clock, before the assertion fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(condition.getAsBoolean());
    }

    static ListView list(Activity activity) {
        return activity.findViewById(R.id.lst);
    }

    static ImageAdapterCircle adapter(Activity activity) {
        // The list has a header, so its adapter is a wrapper, and the app's own adapter is taken
        // out of it.
        return (ImageAdapterCircle) ((HeaderViewListAdapter) list(activity).getAdapter()).getWrappedAdapter();
    }

    /** The row on screen of the status with that file name. */
    static View row(Activity activity, String name) {
        // Settles the layout so the children match the current data.
        idle();
        ListView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child i shows position first visible plus i; header items are not images and are
            // skipped.
            Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            if (item instanceof images && ((images) item).getUrl().equals(name))
                return list.getChildAt(i);
        }
        // Only rows on screen are found, so any other name fails the test.
        throw new AssertionError("no row for " + name);
    }

    /** Whether a TextView under view shows that text, as a snackbar or a label does. */
    static boolean shows(View view, String text) {
        // Searches the view tree depth first and stops at the first match.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }
}
