package jp.co.lanrano.android.app.quick;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

/** SKELETON: compile-only, replaced by the real class. */
public class GraffitiView extends View {
    public GraffitiView(AEdit parent, Uri uri) { super(parent); }
    public void setPathSize(int size) { }
    public void setOffset(int offset) { }
    public void setOffsetType(int type) { }
    public void setOffsetMenuTime(boolean b) { }
    public void setFlag_seeOriginal(boolean b) { }
    public void setBrightPaint(int v) { }
    public void setContrast(int v) { }
    public void setSaturation(int v) { }
    public void setWarmth(int v) { }
    public void setHue(int v) { }
    public void setSaveTime(boolean b) { }
    public void setFlagGuide(boolean b) { }
    public boolean needsSaveChoice() { return false; }
    public void applySaveOption() { }
    public Bitmap getSaveImg() { return null; }
    public void clearEffect() { }
    public void applyEffect(int style, int tool) { }
    public void startEffect() { }
    public void cancelEffect() { }
    public void commitEffect(int tool, int style) { }
    public void setTouchMove(boolean b) { }
    public void setPu(boolean eraser, int type) { }
    public void setPointEdtTypeNo(int type) { }
    public void setBlurSize(int size) { }
    public int getbackSize() { return 0; }
    public int getListSize() { return 0; }
    public int undo() { return 0; }
    public int redo() { return 0; }
    public void setFlagStraightLine(boolean b) { }
    public void setAdjustMenu(boolean b) { }
    public void setPickResultImage(Uri uri) { }
    public void resetAll() { }
    public void release() { }
    public float getViewW() { return 0; }
    public float getViewH() { return 0; }
    public void onPercentTool() { }
    public void onProgressBarTool() { }
    public void setMoveZoom(float f) { }
}
