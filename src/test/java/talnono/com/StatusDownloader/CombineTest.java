/*
 * Tests the merge from selection to playback. selectAndCombine picks two clips through the list
 * rows and runs the merge task. The tests then check the joined file's tracks against the source
 * clips, and open and play the file through combined_videos.
 */
package talnono.com.StatusDownloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.VideoView;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class CombineTest extends StatusesTest {

    /**
     * The same folder as merg_video.FOLDER.
     */
    File combined = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CombinedStatus");

    splash selectAndCombine() throws Exception {
        splash activity = scanned();
        // The long-click starts the selection with w.mp4 and the plain click on v.mp4 adds it, so
        // w comes first.
        row(activity, "w.mp4").findViewById(R.id.back).performLongClick();
        row(activity, "v.mp4").findViewById(R.id.back).performClick();
        adapter(activity).actionMode.getMenu().performIdentifierAction(R.id.action_combine, 0);
        // Runs the paused merge task, then its result step on the main looper.
        runTasks();
        return activity;
    }

    @Test
    public void combineJoinsTheSelectedClipsInTapOrder() throws Exception {
        splash activity = selectAndCombine();
        assertEquals(activity.getString(R.string.combined_saved), ShadowToast.getTextOfLatestToast());
        File[] out = combined.listFiles();
        assertEquals(1, out.length);

        Movie first = MovieCreator.build(new File(statuses, "w.mp4").getPath());
        Movie second = MovieCreator.build(new File(statuses, "v.mp4").getPath());
        Movie joined = MovieCreator.build(out[0].getPath());
        // One video track and one sound track, since both clips have one of each.
        assertEquals(2, joined.getTracks().size());
        for (int t = 0; t < 2; t++) {
            Track track = joined.getTracks().get(t);
            assertEquals(first.getTracks().get(t).getHandler(), track.getHandler());
            // Appended tracks add up: if w lasts d1 and v lasts d2 in track units, the joined
            // track lasts d1 + d2.
            assertEquals(first.getTracks().get(t).getDuration() + second.getTracks().get(t).getDuration(), track.getDuration());
            assertEquals(first.getTracks().get(t).getSamples().size() + second.getTracks().get(t).getSamples().size(), track.getSamples().size());
            // The first sample matches w's, which shows that w was put first, in tap order.
            assertEquals(first.getTracks().get(t).getSamples().get(0).asByteBuffer(), track.getSamples().get(0).asByteBuffer());
        }
    }

    @Test
    public void headerRowOpensCombinedVideosThatPlayOnTap() throws Exception {
        splash activity = selectAndCombine();
        // Child 0 is the list's header row, which opens combined_videos.
        list(activity).getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        combined_videos screen = Robolectric.buildActivity(combined_videos.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.list);
        // Lets the new list lay out its rows before they are counted and clicked.
        idle();
        assertEquals(1, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        File video = combined.listFiles()[0];
        assertEquals(video.getName(), list.getItemAtPosition(0));
        assertEquals(video.getPath(), shadowOf((VideoView) screen.findViewById(R.id.video)).getVideoPath());
    }
}
