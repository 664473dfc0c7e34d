/*
 * Builds the status file's path from the extra and plays it at once in the screen's VideoView,
 * with on-screen controls.
 */
package talnono.com.StatusDownloader;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the status video whose file name comes in the "name" extra.
 */
public class player extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        // The same statuses folder that imageviewrs and merg_video use.
        String path = Environment.getExternalStorageDirectory().toString() + "/WhatsApp/Media/.Statuses/" + getIntent().getStringExtra("name");
        VideoView video = findViewById(R.id.video);
        video.setMediaController(new MediaController(this));
        video.setVideoPath(path);
        // Calling start before the file is prepared is allowed; VideoView begins playback once it
        // is ready.
        video.start();
    }
}
