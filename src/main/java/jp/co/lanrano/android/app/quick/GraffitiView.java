package jp.co.lanrano.android.app.quick;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import jp.co.lanrano.android.app.quick.image.ImageLoader;

/**
 * The editor's canvas. It holds the loaded image and the edited one, paints blur or mosaic under
 * the finger, keeps strokes and committed effects as an undoable history, and shows the result
 * zoomed, panned and with the adjust colour matrix. AEdit may build it on a background thread.
 */
public class GraffitiView extends View {

    /**
     * Point types (3x) and tool types (4x) share the last digit for the same kind of effect:
     * 2 blur, 3 square mosaic, 4 triangle mosaic, 6 round-dot mosaic, 7 hexagon mosaic.
     */
    private static final int KIND_BLUR = 2;
    private static final int KIND_TRIANGLE = 4;
    private static final int KIND_DOT = 6;
    private static final int KIND_HEX = 7;
    /** The type AEdit passes with setEraser(true, ...): strokes bring back the loaded image. */
    static final int ERASER = 39;

    /** Result codes read by AEdit.UndoRedoTask. */
    private static final int UNDO_MORE = 10;
    private static final int UNDO_NONE = 21;
    private static final int REDO_MORE = 30;
    private static final int REDO_NONE = 40;

    /**
     * One history entry: a stroke (its path in image pixels) or, with a null path, a whole-image
     * effect. level is the strength 1..5 of a stroke or the style 0..5 of an effect.
     */
    private static class Entry {
        final Path path;
        final float width;
        final int type;
        final int level;

        Entry(Path path, float width, int type, int level) {
            this.path = path;
            this.width = width;
            this.type = type;
            this.level = level;
        }
    }

    private final AEdit mParent;
    private Bitmap mOriginal;
    /** The loaded image with the history applied; undo and redo replace it from a background thread. */
    private volatile Bitmap mEdited;
    private Bitmap mPreview;
    private final ArrayList<Entry> mHistory = new ArrayList<>();
    /** Number of undone entries at the end of mHistory. */
    private int mBack;
    private int mViewW;
    private int mViewH;

    private int mPathSize = 50;
    private int mBlurSize = 3;
    private int mPointType = 32;
    private boolean mEraser;
    private boolean mStraightLine;
    private boolean mGuide = true;
    private boolean mOffsetMenuTime;
    private int mOffset;
    private int mOffsetType;

    private boolean mTouchMove;
    private boolean mAdjustMenu;
    private boolean mEffectMode;
    private boolean mSaveTime;
    private boolean mSeeOriginal;
    private boolean mSaveVisiblePart;
    private float mZoom = 1f;
    private float mPanX;
    private float mPanY;
    private float mLastX;
    private float mLastY;

    private int mBright;
    private int mContrast = 50;
    private int mSaturation = 50;
    private int mWarmth = 50;
    private int mHue;
    private ColorMatrixColorFilter mAdjustFilter;

    // The stroke in progress: path in image pixels, its paint and the layer it paints from.
    private Path mStroke;
    private Paint mStrokePaint;
    private Bitmap mLayer;
    private int mStrokeType;
    private float mStartX;
    private float mStartY;
    private PointF mPoint;

    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mGuidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Loads uri fitted into the editing box. A URI that gives no bitmap calls
     * parent.onLoadFailed() and leaves an empty view.
     */
    public GraffitiView(AEdit parent, Uri uri) {
        super(parent);
        mParent = parent;
        mGuidePaint.setStyle(Paint.Style.STROKE);
        mGuidePaint.setColor(Color.WHITE);
        mGuidePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        Bitmap b = decode(uri);
        if (b == null) {
            parent.onLoadFailed();
        } else {
            setImage(b);
        }
    }

