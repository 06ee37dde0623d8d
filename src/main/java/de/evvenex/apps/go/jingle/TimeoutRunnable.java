/*
 * One-shot media timeout. run sleeps and then calls onMediaTimeoutOccured on the
 * PeerconnectionManager, unless setValid(false) was called in the meantime.
 */
package de.evvenex.apps.go.jingle;

import android.os.Build;

public class TimeoutRunnable implements Runnable{
    private PeerconnectionManager pcm;
    /**
     * volatile, so a flag cleared on another thread is seen once the sleep ends.
     */
    private volatile boolean valid = true;

    public TimeoutRunnable(PeerconnectionManager pcm) {
        this.pcm = pcm;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
            this.valid = valid;
    }

    @Override
    public void run() {
        try {
            int delay = 5000 * 3; // wait 15 seconds to connect or display timeout
            // much longer on the emulator
            if ("google_sdk".equals( Build.PRODUCT )) {
                // 15000 ms times 100 gives 1,500,000 ms, or 25 minutes.
                delay = delay * 100;
            }
            Thread.sleep(delay);
            if (valid) {
                pcm.onMediaTimeoutOccured();
              }
        }
        catch ( InterruptedException e ) {
            // An interrupted sleep skips the timeout callback entirely.
            e.printStackTrace();
        }
    }
}
