/*
 * Tests splash, the launch screen: the scan of the statuses folder on first and later visits, the
 * menu before and after a scan, the storage permission flow, and a missing or empty folder. Each
 * test lays out files and launches through the launcher intent. It then runs the paused background
 * work and checks rows, labels, toasts and saved preferences.
 */
package talnono.com.StatusDownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class SplashTest extends StatusesTest {

    @Test
    public void firstVisitListsEveryStatusAsNew() throws Exception {
        picture("a.jpg", 20, Color.RED);
        picture("b.jpg", 30, Color.BLUE);
        clip("clip1.mp4", "c.mp4");
        // A lower bound for the visit time the scan saves.
        long before = System.currentTimeMillis();
        splash activity = launch(true);

        shadowOf(activity).clickMenuItem(R.id.action_info);
        shadowOf(activity).clickMenuItem(R.id.action_combine);
        // Before the scan has run, info and combine neither start a screen nor show a toast.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());

        // Refresh tapped as the scan saves the visit time, its last step, once the arc is at 100.
        SharedPreferences.OnSharedPreferenceChangeListener tap = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences data, String key) {
                // Unregisters first so the tap happens once, and the rescan it starts does not tap
                // again.
                data.unregisterOnSharedPreferenceChangeListener(this);
                shadowOf(activity).clickMenuItem(R.id.action_search);
            }
        };
        activity.getSharedPreferences("data", 0).registerOnSharedPreferenceChangeListener(tap);
        runTasks();
        // The arc's caption reaches DONE on the app's own timer, so the test waits for it.
        await(() -> activity.getString(R.string.DONE).equals(activity.arcProgress.getBottomText()));
        assertEquals(3, adapter(activity).getCount());
        // size counts the new statuses; on a first visit with no saved time, all three are new.
        assertEquals(3, adapter(activity).size);
        row(activity, "a.jpg");
        row(activity, "b.jpg");
        // On a first visit the new label is shown, at child 1.
        assertTrue(shows(list(activity).getChildAt(1), activity.getString(R.string.new_statuses)));
        row(activity, "c.mp4");
        // The scan saves a visit time no earlier than the launch.
        assertTrue(activity.getSharedPreferences("data", 0).getLong("lastVisited", 0) >= before);

        shadowOf(activity).clickMenuItem(R.id.action_combine);
        // After a scan, combine with nothing selected asks the user to select.
        assertEquals(activity.getString(R.string.select_to_combine), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void secondVisitPutsNewerStatusesFirst() throws Exception {
        long now = System.currentTimeMillis();
        // 7200000 ms is two hours, which is older than the saved visit.
        picture("old.jpg", 20, Color.RED).setLastModified(now - 7200000);
        clip("clip1.mp4", "old.mp4").setLastModified(now - 7200000);
        // 60000 ms is one minute, which is newer than the visit.
        picture("new.jpg", 20, Color.BLUE).setLastModified(now - 60000);
        // The last visit was an hour ago, so only new.jpg counts as new.
        app.getSharedPreferences("data", 0).edit().putLong("lastVisited", now - 3600000).commit();
        splash activity = launch(true);
        runTasks();

        ImageAdapterCircle adapter = adapter(activity);
        assertEquals(1, adapter.size);
        // Newer statuses come first in the adapter.
        assertEquals("new.jpg", adapter.getItem(0).getUrl());
        View newRow = row(activity, "new.jpg");
        assertTrue(shows(newRow, activity.getString(R.string.new_statuses)));
        int green = activity.getResources().getColor(R.color.colorGreenCircle);
        // New rows get the green border.
        assertEquals(green, ((CircleImageView) newRow.findViewById(R.id.img)).getBorderColor());
        // Child 2 carries the viewed label that heads the older statuses.
        View viewed = list(activity).getChildAt(2);
        assertTrue(shows(viewed, activity.getString(R.string.viewd_statuses)));
        assertNotEquals(green, ((CircleImageView) viewed.findViewById(R.id.img)).getBorderColor());
    }

    @Test
    public void menuRefreshRescansAndInfoOpensHelp() throws Exception {
        picture("a.jpg", 20, Color.RED);
        splash activity = launch(true);
        runTasks();
        picture("b.jpg", 20, Color.BLUE);
        // Two refresh taps in a row must not add rows twice.
        shadowOf(activity).clickMenuItem(R.id.action_search);
        shadowOf(activity).clickMenuItem(R.id.action_search);
        runTasks();
        // b.jpg, added after the first scan, appears after the refresh, and each file appears only
        // once.
        assertEquals(2, adapter(activity).getCount());
        row(activity, "a.jpg");
        row(activity, "b.jpg");
        // Waits for the app's timer threads to end so none runs on into the next test.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Timer-")));

        shadowOf(activity).clickMenuItem(R.id.action_info);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        notStarterInfo info = Robolectric.buildActivity(notStarterInfo.class, intent).setup().get();
        // The help text is on the info screen.
        assertTrue(shows(info.getWindow().getDecorView(), info.getString(R.string.info_text)));
    }

    /** Hands the app the user's answer to its last permission request, as Android does. */
    static void answer(splash activity, int result) {
        // Takes the last request, then checks that it asked for storage.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        // Delivers the answer through the activity's result dispatch under the permission-request
        // key, the path the platform uses, so onRequestPermissionsResult runs as it would on a
        // device.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, answer);
    }

    @Test
    public void deniedPermissionShowsWhyAndAsksAgainOnTap() throws Exception {
        picture("a.jpg", 20, Color.RED);
        splash activity = launch(false);
        TextView text = activity.findViewById(R.id.textView);
        // Empty arrays arrive when a request is cut short; the screen must keep its permission
        // text and not fail.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]); // an interrupted request
        assertEquals(activity.getString(R.string.granted), text.getText().toString());
        answer(activity, PackageManager.PERMISSION_DENIED);
        // A denial leaves the text asking for permission.
        assertEquals(activity.getString(R.string.granted), text.getText().toString());
        // No scan was queued, so no task runs.
        assertEquals(0, tasks.runAll());

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        text.performClick();
        // Tapping the text makes a new request.
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        runTasks();
        // After the grant, the scan lists the one picture.
        assertEquals(1, adapter(activity).getCount());
    }

    @Test
    public void missingFolderSaysSorryAndEmptyOneSaysNoStatus() throws Exception {
        // With no folder at all, the screen shows the sorry text.
        statuses.delete();
        splash activity = launch(true);
        runTasks();
        assertEquals(activity.getString(R.string.sorry), ((TextView) activity.findViewById(R.id.textView)).getText().toString());

        statuses.mkdirs();
        activity = launch(true);
        runTasks();
        assertEquals(0, adapter(activity).getCount());
        // An empty folder gives an empty list and the no_status message.
        assertTrue(shows(activity.getWindow().getDecorView(), activity.getString(R.string.no_status)));
    }
}
