/*
 * Shows the given text as a long Toast when run, unless the activity or the text is null.
 */
package de.evvenex.apps.go.jingle;

import android.app.Activity;
import android.widget.Toast;

public class ToastRunnable implements Runnable {
    private String toast;
    private Activity activity;

    public ToastRunnable(Activity activity, String simpleToast) {
        this.activity = activity;
        toast = simpleToast;
    }

    @Override
    public void run() {
        if (activity != null && toast != null) {
            // Toast.makeText needs a thread with a Looper, so run this on the UI thread.
            Toast.makeText(activity, toast, Toast.LENGTH_LONG).show();
        }
    }
}
