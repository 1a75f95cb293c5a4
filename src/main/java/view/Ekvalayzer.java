/*
 * Draws a horizontal slider from three bitmaps: a base image, a fill strip whose width is scaled
 * by progress, and a draggable knob. onMeasure sets the view size, derives the scale factors mX
 * and mY from the base bitmap, and sets the knob's travel from 0 to the base width minus the knob
 * width, putting the knob back at the left end. A press inside the knob starts a drag. Each move
 * shifts the knob by the raw-X distance from the press, clamped to the travel, and redraws.
 * Progress is the knob offset as a whole-number percentage of the travel, reported to
 * TrackingListener.
 */
package view;

import ixnotor.lamp.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Looper;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class Ekvalayzer extends View {
    /**
     * Callbacks fire only for a drag that began on the knob: OnTouch on the press, OnMove with 0
     * to 100 progress on each move, OnUp on release.
     */
    public interface TrackingListener {
        void OnTouch();
        void OnUp();
        void OnMove(int progress);
    }

    private static final int RIM_SIZE = 0;
    private int centerX;
    private int centerY;
    Bitmap bitmapEkvalayzer;
    Bitmap bitmapPolzunok;
    Bitmap bitmapPolzunok_podsvetka;
    Paint paint;
    Point pointCenter;
    private int diffX = 0;
    private boolean slideable = true;
    private TrackingListener listener;

    /**
     * Knob offset when the current drag started; release stores the final offset here, so the next
     * drag continues from where the last one ended.
     */
    private int frontRect_left_begin = 0;
    private int frontRect_left;
    private int max_left;
    private int min_left;
    private int eventStartX;
    private int eventLastX;
    private int progress;
    private boolean touch = false;
    private Matrix matrixPolzunok;
    Matrix matrixPodsvetka;
    /**
     * Reference artwork size; onMeasure divides the base bitmap's size by these, so offsets such
     * as mX*45 scale with the decoded bitmap.
     */
    private final float IMAGE_HEIGHT = 90f;
    private final float IMAGE_WIDTH = 180;
    private float mX;
    private float mY;
    private final String TAG ="ekvalayzer";

    public Ekvalayzer(Context context) {
        super(context);
        init();
    }

    public Ekvalayzer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Ekvalayzer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        bitmapEkvalayzer = BitmapFactory.decodeResource(getResources(), R.drawable.ekvalayzer_osn);
        bitmapPolzunok = BitmapFactory.decodeResource(getResources(), R.drawable.polzunok_dvigok);
        bitmapPolzunok_podsvetka = BitmapFactory.decodeResource(getResources(), R.drawable.polzunok_podsvetka);
        matrixPolzunok = new Matrix();
        matrixPodsvetka = new Matrix();
    }

    /**
     * AT_MOST yields a fixed 200 px whatever the bound, while EXACTLY and UNSPECIFIED return the
     * spec size unchanged.
     */
    private int measure(int measureSpec) {
        int result = 0;

        // Decode the measurement specifications.
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.AT_MOST) {
            // Return a default size when only an upper bound is given.
            result = 200;
        } else {
            result = specSize;
        }
        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get the width and the height
        int newWidth = measure(widthMeasureSpec);
        int newHeight = measure(heightMeasureSpec);

        centerX = newWidth / 2;
        centerY = newHeight / 2;

        pointCenter = new Point(centerX, centerY);
        setMeasuredDimension(newWidth, newHeight);

        float imageHeight = bitmapEkvalayzer.getHeight();
        float imageWidth = bitmapEkvalayzer.getWidth();
        mY = imageHeight/IMAGE_HEIGHT;
        mX = imageWidth/IMAGE_WIDTH;

        // For example, a base 300 wide and a knob 60 wide give max_left 240; every measure pass
        // also returns the knob to the left end.
        min_left=0;
        max_left= (int) (imageWidth-bitmapPolzunok.getWidth());
        frontRect_left = 0;
        frontRect_left_begin = frontRect_left;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        matrixPolzunok.reset();
        matrixPodsvetka.reset();
        // The knob sits mX*45 down, and the hit test in onTouchEvent uses the same vertical
        // offset.
        matrixPolzunok.postTranslate(frontRect_left, mX*45);

        // Integer division truncates: max_left 240 and offset 120 give 50, so the fill strip is
        // scaled to half width from its left edge, then shifted right by mX*13 (about 21.7 px when
        // mX is 300/180).
        progress = (frontRect_left*100)/max_left;
        matrixPodsvetka.setScale((float)progress/100,1,0,0);
        matrixPodsvetka.postTranslate(mX * 13, 0);

        // Draw order puts the base at the bottom, then the fill, with the knob on top.
        canvas.drawBitmap(bitmapEkvalayzer, 0, 0, paint);
        canvas.drawBitmap(bitmapPolzunok_podsvetka, matrixPodsvetka, paint);
        canvas.drawBitmap(bitmapPolzunok, matrixPolzunok, paint);

        progress = (frontRect_left * 100) / max_left;
        Log.d(TAG,"progress "+String.valueOf(progress));

    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // When sliding is off, default View handling applies; otherwise true is returned below, so
        // this view keeps receiving the MOVE and UP events of the gesture.
        if (!slideable) return super.onTouchEvent(event);

        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
                if (x >= frontRect_left && x <= frontRect_left + bitmapPolzunok.getWidth() && y >= mX*45 && y <= mX*45+bitmapPolzunok.getHeight()) {
                    // Raw screen X keeps the drag distance independent of view-local coordinates.
                    eventStartX = (int) event.getRawX();
                    touch = true;
                    if (listener != null)
                        listener.OnTouch();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touch) {
                    eventLastX = (int) event.getRawX();
                    diffX = eventLastX - eventStartX;
                    // Example: a drag starts with the knob at 100 and the press at raw x 400; a
                    // move to raw x 470 gives 170, while a move to raw x 600 gives 300, which is
                    // clamped to 240.
                    int frontRectLeft = diffX + frontRect_left_begin;

                    if(frontRectLeft > max_left) frontRectLeft = max_left;
                    if(frontRectLeft < min_left) frontRectLeft = min_left;
                    if(frontRectLeft >= min_left && frontRectLeft<= max_left) {
                        frontRect_left = frontRectLeft;
                        invalidateView();
                    }

                    if (listener != null)
                        listener.OnMove(getProgress());
                }



                break;
            case MotionEvent.ACTION_UP:
                if (touch) {
                    frontRect_left_begin = frontRect_left;
                    touch = false;
                    if (listener != null)
                        listener.OnUp();
                }
                break;
        }
        return true;
    }


    private void invalidateView() {
        // invalidate() has to run on the UI thread; any other thread goes through
        // postInvalidate().
        if (Looper.getMainLooper() == Looper.myLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    /**
     * Uses the same formula as onDraw, so the value matches the knob offset even before the next
     * redraw.
     */
    public int getProgress() {
        try{
            progress = (frontRect_left*100)/max_left;
        } catch (NullPointerException e) {
            progress = 0;
        }

        return progress;
    }

    public void setListener(TrackingListener listener) {
        this.listener = listener;
    }
}
