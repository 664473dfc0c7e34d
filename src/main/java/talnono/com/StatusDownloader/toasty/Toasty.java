/*
 * Gives the app one entry point for information toasts, each built with Toast.makeText from the
 * caller's context, text and duration.
 */
package talnono.com.StatusDownloader.toasty;

import android.content.Context;
import android.widget.Toast;

/**
 * Information toasts; the caller shows the Toast that info returns. withIcon is accepted for the
 * callers that pass it, and the plain text toast is the same either way.
 */
public class Toasty {

    /**
     * Nothing appears unless the caller calls show on the result, as merg_video does.
     */
    public static Toast info(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast info(Context context, CharSequence message, int duration, boolean withIcon) {
        return info(context, message, duration);
    }
}
