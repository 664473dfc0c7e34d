/*
 * Builds the status file's path from the extra and lets Picasso load it off the main thread into
 * the screen's image.
 */
package talnono.com.StatusDownloader;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Shows in full the status picture whose file name comes in the "name" extra.
 */
public class imageviewrs extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imageviewrs);

        // The same statuses folder that player and merg_video read from.
        String path = Environment.getExternalStorageDirectory().toString() + "/WhatsApp/Media/.Statuses/" + getIntent().getStringExtra("name");
        // Picasso needs the file scheme for a local path, and the image appears only when its load
        // completes.
        Picasso.with(this).load("file://" + path).into((ImageView) findViewById(R.id.image));
    }
}
