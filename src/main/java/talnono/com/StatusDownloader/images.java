/*
 * Holds one status for the list adapters. It keeps a name used to find rows and build paths, a
 * modification time to compare with the last visit, and either a picture path or a ready bitmap.
 */
package talnono.com.StatusDownloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * One status: its file name, and either the full path of a picture or the thumbnail of a video.
 */
public class images {

    String url;
    String fullUrl;
    Bitmap image;
    long lastModified;

    /**
     * Picture form: the bitmap stays null and is decoded from fullUrl on demand.
     */
    public images(String url, String fullUrl, long lastModified) {
        this.url = url;
        this.fullUrl = fullUrl;
        this.lastModified = lastModified;
    }

    /**
     * Video form: fullUrl stays null, and a null thumbnail is accepted.
     */
    public images(String url, Bitmap image, long lastModified) {
        this.url = url;
        this.image = image;
        this.lastModified = lastModified;
    }

    public String getUrl() {
        return url;
    }

    public String getFullUrl() {
        return fullUrl;
    }

    /**
     * A video's thumbnail, or for a picture the picture itself, decoded from its path.
     */
    public Bitmap getImage() {
        // Decodes again on every call, since nothing is cached; with neither a bitmap nor a path
        // it returns null.
        if (image == null && fullUrl != null)
            return BitmapFactory.decodeFile(fullUrl);
        return image;
    }

    public long getLastModified() {
        return lastModified;
    }
}
