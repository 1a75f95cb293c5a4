/*
 * Draws a vertical on/off slide switch from bitmaps: a channel, an off image and an on image whose
 * alphas cross-fade, and a knob, plus a shadow in the white variant. The whiteColor attribute
 * picks the bitmap set. initDrawingVal derives the channel rect and the knob's vertical travel
 * from the knob bitmap and the measured width, then places the knob according to isOpen. Dragging
 * moves the knob inside that travel; release animates it to one end. When that animation ends, it
 * updates isOpen, notifies SlideListenerRect and may start a one-second cross-fade that stateOnOff
 * keeps from running twice in a row for the same state.
 */
package view;

import ixnotor.lamp.R;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class ViewRect extends View {
    public interface SlideListenerRect {
        void open();
        void close();
        void alphaListener(int alpha);
    }

    /**
     * Changes only when a position animation ends or through setState, not while the knob is being
     * dragged.
     */
    private boolean isOpen;
    /**
     * Set to true after a fade toward the closed state and to false after one toward open, so a
     * fade runs only when the state actually alternates.
     */
    private boolean stateOnOff = false;
    /**
     * alphaOpen is applied to bitmapOff and alphaClose to bitmapOn; at start only bitmapOff shows.
     */
    private int alphaOpen = 255;
    private int alphaClose = 0;
    /**
     * Shadow alpha, derived from the knob position and capped at 180.
     */
    private int alpha = 180;
    private int diffY = 0;
    private Bitmap bitmapPolzunok;
    private Bitmap bitmapPolzunokShadow;
    private Bitmap bitmap;
    private Bitmap bitmapOff;
    private Bitmap bitmapOn;
    private Paint bitmapPaint;
    private Paint bitmapPaintOff;
    private Paint bitmapPaintOn;
    private Paint bitmapPaintShadow;
    private RectF rectPolzunok;
    private RectF rectCanavka;

    private int min_top;
    private int max_top;
    private int frontRect_top;
    /**
     * Knob top at the start of the current drag, which is the reference that drag distances are
     * added to.
     */
    private int frontRect_top_begin;
    private int eventStartY;
    private int eventLastY;
    private SlideListenerRect listener;
    private boolean whiteColor = false;
    private float widthAnim;

    private boolean touch = false;

    public ViewRect(Context context) {
        super(context);
        init(context);
    }
    /**
     * These constructors read whiteColor before init, because initBitmap picks bitmaps by it; the
     * one-argument constructor keeps it false.
     */
    public ViewRect(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public ViewRect(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.viewRect);
        whiteColor = a.getBoolean(R.styleable.viewRect_whiteColor, false);
        a.recycle();
        init(context);
    }

    private void init(Context context) {
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaintOff = new Paint();
        bitmapPaintOff.setAntiAlias(true);
        bitmapPaintOff.setFilterBitmap(true);
        bitmapPaintOn = new Paint();
        bitmapPaintOn.setAntiAlias(true);
        bitmapPaintOn.setFilterBitmap(true);
        initBitmap(whiteColor);

        rectPolzunok = new RectF();
        rectCanavka = new RectF();
    }

    /**
     * The shadow bitmap and its paint are created only for the white variant, and onDraw draws the
     * shadow only in that case.
     */
    private void initBitmap(boolean whiteColor) {
        if (!whiteColor) {
            bitmapPolzunok = BitmapFactory.decodeResource(getResources(), R.drawable.polzunok_a);
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.kanal_obrez);
            bitmapOff = BitmapFactory.decodeResource(getResources(), R.drawable.off_p);
            bitmapOn = BitmapFactory.decodeResource(getResources(), R.drawable.on_p);
        } else {
            bitmapPolzunok = BitmapFactory.decodeResource(getResources(), R.drawable.white_polzunok);
            bitmapPolzunokShadow = BitmapFactory.decodeResource(getResources(), R.drawable.white_polzunok_shdow);
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.white_canavka);
            bitmapOff = BitmapFactory.decodeResource(getResources(), R.drawable.white_led_off);
            bitmapOn = BitmapFactory.decodeResource(getResources(), R.drawable.white_led_on);
        }

        if(whiteColor) {
            bitmapPaintShadow = new Paint();
            bitmapPaintShadow.setAntiAlias(true);
            bitmapPaintShadow.setFilterBitmap(true);
            bitmapPaintShadow.setAlpha(0);
        }
    }

    private int measure(int measureSpec) {
        int result = 0;

        // Decode the measurement specifications.
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        // UNSPECIFIED falls back to 200 px, while AT_MOST and EXACTLY both take the spec size as
        // is.
        if (specMode != MeasureSpec.AT_MOST && specMode != MeasureSpec.EXACTLY) {
            // Return a default size when measurement not specified.
            result = 200;
        } else {
            result = specSize;
        }
        return result;
    }

    public void initDrawingVal() {
        int width = getMeasuredWidth();

        if (!whiteColor) {
            // Example: view width 300 and a knob 100 by 200 give left 150-50+18 = 118, right 185,
            // top 30 and bottom 172, so the channel height is 142.
            rectCanavka.set(width / 2 - bitmapPolzunok.getWidth() / 2 + bitmapPolzunok.getWidth() * 0.18f,
                    bitmapPolzunok.getHeight() * .15f,
                    width / 2 - bitmapPolzunok.getWidth() / 2 + bitmapPolzunok.getWidth() * 0.85f,
                    bitmapPolzunok.getHeight() * 0.86f);
        } else {
            rectCanavka.set(width / 2 - bitmapPolzunok.getWidth() / 2 + bitmapPolzunok.getWidth() * 0.08f,
                    bitmapPolzunok.getHeight() * .15f,
                    width / 2 - bitmapPolzunok.getWidth() / 2 + bitmapPolzunok.getWidth() * 0.92f,
                    bitmapPolzunok.getHeight() * 0.86f);
        }

        // With that channel, the travel is 30 to 101 in the default variant (half the channel) or
        // 30 to 122 in the white one (65 percent).
        min_top = (int) rectCanavka.top;
        if (!whiteColor) {
            max_top = (int) (rectCanavka.height() * 0.5f + rectCanavka.top);
        } else {
            max_top = (int) (rectCanavka.height() * 0.65f + rectCanavka.top);
        }

        if (isOpen) {
            frontRect_top = max_top;
        } else {
            frontRect_top = min_top;
        }

        // Any partial drag offset is discarded, so the knob rests exactly at one end.
        frontRect_top_begin = frontRect_top;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int newWidth = measure(widthMeasureSpec);
        int newHeight = measure(heightMeasureSpec);
        setMeasuredDimension(newWidth, newHeight);
        // Running this on every measure pass snaps the knob to the end that matches isOpen.
        initDrawingVal();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Every layer shares one left edge, which centres the channel bitmap horizontally.
        canvas.drawBitmap(bitmap, canvas.getWidth() / 2 - bitmap.getWidth() / 2, 0, bitmapPaint);
        bitmapPaintOff.setAlpha(alphaOpen);
        canvas.drawBitmap(bitmapOff, canvas.getWidth() / 2 - bitmap.getWidth() / 2, 0, bitmapPaintOff);
        bitmapPaintOn.setAlpha(alphaClose);
        canvas.drawBitmap(bitmapOn, canvas.getWidth() / 2 - bitmap.getWidth() / 2, 0, bitmapPaintOn);
        // The touchable area spans the channel's width and half its height, starting at the knob
        // top.
        rectPolzunok.set(rectCanavka.left, frontRect_top,
                rectCanavka.right, (rectCanavka.height() * 0.5f) + frontRect_top);
        if (whiteColor) {
            bitmapPaintShadow.setAlpha(alpha);
            canvas.drawBitmap(bitmapPolzunokShadow, canvas.getWidth() / 2 - bitmap.getWidth() / 2, frontRect_top - min_top, bitmapPaintShadow);
        }
        // The offset from min_top puts the knob at y 0 when closed and moves it down by the
        // travel.
        canvas.drawBitmap(bitmapPolzunok, canvas.getWidth() / 2 - bitmap.getWidth() / 2, frontRect_top - min_top, bitmapPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
                // A drag starts only when the press lands inside the knob's current rect.
                if (rectPolzunok.contains(x, y)) {
                    eventStartY = (int) event.getRawY();
                    touch = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touch) {
                    eventLastY = (int) event.getRawY();
                    diffY = eventLastY - eventStartY;
                    // Raw screen Y plus the starting top keeps the knob following the finger even
                    // though the view redraws under it.
                    int frontRectTop = diffY + frontRect_top_begin;

                    if(frontRectTop > max_top) frontRectTop = max_top;
                    if(frontRectTop < min_top) frontRectTop = min_top;
                    if(frontRectTop >= min_top && frontRectTop <= max_top) {
                        frontRect_top = frontRectTop;

                        // Example with max_top 101: a top of 30 gives alpha 75, and a top of 80
                        // gives 201, which is capped at 180.
                        if ((frontRect_top * 255f) / max_top <= 180) {
                            alpha = (int) (((frontRect_top * 255f) / max_top));
                        } else {
                            alpha = 180;
                        }

                        invalidateView();
                    }

                }
                break;
            case MotionEvent.ACTION_UP:
                // Distance in raw pixels between press and release, used to tell a tap from a
                // drag.
                int upDiffY = (int) (event.getRawY() - eventStartY);
                frontRect_top_begin = frontRect_top;
                touch = false;

                // A position past the middle of the travel counts as open. A release within 3 px of
                // the press flips that choice.
                boolean open = frontRect_top_begin > (min_top + max_top) / 2;
                // A tap without noticeable movement toggles the state
                if (Math.abs(upDiffY) < 3 ) {
                    open = !open;
                }

                // Example with travel 30 to 101: the midpoint is 65, so a release at 80 opens; a
                // tap on the knob at 30 flips false to true and also opens.
                moveToDest(open);
                break;
        }
        return true;
    }

    public void moveToDest(final boolean open) {
        // Animates the knob top over 500 ms to max_top for open or min_top for closed, recomputing
        // the shadow alpha with the same rule as dragging.
        ValueAnimator animator = ValueAnimator.ofInt(frontRect_top, open ? max_top : min_top);
        animator.setDuration(500);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                frontRect_top = (Integer) animation.getAnimatedValue();

                if ((int) ((frontRect_top * 255f) / max_top) <= 180) {
                    alpha = (int) ((frontRect_top * 255f) / max_top);
                } else {
                    alpha = 180;
                }
                invalidateView();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // isOpen and the listener change only after the knob reaches its end.
                if(open) {
                    isOpen = true;
                    if (listener != null) listener.open();

                    // A fade toward the open look runs only if the last fade went to closed.
                    if (stateOnOff) {
                        moveToDestAlpha(isOpen);
                        stateOnOff = false;
                    }
                    // Resetting the drag start to the end makes the next drag begin from the
                    // knob's resting place.
                    frontRect_top_begin = max_top;
                } else {
                    isOpen = false;
                    if (listener != null) listener.close();

                    if (!stateOnOff) {
                        moveToDestAlpha(isOpen);
                        stateOnOff = true;
                    }
                    frontRect_top_begin = min_top;
                }
            }
        });
    }

    public void moveToDestAlpha(boolean state) {
        // For true the value runs from 0 to 1, raising bitmapOff's alpha from 0 to 255 while
        // bitmapOn's falls; for false the direction reverses, over 1000 ms.
        ValueAnimator animator = ValueAnimator.ofFloat(state ? 0f : 1f, (!state) ? 0f : 1f);
        animator.setDuration(1000);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                widthAnim = (float) animation.getAnimatedValue();
                if (widthAnim <= 1) {
                    alphaOpen = (int) (widthAnim * 255f);
                    alphaClose = 255 - alphaOpen;
                }
                invalidateView();
            }
        });
    }

    private void invalidateView() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    public void setSlideListener(SlideListenerRect listener) {
        this.listener = listener;
    }

    public boolean getOpen() {
        return isOpen;
    }

    /**
     * Jumps to a state without animation. When a listener is set, this also snaps the overlay
     * alphas, notifies it and sets stateOnOff so that only the next change to the opposite state
     * fades.
     */
    public void setState(boolean isOpen) {
        this.isOpen = isOpen;
        initDrawingVal();
        invalidateView();

        if (listener != null) {
            stateOnOff = !isOpen;
            if(isOpen) {
                alphaOpen = 255;
                alphaClose = 0;
                listener.open();
            } else {
                alphaOpen = 0;
                alphaClose = 255;
                listener.close();
            }
        }
    }

    /**
     * Reloads the bitmap set and recomputes the geometry, since the channel insets and the travel
     * depend on the variant.
     */
    public void setWhiteColor(boolean whiteColor) {
        this.whiteColor = whiteColor;
        initBitmap(whiteColor);
        initDrawingVal();
        invalidateView();
    }
}
