/*
 * Backs a grid in which each row shows one status item's bitmap, with a badge when the item was
 * modified in the last 30 minutes. getView binds a row and wires three taps. The picture opens the
 * image viewer or the player, depending on whether the url contains ".mp4". Share sends the file
 * through a chooser, and download copies it into a Pictures subfolder. Share and download both
 * rebuild the file's location from the external storage root, the WhatsApp .Statuses folder and
 * the item's url, so the url has to be a file name inside that folder.
 */
package talnono.com.StatusDownloader;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ImageAdapter extends ArrayAdapter<images> {

    Context context;

    /**
     * The same list object given to the superclass; getCount, getItem and getView all index into
     * it, so adapter positions are its indexes.
     */
    ArrayList<images> feedItems;

    public ImageAdapter(Context context, int resource, ArrayList<images> objects) {
        super(context, resource, objects);
        this.context = context;
        this.feedItems = objects;
    }

    @Override
    public int getCount() {
        return feedItems.size();
    }






    /**
     * Returns the folder albumName under the shared Pictures directory, creating it and any
     * missing parents. mkdirs also returns false when the folder already exists, so the log line
     * appears on every call after the first. The File is returned in either case.
     */
    public File getAlbumStorageDir(String albumName) {

        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName);
        if (!file.mkdirs()) {
            Log.e("test", "Directory not created");
        }
        return file;
    }

    /**
     * Copies src file to dst file.
     * If the dst file does not exist, it is created
     */
    public void  copy(File src, File dst) throws IOException {
        // Both streams are closed however the copy ends.
        try (FileInputStream inStream = new FileInputStream(src);
             FileOutputStream outStream = new FileOutputStream(dst)) {
            FileChannel inCh = inStream.getChannel();
            FileChannel out = outStream.getChannel();
            // One transferTo call from offset 0, for the size the source has at this moment.
            inCh.transferTo(0, inCh.size(), out);
        }


    }
    @Override
    public images getItem(int position) {
        return feedItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final images object = feedItems.get(position);


        View view = LayoutInflater.from(context).inflate(R.layout.grid,null);

        // The cutoff is now minus 30 minutes. At 12:00 it is 11:30, so an item modified at 11:45
        // falls after it and shows the badge, while one from 11:10 does not.
        Calendar cutoff = Calendar.getInstance();
        cutoff.add(Calendar.MINUTE, -30);
        Calendar modified = Calendar.getInstance();
        modified.setTimeInMillis(object.getLastModified());

        ImageView image = view.findViewById(R.id.image_fetched);
        ImageView imagenew = view.findViewById(R.id.imageView4);

        image.setImageBitmap(object.getImage());
        if (modified.after(cutoff))
        {
            // Visibility is only raised here; otherwise the badge keeps whatever visibility the
            // grid layout gives it.
            imagenew.setVisibility(View.VISIBLE);
        }
        Button share = view.findViewById(R.id.share);

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share(object);
            }
        });

        final Button download = view.findViewById(R.id.download);

        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                download(view,object);
            }
        });

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A url containing ".mp4" anywhere goes to the player, and every other url goes to
                // the image viewer; both receive the url under the "name" extra.
                if (!object.getUrl().contains(".mp4")) {
                    Intent intent = new Intent(context, imageviewrs.class);
                    intent.putExtra("name", object.getUrl());
                    context.startActivity(intent);
                }
                else
                {
                    Intent intent = new Intent(context, player.class);
                    intent.putExtra("name", object.getUrl());
                    context.startActivity(intent);
                }
            }
        });



        return view;
    }

    private void share(images object)
    {
                // FileProvider.getUriForFile throws if this joined path lies outside the roots the
                // provider declares.
                String path = Environment.getExternalStorageDirectory().toString() + "/WhatsApp/Media/.Statuses/" + object.getUrl();
            // A content URI of the app's FileProvider, which the receiving app is granted to read.
            Uri imageUri1 = FileProvider.getUriForFile(context, context.getPackageName() + ".files", new File(path));
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            // This call replaces the action set just before, so the intent goes out as ACTION_SEND
            // with a single EXTRA_STREAM.
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri1);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (!object.getUrl().contains(".mp4"))
                shareIntent.setType("image/jpeg");
            else shareIntent.setType("video/mp4");
            context.startActivity(Intent.createChooser(shareIntent, "Share  to.."));





    }

    private void download(View view,images object)
    {
        {
            // Names take the form StatusDownloder_A plus a yyyyMMdd_HHmmss stamp and an
            // underscore. createTempFile then appends its own generated digits before the suffix,
            // so two downloads in the same second still get distinct files.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "StatusDownloder_A" + timeStamp + "_";
                String Path = Environment.getExternalStorageDirectory().toString() + "/WhatsApp/Media/.Statuses/" + object.getUrl();
                File one = new File(Path);
                File Dist = getAlbumStorageDir("DownloadedStatus");
                File two = null;
                // If the destination file cannot be created, the user sees not_downloaded and the
                // method returns before any copy or scan.
                try {
                    if (!object.getUrl().contains(".mp4"))
                        two = File.createTempFile(imageFileName, ".jpg", Dist);
                    else two= File.createTempFile(imageFileName,".mp4",Dist);
                } catch (IOException e) {
                    e.printStackTrace();
                    Snackbar.make(view, R.string.not_downloaded, Snackbar.LENGTH_LONG).show();
                    return;
                }

                // Both branches copy the same way and show the same messages; the type only
                // decides the temp file's suffix above.
                if (!object.getUrl().contains(".mp4")) {
                    try {
                        copy(one, two);
                        Snackbar.make(view, R.string.downloaded, Snackbar.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Snackbar.make(view, R.string.not_downloaded, Snackbar.LENGTH_LONG).show();
                    }
                }
                else {
                    try {
                        copy(one, two);
                        Snackbar.make(view, R.string.downloaded, Snackbar.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Snackbar.make(view, R.string.not_downloaded, Snackbar.LENGTH_LONG).show();
                    }
                }

            // The media scanner is asked to index the new file once the copy has succeeded or
            // failed; the completion callback does nothing.
            MediaScannerConnection.scanFile(context, new String[]{two.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {

                        }
                    });

        }
    }
}
