/*
 * Shows the help layout and nothing more; splash's info menu item opens it.
 */
package talnono.com.StatusDownloader;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Tells how the app is used.
 */
public class notStarterInfo extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
    }
}