    /**
     * Decodes uri through the ContentResolver, scaled down to fit the editing box ATop stored
     * (max size wide, min size high; the display size when nothing is stored). Null when the URI
     * gives no bitmap.
     */
    private Bitmap decode(Uri uri) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mParent);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int boxW = prefs.getInt(mParent.getString(com.facebook.R.style.TextAppearance_AppCompat_Subhead), dm.widthPixels);
        int boxH = prefs.getInt(mParent.getString(com.facebook.R.style.TextAppearance_AppCompat_Small_Inverse), dm.heightPixels);
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            ImageLoader.decodeStream(mParent, uri, opts);
            if (opts.outWidth <= 0 || opts.outHeight <= 0) {
                return null;
            }
            float scale = Math.min(1f, Math.min((float) boxW / opts.outWidth, (float) boxH / opts.outHeight));
            int w = Math.round(opts.outWidth * scale);
            int h = Math.round(opts.outHeight * scale);
            // Whole powers of two that keep at least the fitted size are dropped while decoding.
            int sample = 1;
            while (opts.outWidth / (sample * 2) >= w && opts.outHeight / (sample * 2) >= h) {
                sample *= 2;
            }
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = sample;
            Bitmap decoded = ImageLoader.decodeStream(mParent, uri, opts);
            if (decoded == null) {
                return null;
            }
            Bitmap fitted = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            new Canvas(fitted).drawBitmap(decoded, null, new Rect(0, 0, w, h), mBitmapPaint);
            decoded.recycle();
            return fitted;
        } catch (Exception e) {
            return null;
        }
    }

    /** Makes b the loaded image, with no edits, no history and the view at 100 %. */
    private void setImage(Bitmap b) {
        mOriginal = b;
        mEdited = b.copy(Bitmap.Config.ARGB_8888, true);
        mPreview = null;
        mHistory.clear();
        mBack = 0;
        mViewW = b.getWidth();
        mViewH = b.getHeight();
        mZoom = 1f;
        mPanX = 0;
        mPanY = 0;
    }

    public float getViewW() {
        return mViewW;
    }

    public float getViewH() {
        return mViewH;
    }

    /**
     * Loads another image into this view, as the constructor does. AEdit resets its move mode and
     * adjust panel flags without telling the view, so both are switched off here too, and the
     * container is resized to the new image.
     */
    public void setPickResultImage(Uri uri) {
        Bitmap b = decode(uri);
        if (b == null) {
            mParent.onLoadFailed();
            return;
        }
        setImage(b);
        mTouchMove = false;
        mAdjustMenu = false;
        mEffectMode = false;
        mParent.setPreviewSize(mViewW, mViewH);
        requestLayout();
        invalidate();
    }

    /** Back to the loaded image with the history cleared. */
    public void resetAll() {
        mEdited = mOriginal.copy(Bitmap.Config.ARGB_8888, true);
        mPreview = null;
        mHistory.clear();
        mBack = 0;
        invalidate();
    }

    /** Frees the bitmaps; the view draws nothing afterwards. */
    public void release() {
        for (Bitmap b : new Bitmap[]{mOriginal, mEdited, mPreview, mLayer}) {
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
        mOriginal = null;
        mEdited = null;
        mPreview = null;
        mLayer = null;
        mStroke = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mViewW, mViewH);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap shown = mSeeOriginal ? mOriginal : (mPreview != null ? mPreview : mEdited);
        if (shown == null) {
            return;
        }
        canvas.save();
        canvas.translate(mPanX, mPanY);
        canvas.scale(mZoom, mZoom);
        mBitmapPaint.setColorFilter(mSeeOriginal ? null : mAdjustFilter);
        canvas.drawBitmap(shown, 0, 0, mBitmapPaint);
        if (mStroke != null) {
            mStrokePaint.setColorFilter(mAdjustFilter);
            canvas.drawPath(mStroke, mStrokePaint);
        }
        canvas.restore();
        if (mStroke != null && mGuide) {
            canvas.drawCircle(mPoint.x, mPoint.y, mPathSize / 2f, mGuidePaint);
        }
        if (mOffsetMenuTime) {
            // The finger at the view's centre and the brush circle where the offset moves it.
            float cx = mViewW / 2f;
            float cy = mViewH / 2f;
            PointF p = paintPoint(cx, cy);
            canvas.drawCircle(cx, cy, mGuidePaint.getStrokeWidth() * 2, mGuidePaint);
            canvas.drawLine(cx, cy, p.x, p.y, mGuidePaint);
            canvas.drawCircle(p.x, p.y, mPathSize / 2f, mGuidePaint);
        }
    }

    /**
     * In move mode a drag pans the image. Otherwise a touch paints, except while the adjust
     * panel or the effect panel is open and at save time.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mEdited == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        int action = event.getActionMasked();
        if (mTouchMove) {
            if (action == MotionEvent.ACTION_MOVE) {
                mPanX += x - mLastX;
                mPanY += y - mLastY;
                invalidate();
            }
            mLastX = x;
            mLastY = y;
            return true;
        }
        if (mAdjustMenu || mEffectMode || mSaveTime) {
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mOffsetMenuTime = false;
                startStroke(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mStroke != null) {
                    moveStroke(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mStroke != null) {
                    moveStroke(x, y);
                    finishStroke();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                dropStroke();
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    /** The painting point for a touch: moved by the offset up (0), up-left (1) or up-right (2). */
    private PointF paintPoint(float x, float y) {
        float d = mOffset * 0.7071f;
        switch (mOffsetType) {
            case 1:
                return new PointF(x - d, y - d);
            case 2:
                return new PointF(x + d, y - d);
            default:
                return new PointF(x, y - mOffset);
        }
    }

    /** Starts a stroke: the layer it paints from is taken from the image as it is now. */
    private void startStroke(float x, float y) {
        mPoint = paintPoint(x, y);
        mStartX = (mPoint.x - mPanX) / mZoom;
        mStartY = (mPoint.y - mPanY) / mZoom;
        mStroke = new Path();
        mStroke.moveTo(mStartX, mStartY);
        mStrokeType = mEraser ? ERASER : mPointType;
        mLayer = mEraser ? mOriginal : effectBitmap(mEdited, mStrokeType, mBlurSize);
        mStrokePaint = strokePaint(mLayer, mPathSize / mZoom);
    }

    /** Follows the finger, or with the straight-line flag keeps only the segment from the start. */
    private void moveStroke(float x, float y) {
        mPoint = paintPoint(x, y);
        float ix = (mPoint.x - mPanX) / mZoom;
        float iy = (mPoint.y - mPanY) / mZoom;
        if (mStraightLine) {
            mStroke.rewind();
            mStroke.moveTo(mStartX, mStartY);
        }
        mStroke.lineTo(ix, iy);
    }

    /** Paints the stroke into the edited image and makes it one history entry. */
    private void finishStroke() {
        mStrokePaint.setColorFilter(null);
        new Canvas(mEdited).drawPath(mStroke, mStrokePaint);
        addEntry(new Entry(mStroke, mStrokePaint.getStrokeWidth(), mStrokeType, mBlurSize));
        dropStroke();
    }

    private void dropStroke() {
        if (mLayer != null && mLayer != mOriginal) {
            mLayer.recycle();
        }
        mLayer = null;
        mStroke = null;
        mStrokePaint = null;
    }

    private static Paint strokePaint(Bitmap layer, float width) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new BitmapShader(layer, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(width);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        return p;
    }

    /** Drops the undone entries, appends e and tells AEdit that undo is on and redo off. */
    private void addEntry(Entry e) {
        while (mBack > 0) {
            mHistory.remove(mHistory.size() - 1);
            mBack--;
        }
        mHistory.add(e);
        mParent.setUndoDisabled(false);
    }

    /** Applies one history entry to target, taking the effect from target as it is. */
    private void applyEntry(Bitmap target, Entry e) {
        if (e.path == null) {
            Bitmap fx = effectBitmap(target, e.type, e.level);
            new Canvas(target).drawBitmap(fx, 0, 0, null);
            fx.recycle();
        } else {
            Bitmap layer = e.type == ERASER ? mOriginal : effectBitmap(target, e.type, e.level);
            new Canvas(target).drawPath(e.path, strokePaint(layer, e.width));
            if (layer != mOriginal) {
                layer.recycle();
            }
        }
    }

    public int getHistorySize() {
        return mHistory.size();
    }

    public int getUndoneCount() {
        return mBack;
    }

    /** Undoes the last entry by replaying the ones before it on the loaded image. */
    public int undo() {
        mBack++;
        Bitmap b = mOriginal.copy(Bitmap.Config.ARGB_8888, true);
        for (int i = 0; i < mHistory.size() - mBack; i++) {
            applyEntry(b, mHistory.get(i));
        }
        mEdited = b;
        return mBack < mHistory.size() ? UNDO_MORE : UNDO_NONE;
    }

    /** Applies the first undone entry again. */
    public int redo() {
        Bitmap b = mEdited.copy(Bitmap.Config.ARGB_8888, true);
        applyEntry(b, mHistory.get(mHistory.size() - mBack));
        mBack--;
        mEdited = b;
        return mBack > 0 ? REDO_MORE : REDO_NONE;
    }

    /** Enters the effect panel: touches no longer paint. */
    public void startEffect() {
        mEffectMode = true;
    }

    /** Shows tool (42, 43, 44, 46, 47) at style 0..5 on the whole image, not yet committed. */
    public void applyEffect(int style, int tool) {
        mPreview = effectBitmap(mEdited, tool, style);
        invalidate();
    }

    public void clearEffect() {
        mPreview = null;
        invalidate();
    }

    /** Leaves the effect panel without change. */
    public void cancelEffect() {
        mPreview = null;
        mEffectMode = false;
        invalidate();
    }

    /** Applies tool at style to the edited image as one history entry and leaves the panel. */
    public void commitEffect(int tool, int style) {
        Entry e = new Entry(null, 0, tool, style);
        Bitmap b = mEdited.copy(Bitmap.Config.ARGB_8888, true);
        applyEntry(b, e);
        mEdited = b;
        addEntry(e);
        mPreview = null;
        mEffectMode = false;
        invalidate();
    }

    public void setPathSize(int px) {
        mPathSize = px;
    }

    public void setBlurSize(int size) {
        mBlurSize = size;
    }

    public void setPointType(int type) {
        mPointType = type;
    }

    /** true turns the eraser on; false turns it off and takes type as the point type. */
    public void setEraser(boolean eraser, int type) {
        mEraser = eraser;
        if (!eraser) {
            mPointType = type;
        }
    }

    public void setFlagStraightLine(boolean straight) {
        mStraightLine = straight;
    }

    public void setFlagGuide(boolean guide) {
        mGuide = guide;
        invalidate();
    }

    /** Shows where the offset puts the painting point until the next touch. */
    public void setOffsetMenuTime(boolean show) {
        mOffsetMenuTime = show;
        invalidate();
    }

    public void setOffset(int px) {
        mOffset = px;
        invalidate();
    }

    public void setOffsetType(int type) {
        mOffsetType = type;
        invalidate();
    }

    public void setAdjustMenu(boolean open) {
        mAdjustMenu = open;
    }

    /** While held, the loaded image is shown without edits or adjustments. */
    public void setSeeOriginal(boolean see) {
        mSeeOriginal = see;
        invalidate();
    }

    /** -50..50, 0 neutral. */
    public void setBrightness(int bright) {
        mBright = bright;
        updateAdjust();
    }

    /** 0..100, 50 neutral. */
    public void setContrast(int contrast) {
        mContrast = contrast;
        updateAdjust();
    }

    /** 0..100, 50 neutral. */
    public void setSaturation(int saturation) {
        mSaturation = saturation;
        updateAdjust();
    }

    /** 1..100, 50 neutral: above it red rises and blue falls, below the reverse. */
    public void setWarmth(int warmth) {
        mWarmth = warmth;
        updateAdjust();
    }

    /** Degrees -180..180, 0 neutral. */
    public void setHue(int hue) {
        mHue = hue;
        updateAdjust();
    }

    /**
     * Builds the colour filter from the five adjust values: brightness and contrast, then
     * saturation, warmth and hue rotation. No filter while all are neutral.
     */
    private void updateAdjust() {
        if (mBright == 0 && mContrast == 50 && mSaturation == 50 && mWarmth == 50 && mHue == 0) {
            mAdjustFilter = null;
            invalidate();
            return;
        }
        float c = 0.5f + mContrast / 100f;
        float t = 128f * (1 - c) + mBright * 2.55f;
        ColorMatrix cm = new ColorMatrix(new float[]{
                c, 0, 0, 0, t,
                0, c, 0, 0, t,
                0, 0, c, 0, t,
                0, 0, 0, 1, 0});
        ColorMatrix sat = new ColorMatrix();
        sat.setSaturation(mSaturation / 50f);
        cm.postConcat(sat);
        float warm = (mWarmth - 50) * 0.6f;
        cm.postConcat(new ColorMatrix(new float[]{
                1, 0, 0, 0, warm,
                0, 1, 0, 0, 0,
                0, 0, 1, 0, -warm,
                0, 0, 0, 1, 0}));
        // Luminance-keeping hue rotation.
        double rad = Math.toRadians(mHue);
        float cos = (float) Math.cos(rad);
        float sin = (float) Math.sin(rad);
        cm.postConcat(new ColorMatrix(new float[]{
                0.213f + cos * 0.787f - sin * 0.213f, 0.715f - cos * 0.715f - sin * 0.715f, 0.072f - cos * 0.072f + sin * 0.928f, 0, 0,
                0.213f - cos * 0.213f + sin * 0.143f, 0.715f + cos * 0.285f + sin * 0.140f, 0.072f - cos * 0.072f - sin * 0.283f, 0, 0,
                0.213f - cos * 0.213f - sin * 0.787f, 0.715f - cos * 0.715f + sin * 0.715f, 0.072f + cos * 0.928f + sin * 0.072f, 0, 0,
                0, 0, 0, 1, 0}));
        mAdjustFilter = new ColorMatrixColorFilter(cm);
        invalidate();
    }

    public void setTouchMove(boolean move) {
        mTouchMove = move;
    }

    /** Multiplies the zoom by factor around the view's centre. */
    public void setMoveZoom(float factor) {
        float cx = mViewW / 2f;
        float cy = mViewH / 2f;
        mPanX = cx - (cx - mPanX) * factor;
        mPanY = cy - (cy - mPanY) * factor;
        mZoom *= factor;
        invalidate();
    }

    /** Back to 100 %, the fitted size, centred. */
    public void resetZoom() {
        mZoom = 1f;
        recentre();
    }

    /** Centres the image in the view without changing the zoom. */
    public void recentre() {
        mPanX = (mViewW - mOriginal.getWidth() * mZoom) / 2f;
        mPanY = (mViewH - mOriginal.getHeight() * mZoom) / 2f;
        invalidate();
    }

    /** Save state: touches no longer paint. */
    public void setSaveTime(boolean saveTime) {
        mSaveTime = saveTime;
    }

    /** True when part of the image lies outside the view (zoomed or panned). */
    public boolean needsSaveChoice() {
        return !visiblePart().equals(new Rect(0, 0, mEdited.getWidth(), mEdited.getHeight()));
    }

    /** The next getSaveImg gives only the part of the image in view. */
    public void applySaveOption() {
        mSaveVisiblePart = true;
    }

    /** The part of the image inside the view, in image pixels. */
    private Rect visiblePart() {
        int w = mEdited.getWidth();
        int h = mEdited.getHeight();
        // Rounding absorbs float error, e.g. a zoom of 0.8 * 1.25.
        int left = Math.max(0, Math.round(-mPanX / mZoom));
        int top = Math.max(0, Math.round(-mPanY / mZoom));
        int right = Math.min(w, Math.round((mViewW - mPanX) / mZoom));
        int bottom = Math.min(h, Math.round((mViewH - mPanY) / mZoom));
        return new Rect(left, top, right, bottom);
    }

    /** A new bitmap of the edited image (or its visible part after applySaveOption) with the adjustments. */
    public Bitmap getSaveImg() {
        Rect src = mSaveVisiblePart ? visiblePart() : new Rect(0, 0, mEdited.getWidth(), mEdited.getHeight());
        mSaveVisiblePart = false;
        Bitmap out = Bitmap.createBitmap(src.width(), src.height(), Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        p.setColorFilter(mAdjustFilter);
        new Canvas(out).drawBitmap(mEdited, src, new Rect(0, 0, src.width(), src.height()), p);
        return out;
    }

    /**
     * The effect of type (point or tool type) over the whole of src. The blur radius or mosaic
     * cell grows with level: strength 1..5 for a stroke, style 0..5 (one step more) for a tool.
     */
    private static Bitmap effectBitmap(Bitmap src, int type, int level) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] px = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        int step = type >= 40 ? level + 1 : level;
        int kind = type % 10;
        int[] out = kind == KIND_BLUR ? blur(px, w, h, 2 + 2 * step) : mosaic(px, w, h, kind, 4 + 4 * step);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.setPixels(out, 0, w, 0, 0, w, h);
        return b;
    }

    /** Three box-blur passes each way, close to a Gaussian blur of about radius r. */
    private static int[] blur(int[] src, int w, int h, int r) {
        int[] a = src.clone();
        int[] b = new int[a.length];
        for (int i = 0; i < 3; i++) {
            boxPass(a, b, w, h, r, true);
            boxPass(b, a, w, h, r, false);
        }
        return a;
    }

    /** A running-sum box blur along each row (horizontal) or column, edge pixels repeated. */
    private static void boxPass(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        int step = horizontal ? 1 : w;
        int lineStep = horizontal ? w : 1;
        int div = 2 * r + 1;
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep;
            int sr = 0;
            int sg = 0;
            int sb = 0;
            for (int i = -r; i <= r; i++) {
                int c = in[base + Math.min(Math.max(i, 0), len - 1) * step];
                sr += (c >> 16) & 0xff;
                sg += (c >> 8) & 0xff;
                sb += c & 0xff;
            }
            for (int i = 0; i < len; i++) {
                out[base + i * step] = 0xff000000 | (sr / div) << 16 | (sg / div) << 8 | (sb / div);
                int add = in[base + Math.min(i + r + 1, len - 1) * step];
                int sub = in[base + Math.max(i - r, 0) * step];
                sr += ((add >> 16) & 0xff) - ((sub >> 16) & 0xff);
                sg += ((add >> 8) & 0xff) - ((sub >> 8) & 0xff);
                sb += (add & 0xff) - (sub & 0xff);
            }
        }
    }

    /**
     * Fills each cell of size c with its average colour. Cells are squares, squares halved along
     * the diagonal (triangle) or the hexagons around a triangular grid of centres; the round-dot
     * kind draws a dot of the average in each square on a darker ground of the same colour.
     */
    private static int[] mosaic(int[] src, int w, int h, int kind, int c) {
        float rowH = c * 0.866f;
        int cols = w / c + 3;
        int rows = (kind == KIND_HEX ? (int) (h / rowH) : h / c) + 3;
        int cells = cols * rows * (kind == KIND_TRIANGLE ? 2 : 1);
        int[] cellOf = new int[w * h];
        long[] sum = new long[cells * 3];
        int[] count = new int[cells];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int cell;
                if (kind == KIND_HEX) {
                    cell = hexCell(x + 0.5f, y + 0.5f, c, rowH, cols);
                } else {
                    cell = (y / c) * cols + x / c;
                    if (kind == KIND_TRIANGLE) {
                        cell = cell * 2 + (x % c > y % c ? 1 : 0);
                    }
                }
                int p = y * w + x;
                int col = src[p];
                cellOf[p] = cell;
                sum[cell * 3] += (col >> 16) & 0xff;
                sum[cell * 3 + 1] += (col >> 8) & 0xff;
                sum[cell * 3 + 2] += col & 0xff;
                count[cell]++;
            }
        }
        int[] out = new int[w * h];
        float radius = c / 2f;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = y * w + x;
                int cell = cellOf[p];
                int n = count[cell];
                int r = (int) (sum[cell * 3] / n);
                int g = (int) (sum[cell * 3 + 1] / n);
                int b = (int) (sum[cell * 3 + 2] / n);
                if (kind == KIND_DOT) {
                    float dx = x % c + 0.5f - radius;
                    float dy = y % c + 0.5f - radius;
                    if (dx * dx + dy * dy > radius * radius) {
                        r = r * 3 / 5;
                        g = g * 3 / 5;
                        b = b * 3 / 5;
                    }
                }
                out[p] = 0xff000000 | r << 16 | g << 8 | b;
            }
        }
        return out;
    }

    /**
     * The hexagon holding (x, y): the nearest centre of a grid whose rows are rowH apart and
     * whose odd rows are shifted by half a cell.
     */
    private static int hexCell(float x, float y, int c, float rowH, int cols) {
        int row0 = (int) (y / rowH);
        int best = 0;
        float bestDist = Float.MAX_VALUE;
        for (int row = row0; row <= row0 + 1; row++) {
            float shift = (row & 1) == 1 ? c / 2f : 0;
            int col = (int) Math.floor((x - shift) / c + 0.5f);
            float dx = x - (col * c + shift);
            float dy = y - row * rowH;
            float dist = dx * dx + dy * dy;
            if (dist < bestDist) {
                bestDist = dist;
                best = row * cols + col + 1;
            }
        }
        return best;
    }
}
