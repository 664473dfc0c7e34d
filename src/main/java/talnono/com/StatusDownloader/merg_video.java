/*
 * Collects file names through addVideo, then mergStarted runs MergeTask. Its background step reads
 * each clip from the statuses folder, sorts the tracks by kind, appends them and writes one new
 * file, and its main-thread step reports the outcome. The task reads the shared names list while
 * it runs, so all names should be added before mergStarted. Each call of mergStarted starts a new
 * task over the whole list.
 */
package talnono.com.StatusDownloader;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import talnono.com.StatusDownloader.toasty.Toasty;

/**
 * Joins status videos, in the order addVideo received them, into one mp4 under
 * Pictures/CombinedStatus: the video tracks one after the other, and the sound tracks likewise.
 */
public class merg_video {

    /**
     * Shared with combined_videos, which lists this folder.
     */
    static final String FOLDER = "CombinedStatus";

    Context context;
    /**
     * The order here is the order of the clips in the joined file.
     */
    ArrayList<String> names = new ArrayList<>();

    public merg_video(Context context) {
        this.context = context;
    }

    public void addVideo(String name) {
        names.add(name);
    }

    /**
     * AsyncTask.execute must be called on the main thread, which is also where the toast is shown.
     */
    public void mergStarted() {
        Toasty.info(context, context.getString(R.string.combining), Toast.LENGTH_SHORT).show();
        new MergeTask().execute();
    }

    private class MergeTask extends AsyncTask<Void, Void, File> {

        @Override
        protected File doInBackground(Void... params) {
            String path = Environment.getExternalStorageDirectory().toString() + "/WhatsApp/Media/.Statuses/";
            try {
                ArrayList<Track> videoTracks = new ArrayList<>();
                ArrayList<Track> soundTracks = new ArrayList<>();
                for (String name : names) {
                    // Clips are read in list order, so each AppendTrack below gets its pieces in
                    // that same order.
                    for (Track track : MovieCreator.build(path + name).getTracks()) {
                        // Tracks other than video and sound are left out of the result.
                        if (track.getHandler().equals("vide"))
                            videoTracks.add(track);
                        else if (track.getHandler().equals("soun"))
                            soundTracks.add(track);
                    }
                }
                Movie movie = new Movie();
                // A kind with no tracks adds nothing, so clips without sound give a file with only
                // a video track.
                if (!videoTracks.isEmpty())
                    movie.addTrack(new AppendTrack(videoTracks.toArray(new Track[0])));
                if (!soundTracks.isEmpty())
                    movie.addTrack(new AppendTrack(soundTracks.toArray(new Track[0])));
                // The movie is built as a box container before any output file exists, so a
                // failure here leaves no file behind.
                Container out = new DefaultMp4Builder().build(movie);

                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FOLDER);
                // The result is not checked: a folder that cannot be made makes createTempFile
                // throw, and the catch reports the failure.
                dir.mkdirs();
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                // createTempFile adds random characters before the suffix, so two merges in the
                // same second still get different files. The leading timestamp keeps the names
                // sorting by time.
                File file = File.createTempFile("StatusDownloder_A" + timeStamp + "_", ".mp4", dir);
                try (FileOutputStream stream = new FileOutputStream(file)) {
                    // Writes through the stream's channel; try-with-resources closes it even when
                    // writing throws.
                    out.writeContainer(stream.getChannel());
                }
                return file;
            } catch (Exception e) {
                // A clip that is missing or not a readable mp4 ends here, and the user is told.
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(File file) {
            // Null is the background step's signal of failure.
            if (file == null) {
                Toasty.info(context, context.getString(R.string.combine_failed), Toast.LENGTH_LONG).show();
                return;
            }
            // Asks the media scanner to index the new file so galleries can find it.
            MediaScannerConnection.scanFile(context, new String[]{file.toString()}, null, null);
            Toasty.info(context, context.getString(R.string.combined_saved), Toast.LENGTH_LONG).show();
        }
    }
}
