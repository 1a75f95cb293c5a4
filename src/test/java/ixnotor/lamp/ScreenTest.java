/*
 * Robolectric tests of MainActivityNewView under native graphics, so views really draw and pixels
 * can be read. start grants the camera permission, builds the screen and idles the main looper.
 * menu fills a PopupMenu's Menu through the screen's onCreateOptionsMenu. pixel draws one view
 * into an ARGB bitmap. OldCameraTest also uses assertTheme, which compares one pixel from each of
 * four views against the theme's colours.
 */
package ixnotor.lamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 4, 5 and 6 on the flashlight screen: theme menu, battery picture, no flash. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivityNewView start() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivityNewView screen = Robolectric.buildActivity(MainActivityNewView.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    static Menu menu(Activity screen) {
        // A PopupMenu supplies a real Menu without needing the action bar, so onCreateOptionsMenu
        // can fill it.
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.relative)).getMenu();
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    private static int pixel(View view, int x, int y) {
        // The view must already be laid out; a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    /** The action bar, the background, the switch's groove and the slider's track in one theme. */
    static void assertTheme(Activity screen, boolean white) {
        assertEquals(Color.parseColor(white ? "#C4C6C8" : "#38383C"),
                pixel(screen.findViewById(android.support.v7.appcompat.R.id.action_bar_container), 5, 5));
        View relative = screen.findViewById(R.id.relative);
        assertEquals(screen.getResources().getColor(white ? R.color.colorRelativeWhite : R.color.colorRelativeBack),
                pixel(relative, 2, relative.getHeight() - 2));
        View viewRect = screen.findViewById(R.id.myViewRect);
        assertEquals(Color.parseColor(white ? "#AEB0B3" : "#0B0B0D"), pixel(viewRect, viewRect.getWidth() / 2, 100));
        View seekBar = screen.findViewById(R.id.seekBar2);
        assertEquals(Color.parseColor(white ? "#AEB0B3" : "#55555A"), pixel(seekBar, seekBar.getWidth() / 2, seekBar.getHeight() / 2));
    }

    @Test
    public void themeIsChosenKeptAndUndone() {
        Start.device(app);
        MainActivityNewView screen = start();
        assertTheme(screen, false);
        screen.onOptionsItemSelected(menu(screen).findItem(R.id.menu_white));
        // The choice is kept as the boolean SAVE in the activity's private preferences, with true
        // meaning light.
        assertTrue(screen.getPreferences(Context.MODE_PRIVATE).getBoolean("SAVE", false));
        assertTheme(screen, true);

        // A second screen must read the saved choice: it starts light, and the menu's item at
        // index 1 is checked, which relies on the menu's item order.
        MainActivityNewView again = start();
        assertTheme(again, true);
        Menu menu = menu(again);
        assertTrue(menu.getItem(1).isChecked());
        again.onOptionsItemSelected(menu.findItem(R.id.menu_black));
        assertFalse(again.getPreferences(Context.MODE_PRIVATE).getBoolean("SAVE", true));
        assertTheme(again, false);
    }

    @Test
    public void batteryPictureFollowsTheBroadcast() {
        Start.device(app);
        MainActivityNewView screen = start();
        // The battery picture is the imageView's background AnimationDrawable, and device() has
        // already sent a sticky 80 % state.
        AnimationDrawable battery = (AnimationDrawable) screen.findViewById(R.id.imageView).getBackground();
        battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // Level 10 of 100 shows frame 0 only while round(10*(n-1)/100f) is 0, which holds for up
        // to 5 frames; with 6 frames, 0.5 rounds up to frame 1.
        assertSame(battery.getFrame(0), battery.getCurrent());
        assertFalse(battery.isRunning());
        battery(100, BatteryManager.BATTERY_STATUS_FULL);
        // Level 100 of 100 gives round(100*(n-1)/100f), which is n-1, the last frame.
        assertSame(battery.getFrame(battery.getNumberOfFrames() - 1), battery.getCurrent());
        battery(50, BatteryManager.BATTERY_STATUS_CHARGING);
        assertTrue(battery.isRunning());
    }

    private void battery(int level, int status) {
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status));
        // sendBroadcast only queues delivery; idling the main looper runs onReceive before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noFlashShowsTheErrorAndOkCloses() {
        // Start.device is not called here, so the fake device offers no flash and the screen is
        // expected to show its error dialog.
        MainActivityNewView screen = start();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.error), shadowOf(alert).getTitle().toString());
        assertEquals(app.getString(R.string.devaises), shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
