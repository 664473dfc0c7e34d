/*
 * Backs a list of status items split into a group of new items and a group of viewed items, and
 * lets the user pick several videos and pass them on to be combined. size is the count of new
 * items, which lead the list: position 0 carries the new-statuses header, position size carries
 * the viewed-statuses header, and positions below size get a green ring. Selection lives in
 * indexes and selectCount, which all rows share. While selectCount is zero, a long press on a
 * video starts an action mode and selects that video; once it is positive, a plain tap toggles
 * rows instead. Each change calls notifyDataSetChanged, so rows are rebound with the listener and
 * highlight that match the current state.
 */
package talnono.com.StatusDownloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import de.hdodenhof.circleimageview.CircleImageView;
import talnono.com.StatusDownloader.toasty.Toasty;

public class ImageAdapterCircle extends ArrayAdapter<images> {

    Context context;
    /**
     * Number of selected rows. Every toggle and resetSelection keep it equal to indexes.size().
     */
    int selectCount=0;
    /**
     * How many leading items are new; it is set once, in the constructor.
     */
    int size;
    /**
     * Selected positions in the order they were picked; combine reads them in this order.
     */
    ArrayList<Integer> indexes;
    ArrayList<images> feedItems;
    Activity activity;
    /**
     * Set in onCreateActionMode and used for the subtitle and to finish the mode; resetSelection
     * does not clear it.
     */
    ActionMode actionMode;

    public ImageAdapterCircle(Context context, int resource, ArrayList<images> objects,int newSize,Activity b) {
        super(context, resource, objects);
        this.context = context;
        this.feedItems = objects;

        this.size=newSize;
        this.indexes=new ArrayList<>();
        activity=b;
    }

    @Override
    public int getCount() {
        return feedItems.size();
    }






    /**
     * Returns the DownloadedStatus-style album folder under Pictures. mkdirs returns false when
     * the folder already exists as well, so the log line does not by itself mean failure.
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
    public View getView(final int position, View convertView, ViewGroup parent) {

        final images object = feedItems.get(position);

        View view=null;
        // Example with size 3: position 0 gets the new-statuses header, 1 and 2 get plain rows,
        // and 3 gets the viewed-statuses header. With size 0 the first test fails and position 0
        // matches the second, so the list opens with the viewed header.
        if (position==0&&size!=0) {
            view = LayoutInflater.from(context).inflate(R.layout.grid_linewith_title, null);
            TextView title=view.findViewById(R.id.textView5);
            title.setText(R.string.new_statuses);
        }
        else if (position == size){
            view = LayoutInflater.from(context).inflate(R.layout.grid_linewith_title, null);
            TextView title=view.findViewById(R.id.textView5);
            title.setText(R.string.viewd_statuses);
        }
        else
           view = LayoutInflater.from(context).inflate(R.layout.grid_line, null);

        final LinearLayout lay=view.findViewById(R.id.back);
        // The listener a row gets depends on selectCount at bind time. The notifyDataSetChanged
        // calls below rebind every row, so the first selection switches all rows to tap mode.
        if(selectCount>0) {
            lay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only videos can be selected; a tap on any other item shows a toast and
                    // leaves the selection as it was.
                    if (object.getUrl().contains(".mp4")) {

                        // A tap on an unselected video highlights it and appends its position; a
                        // tap on a selected one restores the light background and removes it.
                        // After two picks the subtitle reads the selected_item text followed by 2.
                        if (!indexes.contains(position)) {
                            lay.setBackgroundColor(context.getResources().getColor(R.color.colorNew));
                            indexes.add(position);
                            selectCount++;
                            actionMode.setSubtitle(context.getString(R.string.selected_item) + selectCount);
                            notifyDataSetChanged();
                        } else {
                            lay.setBackgroundColor(context.getResources().getColor(R.color.LigtWhite));
                            if (indexes.get(indexes.indexOf(position)) != null)
                                indexes.remove(indexes.indexOf(position));
                            selectCount--;
                            actionMode.setSubtitle(context.getString(R.string.selected_item) + selectCount);
                            notifyDataSetChanged();
                        }

                        // Deselecting the last item ends the mode. onDestroyActionMode then runs
                        // resetSelection, and rows go back to long-press.
                        if (selectCount == 0)
                            if (actionMode != null)
                                actionMode.finish();
                    }
                    else
                        Toasty.info(context,context.getString(R.string.only_videos),Toast.LENGTH_SHORT,true).show();
                }
            });


        }
        else
        {
            lay.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (object.getUrl().contains(".mp4")) {
                        // A new callback is made for each long press; it serves only the action
                        // mode started here.
                        activity.startActionMode(new AbsListView.MultiChoiceModeListener() {



                            @Override
                            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

                            }

                            @Override
                            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                                // The mode is stored here so that the selection code after
                                // startActionMode can set its subtitle through actionMode.
                                actionMode = mode;
                                actionMode.setTitle(R.string.cvideos);
                                activity.getMenuInflater().inflate(R.menu.action_menu2, menu);
                                return true;
                            }

                            @Override
                            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                                // Returning false tells the framework the menu was not changed.
                                return false;
                            }

                            @Override
                            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                                // Every item click is reported as handled, including ids not
                                // listed here.
                                switch (item.getItemId()) {


                                    // Combine leaves the mode open and the selection intact; the
                                    // selection clears only when home is pressed or the mode is
                                    // destroyed.
                                    case R.id.action_combine:
                                        combine();
                                        break;
                                    case android.R.id.home:
                                        resetSelection();
                                        break;

                                }
                                return true;
                            }

                            @Override
                            public void onDestroyActionMode(ActionMode mode) {
                                resetSelection();
                            }


                        });

                        // Adds the pressed video as the first selection. selectCount becomes 1, so
                        // the rebind gives every row the tap listener.
                        if (!indexes.contains(position)) {
                            lay.setBackgroundColor(context.getResources().getColor(R.color.colorNew));
                            indexes.add(position);
                            selectCount++;
                            actionMode.setSubtitle(context.getString(R.string.selected_item) + selectCount);
                            notifyDataSetChanged();
                        }
                    }
                    else
                        Toasty.info(context,context.getString(R.string.only_videos),Toast.LENGTH_SHORT,true).show();

                    return true;
                }
            });
        }

        // Rows are inflated again on each bind, so the highlight has to be reapplied from indexes
        // here.
        if (indexes.contains(position))
        {
            lay.setBackgroundColor(context.getResources().getColor(R.color.colorNew));

        }


            CircleImageView image = view.findViewById(R.id.img);
            // Positions 0 to size-1 are the new items and get the green ring.
            if (position<size)
                image.setBorderColor(context.getResources().getColor(R.color.colorGreenCircle));
            ImageView imageicon = view.findViewById(R.id.imageView2);

            // Pictures are loaded by Picasso from the local file at getFullUrl, scaled to 200 by
            // 200, with new_icon shown on failure. Videos use the bitmap the item already holds.
            if (!object.getUrl().contains(".mp4")) {
                final int height = 200;
                final int width = 200;

                Picasso.with(context).load("file://" +object.getFullUrl()).resize(width,height).error(R.drawable.new_icon).into(image);
            }
            else {
                image.setImageBitmap(object.getImage());
            }
            // The play icon marks videos, using the same ".mp4" test as the loader above.
            if (object.getUrl().contains(".mp4"))
                imageicon.setVisibility(View.VISIBLE);



            ImageButton share = view.findViewById(R.id.share);

            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    share(object);
                }
            });


            final ImageButton download = view.findViewById(R.id.download);

            download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    download(view, object);
                }
            });

            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // A url containing ".mp4" opens the player and any other url opens the image
                    // viewer, each with the url under "name".
                    if (!object.getUrl().contains(".mp4")) {
                        Intent intent = new Intent(context, imageviewrs.class);
                        intent.putExtra("name", object.getUrl());
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, player.class);
                        intent.putExtra("name", object.getUrl());
                        context.startActivity(intent);
                    }
                }
            });




        return view;
    }

    /**
     * Ends selection by zeroing the count, emptying indexes and rebinding. This clears every
     * highlight and puts the rows back on long-press listeners.
     */
    private void resetSelection() {
        selectCount=0;
        indexes.clear();
        notifyDataSetChanged();
    }

