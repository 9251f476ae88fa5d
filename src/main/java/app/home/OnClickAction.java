/*
 * Rate-limits a view's click handling: onClick reads elapsed real time and calls the subclass's
 * performClick only for taps that fall outside the window of the last accepted one.
 */
package app.home;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that ignores a tap coming within 1000 ms of the last one it accepted, the same
 * mis-click guard the screens write out by hand with lastClickTime. Subclasses put their action in
 * performClick.
 */
public abstract class OnClickAction implements View.OnClickListener {

    /**
     * Time of the last accepted tap; 0 until the first one, which is always accepted.
     */
    private long lastClickTime = 0;

    public abstract void performClick(View v);

    @Override
    public void onClick(View v) {
        // mis-clicking prevention, using threshold of 1000 ms
        long now = SystemClock.elapsedRealtime();
        // Example: after a tap accepted at 5000 ms, a tap at 5600 is dropped and one at 6000 runs,
        // since 1000 is not below the limit; dropped taps never move the window.
        if (lastClickTime != 0 && now - lastClickTime < 1000) {
            return;
        }
        lastClickTime = now;
        performClick(v);
    }
}
