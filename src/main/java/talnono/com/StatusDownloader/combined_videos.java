/*
 * Reads the folder that merg_video writes to and sorts the names. The sorted array goes both to
 * the list and to the tap handler, and the tapped file plays in the VideoView on the same screen.
 */
package talnono.com.StatusDownloader;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/**
 * Lists the videos that merg_video wrote, newest first, and plays the one tapped.
 */
public class combined_videos extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_combined_videos);

        final File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), merg_video.FOLDER);
        String[] found = dir.list();
        // list returns null when the folder is missing, as before the first merge, so the screen
        // then shows an empty list rather than failing.
        final String[] names = found == null ? new String[0] : found;
        // The names start with the time they were written, so reverse order is newest first.
        Arrays.sort(names, Collections.reverseOrder());

        // Final so the anonymous listener below can reach it.
        final VideoView video = findViewById(R.id.video);
        video.setMediaController(new MediaController(this));
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter shows this same sorted array, so a list position indexes names
                // directly.
                video.setVideoPath(new File(dir, names[position]).getPath());
                video.start();
            }
        });
    }
}
