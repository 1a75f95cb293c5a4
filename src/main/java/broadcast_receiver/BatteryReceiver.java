/*
 * Turns battery broadcasts into the battery picture. A charging status starts the frame animation.
 * Any other status stops it and shows the still frame for the charge fraction.
 */
package broadcast_receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.BatteryManager;
import android.widget.ImageView;

/**
 * Shows the battery on the screen's battery picture, whose frames run from empty to full: they
 * animate while the battery charges, and otherwise the frame for the charge level stands.
 */
public class BatteryReceiver extends BroadcastReceiver {
    private final ImageView imageView;
    private final AnimationDrawable animation;

    public BatteryReceiver(ImageView imageView, AnimationDrawable animation) {
        this.imageView = imageView;
        this.animation = animation;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1) == BatteryManager.BATTERY_STATUS_CHARGING) {
            animation.start();
            return;
        }
        animation.stop();
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Maps level/scale onto frames 0 to n-1, rounded: level 80 of 100 with 11 frames gives
        // round(800/100f), which is frame 8. Absent extras read as 0 of 100, so frame 0.
        animation.selectDrawable(Math.round(level * (animation.getNumberOfFrames() - 1) / (float) scale));
        imageView.invalidate();
    }
}