    private void combine()
    {

        merg_video m = new merg_video(context);
        // Adds the url of each selected item in selection order, so the first video picked is
        // added first; mergStarted is called only after all of them are added.
        for (int i=0;i<indexes.size();i++)
            m.addVideo(feedItems.get(indexes.get(i)).getUrl());
        m.mergStarted();

    }


    private void share(images object)
    {

            // The url must be a file name inside the .Statuses folder under the external storage
            // root, the same rule download uses.
            String path = Environment.getExternalStorageDirectory().toString() + "/WhatsApp/Media/.Statuses/" + object.getUrl();
            // A content URI of the app's FileProvider, which the receiving app is granted to read.
            Uri imageUri1 = FileProvider.getUriForFile(context, context.getPackageName() + ".files", new File(path));
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            // This later setAction replaces the previous one, so the intent is sent as ACTION_SEND
            // carrying one stream.
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri1);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The MIME type follows the ".mp4" test: video/mp4 for videos, image/jpeg for
            // everything else.
            if (!object.getUrl().contains(".mp4"))
                shareIntent.setType("image/jpeg");
            else shareIntent.setType("video/mp4");
            context.startActivity(Intent.createChooser(shareIntent, "Share  to.."));






    }

    private void download(View view,images object)
    {
        {
            // The stamp has the form yyyyMMdd_HHmmss. createTempFile appends generated digits
            // after this prefix, so downloads in the same second do not collide.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "StatusDownloder_A" + timeStamp + "_";
            String Path = Environment.getExternalStorageDirectory().toString() + "/WhatsApp/Media/.Statuses/" + object.getUrl();
            File one = new File(Path);
            File Dist = getAlbumStorageDir("DownloadedStatus");
            File two = null;
            // If the destination cannot be created, the user sees not_downloaded and the method
            // returns before copying or scanning.
            try {
                if (!object.getUrl().contains(".mp4"))
                    two = File.createTempFile(imageFileName, ".jpg", Dist);
                else two= File.createTempFile(imageFileName,".mp4",Dist);
            } catch (IOException e) {
                e.printStackTrace();
                Snackbar.make(view, R.string.not_downloaded, Snackbar.LENGTH_LONG).show();
                return;
            }

            // Both branches copy and report in the same way; the type only chose the .jpg or .mp4
            // suffix above.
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

            // The media scanner is asked to index the new file once the copy has finished or
            // failed, and the completion callback does nothing.
            MediaScannerConnection.scanFile(context, new String[]{two.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {

                        }
                    });
        }
    }
}
