/*
 * Keeps a list of stroke points as fractions of the view's size, filled by touch while touch is
 * active or set from outside, and draws them as one path over a background image. paintImage
 * replays the list point by point by raising shownPoints from an animator, then restores it so
 * every point draws, and calls back. toBitmap captures background and strokes together.
 */
package com.teltario.messaging.messenger.zenui.custom.handwriting;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.messaging.messenger.zenui.R;

import java.util.ArrayList;

/**
 * Handwriting drawn with a finger over an image, or the replay of handwriting received.
 */
public class MyHandWritingCanvas extends View {
    public interface EndAnimationPaint {
        void endPaint();
    }

    /**
     * Milliseconds per point in a replay: 150 points replay in 1.5 s.
     */
    private static final long POINT_DURATION = 10;

    /**
     * setArrPointPaint keeps the given list without copying it, and getArrPointPaint hands out
     * this same list, so caller and canvas share it.
     */
    private ArrayList<PointPaint> arrPointPaint = new ArrayList<>();
    private boolean touchActive = true;
    private int idImage = R.drawable.hand_writing_paper;
    /**
     * How many points are drawn: all but while a replay runs.
     */
    private int shownPoints = Integer.MAX_VALUE;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MyHandWritingCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // 3 dp in pixels: density 2 gives 6 px.
        paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        setBackgroundResource(idImage);
    }

    public void setTouchActive(boolean touchActive) {
        this.touchActive = touchActive;
    }

    public void setArrPointPaint(ArrayList<PointPaint> arrPointPaint) {
        this.arrPointPaint = arrPointPaint;
        invalidate();
    }

    public ArrayList<PointPaint> getArrPointPaint() {
        return arrPointPaint;
    }

    public int getIdImage() {
        return idImage;
    }

    /**
     * The canvas as it shows now, paper and strokes, in a bitmap of its size.
     */
    public Bitmap toBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Replays the strokes over idImage, a point every POINT_DURATION ms, then calls endPaint.
     */
    public void paintImage(int idImage, final EndAnimationPaint endAnimationPaint) {
        this.idImage = idImage;
        setBackgroundResource(idImage);
        // Counts from 0 to the number of points; each step becomes shownPoints, so onDraw draws
        // only that many.
        ValueAnimator animator = ValueAnimator.ofInt(0, arrPointPaint.size());
        animator.setDuration(arrPointPaint.size() * POINT_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                shownPoints = (Integer) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Back to the unlimited value so later strokes and redraws show in full.
                shownPoints = Integer.MAX_VALUE;
                invalidate();
                endAnimationPaint.endPaint();
            }
        });
        animator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While inactive, touches fall through to View and add no points.
        if (!touchActive) return super.onTouchEvent(event);
        // Stored as fractions so a canvas of another size draws the same shape: a touch at 150 px
        // of 300 px is 0.5.
        float x = event.getX() / getWidth();
        float y = event.getY() / getHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Down starts a new stroke and move extends it; other actions, such as up, are
                // consumed without adding a point.
                arrPointPaint.add(new PointPaint(x, y, true));
                break;
            case MotionEvent.ACTION_MOVE:
                arrPointPaint.add(new PointPaint(x, y, false));
                break;
            default:
                return true;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Path path = new Path();
        // One path holds all strokes: each start point moves the pen, and every other point draws
        // a line from the previous one.
        for (int i = 0; i < arrPointPaint.size() && i < shownPoints; i++) {
            PointPaint point = arrPointPaint.get(i);
            if (point.isStart) path.moveTo(point.x * getWidth(), point.y * getHeight());
            else path.lineTo(point.x * getWidth(), point.y * getHeight());
        }
        canvas.drawPath(path, paint);
    }
}
