/*
 * Tests what each status row does, both in splash's list and in the grid ImageAdapter. A row can
 * be tapped to view or play, shared through a content stream, saved as a copy, or selected for
 * combining. Each test starts from scanned or from its own files, clicks the row's views, and
 * follows the intent or file that results.
 */
package talnono.com.StatusDownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;

public class ListRowsTest extends StatusesTest {

    @Test
    public void tapOnPictureShowsItInImageViewer() throws Exception {
        // After scanned, the rows hold p.jpg, v.mp4 and w.mp4.
        splash activity = scanned();
        row(activity, "p.jpg").findViewById(R.id.img).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(imageviewrs.class.getName(), intent.getComponent().getClassName());
        assertEquals("p.jpg", intent.getStringExtra("name"));

        // Builds the viewer from the very intent the row sent, as Android would.
        imageviewrs viewer = Robolectric.buildActivity(imageviewrs.class, intent).setup().get();
        ImageView image = viewer.findViewById(R.id.image);
        // Picasso decodes on its own thread, so the test polls until the bitmap lands; 40 is the
        // width given to p.jpg.
        await(() -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void tapOnVideoPlaysIt() throws Exception {
        splash activity = scanned();
        row(activity, "v.mp4").findViewById(R.id.img).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(player.class.getName(), intent.getComponent().getClassName());
        assertEquals("v.mp4", intent.getStringExtra("name"));

        player screen = Robolectric.buildActivity(player.class, intent).setup().get();
        VideoView video = screen.findViewById(R.id.video);
        // The player's path must be the file inside the statuses folder.
        assertEquals(new File(statuses, "v.mp4").getPath(), shadowOf(video).getVideoPath());
    }

    @Test
    public void shareSendsTheStatusFile() throws Exception {
        splash activity = scanned();
        row(activity, "p.jpg").findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The row wraps its send in a chooser, so the inner intent is read from EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The type follows the extension: jpg gives image/jpeg, and mp4 below gives video/mp4.
        assertEquals("image/jpeg", send.getType());
        // Equal bytes prove the shared URI resolves to the status file itself.
        assertArrayEquals(Files.readAllBytes(new File(statuses, "p.jpg").toPath()), received(send));
        row(activity, "v.mp4").findViewById(R.id.share).performClick();
        assertEquals("video/mp4", ((Intent) shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    /** What an app that takes the share reads from its stream. */
    byte[] received(Intent send) throws Exception {
        // Reads through the app's content resolver, the way a receiving app reads the granted URI;
        // try-with-resources closes the stream.
        try (InputStream in = app.getContentResolver().openInputStream((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            return in.readAllBytes();
        }
    }

    @Test
    public void saveCopiesPictureAsJpgAndVideoAsMp4() throws Exception {
        splash activity = scanned();
        // The folder where saved copies go.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "DownloadedStatus");
        for (String name : new String[]{"p.jpg", "v.mp4"}) {
            row(activity, name).findViewById(R.id.download).performClick();
            // Runs the posted result so the message is on screen.
            idle();
            // The message is searched for anywhere under the decor view, wherever the app shows
            // it.
            assertTrue(shows(activity.getWindow().getDecorView(), activity.getString(R.string.downloaded)));
        }
        File[] copies = saved.listFiles();
        assertEquals(2, copies.length);
        for (File copy : copies) {
            // Copies get a new name with this prefix, so the source is found by extension: .jpg
            // maps back to p.jpg, anything else to v.mp4.
            assertTrue(copy.getName().startsWith("StatusDownloder_A"));
            String status = copy.getName().endsWith(".jpg") ? "p.jpg" : "v.mp4";
            assertArrayEquals(Files.readAllBytes(new File(statuses, status).toPath()), Files.readAllBytes(copy.toPath()));
        }

        new File(statuses, "w.mp4").delete(); // the status went before it was saved
        row(activity, "w.mp4").findViewById(R.id.download).performClick();
        idle();
        // A status removed after the scan yields the failure message, not a crash.
        assertTrue(shows(activity.getWindow().getDecorView(), activity.getString(R.string.not_downloaded)));
    }

    @Test
    public void selectionTakesVideosOnlyAndEndsWithTheLast() throws Exception {
        splash activity = scanned();
        ImageAdapterCircle adapter = adapter(activity);
        // A picture cannot start a selection: it gives a toast and the count stays 0.
        row(activity, "p.jpg").findViewById(R.id.back).performLongClick();
        assertEquals(activity.getString(R.string.only_videos), ShadowToast.getTextOfLatestToast());
        assertEquals(0, adapter.selectCount);

        row(activity, "v.mp4").findViewById(R.id.back).performLongClick();
        // A long-click on a video starts the action mode.
        assertEquals(activity.getString(R.string.cvideos), adapter.actionMode.getTitle());
        row(activity, "w.mp4").findViewById(R.id.back).performClick();
        // The subtitle is the label with the count appended, here the label followed by 2.
        assertEquals(activity.getString(R.string.selected_item) + 2, adapter.actionMode.getSubtitle());
        // Clears the earlier toast so the next check sees one made by this tap.
        ShadowToast.reset();
        row(activity, "p.jpg").findViewById(R.id.back).performClick();
        assertEquals(activity.getString(R.string.only_videos), ShadowToast.getTextOfLatestToast());
        // The refused picture leaves the two videos selected.
        assertEquals(2, adapter.indexes.size());

        // Tapping a selected video removes it.
        row(activity, "v.mp4").findViewById(R.id.back).performClick();
        assertEquals(activity.getString(R.string.selected_item) + 1, adapter.actionMode.getSubtitle());
        row(activity, "w.mp4").findViewById(R.id.back).performClick();
        // Removing the last selected video ends the selection.
        assertEquals(0, adapter.selectCount);
        assertTrue(adapter.indexes.isEmpty());
        row(activity, "v.mp4").findViewById(R.id.back).performClick();
        // Once selection mode is off, a plain tap selects nothing.
        assertEquals(0, adapter.selectCount);
    }

    @Test
    public void imageAdapterCellsShowPictureBadgeAndActions() throws Exception {
        // Three cells: a new picture 30 wide, a video with no thumbnail, and a picture made an
        // hour old.
        File fresh = picture("fresh.jpg", 30, Color.RED);
        File video = clip("clip1.mp4", "v.mp4");
        File old = picture("old.jpg", 50, Color.BLUE);
        // 3600000 ms is one hour back.
        old.setLastModified(System.currentTimeMillis() - 3600000);
        ArrayList<images> items = new ArrayList<>();
        items.add(new images("fresh.jpg", fresh.getPath(), fresh.lastModified()));
        // The cast picks the bitmap constructor, since a bare null would match both.
        items.add(new images("v.mp4", (Bitmap) null, video.lastModified()));
        items.add(new images("old.jpg", old.getPath(), old.lastModified()));
        // Any activity serves as a window for the grid.
        notStarterInfo host = Robolectric.buildActivity(notStarterInfo.class).setup().get();
        GridView grid = new GridView(host);
        grid.setNumColumns(3);
        grid.setAdapter(new ImageAdapter(host, R.layout.grid, items));
        host.setContentView(grid);
        idle();

        View cell = grid.getChildAt(0);
        // The cell decodes the picture from its path; 30 is its width.
        assertEquals(30, ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.image_fetched)).getDrawable()).getBitmap().getWidth());
        // The badge shows on the new picture and is gone on the hour-old one.
        assertEquals(View.VISIBLE, cell.findViewById(R.id.imageView4).getVisibility());
        assertEquals(View.GONE, grid.getChildAt(2).findViewById(R.id.imageView4).getVisibility());

        cell.findViewById(R.id.image_fetched).performClick();
        assertEquals("fresh.jpg", shadowOf(host).getNextStartedActivity().getStringExtra("name"));
        grid.getChildAt(1).findViewById(R.id.image_fetched).performClick();
        // The video cell opens player instead of the image viewer.
        assertEquals(player.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        cell.findViewById(R.id.share).performClick();
        Intent send = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        assertArrayEquals(Files.readAllBytes(fresh.toPath()), received(send));

        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "DownloadedStatus");
        saved.getParentFile().mkdirs();
        saved.createNewFile(); // a file where the folder should be: no copy can be made
        cell.findViewById(R.id.download).performClick();
        idle();
        assertTrue(shows(host.getWindow().getDecorView(), host.getString(R.string.not_downloaded)));
        // With the file gone the folder can be made, and the same tap now succeeds.
        saved.delete();
        cell.findViewById(R.id.download).performClick();
        idle();
        assertTrue(shows(host.getWindow().getDecorView(), host.getString(R.string.downloaded)));
        File[] copies = saved.listFiles();
        // The copy takes the picture's .jpg extension and its exact bytes.
        assertTrue(copies[0].getName().endsWith(".jpg"));
        assertArrayEquals(Files.readAllBytes(fresh.toPath()), Files.readAllBytes(copies[0].toPath()));
    }
}
