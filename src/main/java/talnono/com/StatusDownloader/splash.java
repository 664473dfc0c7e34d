/*
 * Scans a fixed statuses folder on external storage in a background task and sorts each entry as
 * new or old by comparing its modification time with a last-visit timestamp kept in shared
 * preferences. It then swaps the splash layout for a list that shows new entries first and old
 * ones after. On API 23 and up the scan starts only once storage write permission is granted.
 * While the scan runs, a timer copies the shared progress counter to the arc on the UI thread. The
 * reload flag stays false until the list is shown and locks the menu until then; the search item
 * clears everything and runs the whole flow again.
 */
package talnono.com.StatusDownloader;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import talnono.com.StatusDownloader.circleprogress.ArcProgress;
import de.hdodenhof.circleimageview.CircleImageView;
import talnono.com.StatusDownloader.toasty.Toasty;

public class splash extends AppCompatActivity {

    TextView text;
    ArcProgress arcProgress;
    ProgressBar bar;
    /**
     * One entry per non-hidden listed file, added in reverse listing order because the scan loop
     * counts down.
     */
    ArrayList<images> lst;
    /**
     * Entries modified after the stored last visit, or every entry on a first visit; full lists
     * these first, and their count is passed to the adapter.
     */
    ArrayList<images> lstNew;
    ArrayList<images> lstOld;
    ArrayList<images> full;
    /**
     * Index into lst of the entry being classified, kept equal to lst.size() - 1 after each add.
     */
    int count = 0;
    /**
     * Projection arrays passed to the MediaStore queries in getThumbPath and getFileId.
     */
    String[] tc;
    String[] mc;
    /**
     * Percentage written by the scan thread and read by the timer on the UI thread.
     */
    int progress = 0;
    /**
     * True only after onPostExecute has shown the list; every custom menu action checks it first.
     */
    boolean reload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        arcProgress = findViewById(R.id.arrow_download_button);
        reload = false;
        arcProgress.setMax(100);
        create();
    }

    /**
     * Called from onCreate, again after a permission grant, and again on a menu reload, so it
     * recreates the lists each time before a new scan fills them.
     */
    private void create() {
        lst = new ArrayList<>();
        lstNew = new ArrayList<>();
        lstOld = new ArrayList<>();
        full = new ArrayList<>();

        arcProgress = findViewById(R.id.arrow_download_button);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").setRequestAgent("android_studio:ad_template").build();
        mAdView.loadAd(adRequest);

        text = findViewById(R.id.textView);
        // Runtime permissions exist only from API 23; below that the scan starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                }
                // Request code 1 must match the case handled in onRequestPermissionsResult, which
                // calls create again on a grant.
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            } else {
                new LoadStatusesTask().execute();
            }
        } else {
            //Old code will execute for older version SDK < 23
            new LoadStatusesTask().execute();
        }
    }

    /**
     * On a grant, create runs again and this time starts the scan; on a denial the text becomes
     * tappable and re-asks, which re-enters this method with the same code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An interrupted request hands back no results and counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    text.setText(R.string.please_wait_while_loading_statuses);
                    create();
                } else {
                    text.setText(R.string.granted);
                    text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        1);
                            }
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Every custom item does nothing while reload is false, so a scan in progress cannot be
     * restarted or left.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = true;

        //Menu actions only work once loading has finished
        switch (item.getItemId()) {
            case R.id.action_search:
                if (reload) {
                    // Restoring the splash layout brings back the arc and text views that
                    // onPostExecute replaced.
                    setContentView(R.layout.activity_splash);
                    lst.clear();
                    lstNew.clear();
                    lstOld.clear();
                    full.clear();
                    progress = 0;

                    // The previous arc belonged to the replaced layout, so it is looked up
                    // again from the fresh one.
                    arcProgress = findViewById(R.id.arrow_download_button);
                    arcProgress.setMax(100);
                    reload = false;
                    // create may ask for permission again, but once it is granted it starts a
                    // fresh scan straight away.
                    create();
                }
                break;
            case R.id.action_info:
                if (reload) {
                    Intent i = new Intent(this, notStarterInfo.class);
                    startActivity(i);
                }
                break;
            // Only shows a hint; the adapter handles any combining.
            case R.id.action_combine:
                if (reload) {
                    Toasty.info(this, getString(R.string.select_to_combine), Toast.LENGTH_LONG).show();
                }
                break;
            default:
                returnVal = super.onOptionsItemSelected(item);
                break;
        }

        return returnVal;
    }

    /**
     * Returns false only when the folder is missing; an existing folder yields true even if
     * listing it gives null or no files.
     */
    private class LoadStatusesTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            String path = Environment.getExternalStorageDirectory().toString() + "/WhatsApp/Media/.Statuses";     // Path from where to load the statuses
            File directory = new File(path);
            Boolean returnVal = false;

            if (directory.exists()) {
                File[] files = directory.listFiles();
                if (files != null) {
                    // Counts hidden files too, so the progress step is based on the full listing.
                    final int finalSize = files.length;

                    SharedPreferences settings = getSharedPreferences("data", MODE_PRIVATE);
                    // 0 means no visit has been stored yet, which selects the first-visit branch
                    // below.
                    final long lastVisited = settings.getLong("lastVisited", 0);

                    // The timer fires every millisecond on its own thread, so it posts to the UI
                    // thread, because views may only be touched there.
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Progress can pass 100 through rounding, so it is clamped
                                    // here; with no files the DONE state is never set by this
                                    // timer. Progress can reach 100 before the scan ends, so only
                                    // onPostExecute unlocks the menu.
                                    if ((progress >= 100) & (finalSize != 0)) {
                                        progress = 100;
                                        arcProgress.setProgress(progress);
                                        arcProgress.setBottomText(getString(R.string.DONE));
                                    } else {
                                        arcProgress.setProgress(progress);
                                    }
                                }
                            });
                        }
                    }, 0, 1);

                    // Per-file step. Example: 3 files give 100 / 3 = 33, so each file adds 34 and
                    // progress goes 34, 68, 102, which the timer clamps to 100.
                    double v;
                    if (finalSize > 0)
                        v = (100 / finalSize);
                    else {
                        v = 100;
                    }
                    v = Math.floor(v);

                    count = 0;

                    if (finalSize > 0) //Files found
                    {
                        // count rises by one per listed file in step with the lst.add call, so
                        // lst.get(count) is always the entry just added for files[i].
                        for (int i = finalSize - 1; i >= 0; i--) {
                            // Added before the hidden check, so skipped files still move the arc.
                            progress += 1 + v;
                            // The folder's hidden .nomedia marker is no status.
                            if (files[i].isHidden()) continue;

                            //Check if it is a video file
                            if (!files[i].getName().contains(".mp4")) {
                                // Images are stored by path. Any name containing ".mp4" gets a
                                // micro thumbnail bitmap decoded here, off the UI thread.
                                lst.add(new images(files[i].getName(), path + "/" + files[i].getName(), files[i].lastModified()));
                            } else {
                                Bitmap bmp = ThumbnailUtils.createVideoThumbnail(path + "/" + files[i].getName(), MediaStore.Video.Thumbnails.MICRO_KIND);
                                lst.add(new images(files[i].getName(), bmp, files[i].lastModified()));
                            }

                            if (lastVisited != 0) //Been here before, last visit time is stored
                            {
                                // The stored visit time and the file time are both wrapped in
                                // Calendars only to use after() for the comparison.
                                Calendar cal = Calendar.getInstance();
                                cal.setTimeInMillis(lastVisited);

                                Calendar calFile = Calendar.getInstance();
                                calFile.setTimeInMillis(files[i].lastModified());

                                //Check if was downloaded after last visit
                                if (lst.get(count) != null)
                                    if (calFile.after(cal)) {
                                        // A file modified at the same millisecond as the last
                                        // visit is not after it, so it lands in lstOld.
                                        lstNew.add(lst.get(count));
                                    }
                                    //Was downloaded before last visit
                                    else {
                                        lstOld.add(lst.get(count));
                                    }
                            }
                            //First time here
                            else {
                                //No need to do the above since all files are new
                                if (lst.get(count) != null) {
                                    lstNew.add(lst.get(count));
                                }
                            }
                            count++;
                        }
                    }

                    // New entries come first, then old ones; the adapter relies on this order
                    // together with lstNew.size().
                    full.addAll(lstNew);
                    full.addAll(lstOld);

                    SharedPreferences.Editor editor = settings.edit();
                    // Saved only after the whole scan, so on the next run any file modified after
                    // this moment counts as new.
                    editor.putLong("lastVisited", Calendar.getInstance().getTimeInMillis());
                    // commit writes synchronously, which is acceptable here because this runs on
                    // the background thread.
                    editor.commit();
                    // The scan is over, so the timer stops polling.
                    timer.cancel();
                }

                returnVal = true;
            }

            return returnVal;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        /**
         * Runs on the UI thread after doInBackground returns.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean) {
                text.setText(R.string.done);
                // This replaces the splash layout, so the text and arc fields no longer point
                // at views on screen.
                setContentView(R.layout.main2);

                // The new layout has its own ad view, so a fresh request is loaded into it.
                AdView mAdView = findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").setRequestAgent("android_studio:ad_template").build();
                mAdView.loadAd(adRequest);

                ListView imagegrid = findViewById(R.id.lst);
                progress = 0;

                //Add the combined videos header
                ViewGroup myHeader = (ViewGroup) getLayoutInflater()
                        .inflate(R.layout.grid_linewith_title_combined, imagegrid, false);

                CircleImageView image = myHeader.findViewById(R.id.img);
                image.setImageDrawable(getResources().getDrawable(R.drawable.new_icon));
                image.setBorderColor(getResources().getColor(R.color.colorGreenCircle));

                myHeader.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(splash.this, combined_videos.class);
                        startActivity(i);
                    }
                });

                // Added as non-selectable, so the list's item selection ignores it and only its
                // own click listener reacts.
                imagegrid.addHeaderView(myHeader, null, false);

                // An empty lst, including a folder holding only hidden files, shows a snackbar but
                // still sets an empty adapter below.
                if ((lst.size() != 0) && (lst != null)) {
                } else {
                    Snackbar.make(imagegrid, splash.this.getString(R.string.no_status), Snackbar.LENGTH_LONG).show();
                }

                // The count of leading new entries lets the adapter tell new items in full from
                // old ones.
                imagegrid.setAdapter(new ImageAdapterCircle(splash.this, R.layout.grid, full, lstNew.size(), splash.this));
                // Set only here, once the lists are shown, so the menu stays locked for the whole
                // scan, empty folder included.
                reload = true;
            } else {
                // Reached only when the statuses folder does not exist.
                text.setText(R.string.sorry);
            }
        }
    }

    /**
     * Resolves the video's MediaStore id, then looks up the thumbnail row whose video_id matches
     * and returns its DATA path, or null when no row exists.
     */
    private String getThumbPath(Uri uri) {
        long raw_id = getFileId(uri);
        Bitmap thumbnail = MediaStore.Video.Thumbnails.getThumbnail(
                getContentResolver(), raw_id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
        Uri thumbnailURI = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
        // managedQuery ties the cursor to this activity's lifecycle, so it is not closed here.
        Cursor cursor = managedQuery(thumbnailURI, tc, "video_id = " + raw_id, null, null);
        if (cursor.moveToFirst()) {
            return cursor.getString(cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
        }
        return null;
    }

    /**
     * Returns the _ID of the first row the uri yields, or 0 when the query has no rows, which
     * makes getThumbPath look for video_id 0.
     */
    private long getFileId(Uri uri) {
        Cursor cursor = managedQuery(uri, mc, null, null, null);
        long videoId;
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID);
            videoId = cursor.getInt(columnIndex);
        } else {
            videoId = 0;
        }
        return videoId;
    }
}
