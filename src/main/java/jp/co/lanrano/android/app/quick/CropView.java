package jp.co.lanrano.android.app.quick;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap turned by an angle and scaled to fit the view, with a crop frame that is moved by
 * dragging inside it and resized by dragging its corners. The frame never leaves the turned image.
 */
public class CropView extends View {
    private static final int NONE = -1;
    private static final int MOVE = 4;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float handleRadius;
    private final float minFrameSize;

    private Bitmap bitmap;
    private float angle;
    /** View pixels per pixel of the turned bitmap. */
    private float scale;
    private int boxWidth, boxHeight;
    /** The turned image's bounding box in view pixels. */
    private final RectF imageRect = new RectF();
    private final RectF frame = new RectF();
    private int dragging = NONE;
    private float lastX, lastY;

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final float density = getResources().getDisplayMetrics().density;
        handleRadius = 24 * density;
        minFrameSize = 32 * density;
        shadePaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
    }

    /**
     * Sets the size the view asks for: the editing box. A parent that has less room gives less,
     * and the image is fitted to the size the view gets.
     */
    public void setBoxSize(int width, int height) {
        boxWidth = width;
        boxHeight = height;
        requestLayout();
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        fitImage();
    }

    /**
     * Turns the image clockwise by the given degrees and resets the frame to the whole turned
     * image.
     */
    public void setAngle(float degrees) {
        angle = degrees;
        fitImage();
    }

    /**
     * Turns the bitmap and cuts out the frame, mapped from view pixels to pixels of the turned
     * bitmap. A turn by other than a multiple of 90° keeps the bounding box, so the corners
     * outside the image stay empty.
     */
    public Bitmap getCroppedBitmap() {
        final Matrix matrix = new Matrix();
        matrix.setRotate(angle);
        final Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);
        // Per axis, since createBitmap rounds each side of the turned bitmap on its own.
        final float kx = turned.getWidth() / imageRect.width();
        final float ky = turned.getHeight() / imageRect.height();
        final int left = clamp(Math.round((frame.left - imageRect.left) * kx), turned.getWidth() - 1);
        final int top = clamp(Math.round((frame.top - imageRect.top) * ky), turned.getHeight() - 1);
        final int right = clamp(Math.round((frame.right - imageRect.left) * kx), turned.getWidth());
        final int bottom = clamp(Math.round((frame.bottom - imageRect.top) * ky), turned.getHeight());
        return Bitmap.createBitmap(turned, left, top, Math.max(1, right - left), Math.max(1, bottom - top));
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }

    /**
     * Scales the turned image's bounding box to fit the view, centres it, and puts the frame
     * around all of it.
     */
    private void fitImage() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        final Matrix matrix = new Matrix();
        matrix.setRotate(angle);
        final RectF turned = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(turned);
        scale = Math.min(getWidth() / turned.width(), getHeight() / turned.height());
        final float w = turned.width() * scale;
        final float h = turned.height() * scale;
        imageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        frame.set(imageRect);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(boxWidth, widthMeasureSpec), resolveSize(boxHeight, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || imageRect.isEmpty()) {
            return;
        }
        canvas.save();
        canvas.translate(imageRect.centerX(), imageRect.centerY());
        canvas.scale(scale, scale);
        canvas.rotate(angle);
        canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f, bitmapPaint);
        canvas.restore();

        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, frame.top, shadePaint);
        canvas.drawRect(imageRect.left, frame.bottom, imageRect.right, imageRect.bottom, shadePaint);
        canvas.drawRect(imageRect.left, frame.top, frame.left, frame.bottom, shadePaint);
        canvas.drawRect(frame.right, frame.top, imageRect.right, frame.bottom, shadePaint);
        canvas.drawRect(frame, framePaint);
        for (int corner = 0; corner < 4; corner++) {
            canvas.drawCircle(cornerX(corner), cornerY(corner), handleRadius / 3, framePaint);
        }
    }

    /** Corners are numbered 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left. */
    private float cornerX(int corner) {
        return corner == 0 || corner == 3 ? frame.left : frame.right;
    }

    private float cornerY(int corner) {
        return corner < 2 ? frame.top : frame.bottom;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = NONE;
                for (int corner = 0; corner < 4; corner++) {
                    if (Math.abs(x - cornerX(corner)) <= handleRadius && Math.abs(y - cornerY(corner)) <= handleRadius) {
                        dragging = corner;
                        break;
                    }
                }
                if (dragging == NONE && frame.contains(x, y)) {
                    dragging = MOVE;
                }
                lastX = x;
                lastY = y;
                return dragging != NONE;
            case MotionEvent.ACTION_MOVE:
                if (dragging == NONE) {
                    return false;
                }
                drag(x - lastX, y - lastY);
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = NONE;
                return true;
        }
        return false;
    }

    /**
     * Moves the dragged corner (or the whole frame) by dx, dy, keeping the frame inside the image
     * and at least minFrameSize wide and high.
     */
    private void drag(float dx, float dy) {
        if (dragging == MOVE) {
            dx = Math.max(imageRect.left - frame.left, Math.min(dx, imageRect.right - frame.right));
            dy = Math.max(imageRect.top - frame.top, Math.min(dy, imageRect.bottom - frame.bottom));
            frame.offset(dx, dy);
            return;
        }
        final float min = Math.min(minFrameSize, Math.min(imageRect.width(), imageRect.height()));
        if (dragging == 0 || dragging == 3) {
            frame.left = Math.max(imageRect.left, Math.min(frame.left + dx, frame.right - min));
        } else {
            frame.right = Math.min(imageRect.right, Math.max(frame.right + dx, frame.left + min));
        }
        if (dragging < 2) {
            frame.top = Math.max(imageRect.top, Math.min(frame.top + dy, frame.bottom - min));
        } else {
            frame.bottom = Math.min(imageRect.bottom, Math.max(frame.bottom + dy, frame.top + min));
        }
    }
}
