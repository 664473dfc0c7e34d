package talnono.com.StatusDownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SplashTest extends StatusesTest {

    @Test
    public void firstVisitListsEveryStatusAsNew() throws Exception {
        picture("a.jpg", 20, Color.RED);
        picture("b.jpg", 30, Color.BLUE);
        clip("clip1.mp4", "c.mp4");
        long before = System.currentTimeMillis();
        splash activity = launch(true);

        shadowOf(activity).clickMenuItem(R.id.action_info);
        shadowOf(activity).clickMenuItem(R.id.action_combine);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());

        runTasks();
        await(() -> activity.getString(R.string.DONE).equals(activity.button.getBottomText()));
        assertEquals(3, adapter(activity).getCount());
        assertEquals(3, adapter(activity).size);
        row(activity, "a.jpg");
        row(activity, "b.jpg");
        assertTrue(shows(list(activity).getChildAt(1), activity.getString(R.string.new_statuses)));
        row(activity, "c.mp4");
        assertTrue(activity.getSharedPreferences("data", 0).getLong("lastVisited", 0) >= before);

        shadowOf(activity).clickMenuItem(R.id.action_combine);
        assertEquals(activity.getString(R.string.select_to_combine), ShadowToast.getTextOfLatestToast());
    }
}
