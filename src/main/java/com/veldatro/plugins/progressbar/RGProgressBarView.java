package com.veldatro.plugins.progressbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

/**
 * A spinner drawn over the game's screen. The subclass loads and animates the images; this class
 * scales sizes to the screen and places the spinner's box in its parent.
 */
public abstract class RGProgressBarView extends View {
    /** Width of the screen the spinner art is made for. */
    private static final float REFERENCE_SCREEN_WIDTH = 1920f;

    public volatile boolean isProgressBarRunning;
    public volatile boolean shouldDraw;
    /** The rotation pivot, in the images' own coordinates. */
    protected float progressBarCenterX;
    protected float progressBarCenterY;
    protected int padding;
    /** Top-left corner of the images in the parent. */
    protected float bitmapLeft;
    protected float bitmapTop;
    protected final Paint paintBitmap = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final int screenWidth;

    public RGProgressBarView(Context context, int screenWidth, int screenHeight) {
        super(context);
        this.screenWidth = screenWidth;
    }

    /** A size on the reference screen, scaled to this screen. */
    protected float getScaledWidth(float size) {
        return size * screenWidth / REFERENCE_SCREEN_WIDTH;
    }

    /**
     * Places the box of the given images in the parent by the gravity's name, padding off the
     * edges it is placed against. An unknown name places it at the centre.
     */
    protected void setPosition(Bitmap[] bitmaps, String gravity, int padding, int parentWidth, int parentHeight) {
        this.padding = padding;
        int boxWidth = 0;
        int boxHeight = 0;
        if (bitmaps != null) {
            for (Bitmap bitmap : bitmaps) {
                if (bitmap != null) {
                    boxWidth = Math.max(boxWidth, bitmap.getWidth());
                    boxHeight = Math.max(boxHeight, bitmap.getHeight());
                }
            }
        }
        float left = (parentWidth - boxWidth) / 2f;
        float top = (parentHeight - boxHeight) / 2f;
        float right = parentWidth - boxWidth - padding;
        float bottom = parentHeight - boxHeight - padding;
        switch (gravity == null ? "" : gravity) {
            case "TOP": top = padding; break;
            case "BOTTOM": top = bottom; break;
            case "LEFT": left = padding; break;
            case "RIGHT": left = right; break;
            case "TOP_LEFT": left = padding; top = padding; break;
            case "TOP_RIGHT": left = right; top = padding; break;
            case "BOTTOM_LEFT": left = padding; top = bottom; break;
            case "BOTTOM_RIGHT": left = right; top = bottom; break;
            default: break;
        }
        bitmapLeft = left;
        bitmapTop = top;
    }

    /** Places the spinner in a parent of the given size. */
    public abstract void resetPosition(String gravity, int padding, int parentWidth, int parentHeight);

    /** Layout params that give the view the spinner's bounds in its parent. */
    public abstract ViewGroup.LayoutParams getSpinnerLayoutParams();

    /** Starts the animation. */
    public abstract void drawProgressBar();

    /** Stops the animation. */
    public abstract void stopDrawing();
}
