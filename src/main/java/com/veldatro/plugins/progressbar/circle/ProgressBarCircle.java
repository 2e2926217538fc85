/*
 * Draws a spinner made of asset bitmaps that rotate about a shared pivot, with an optional fixed
 * overlay drawn on top of them. The builder collects asset paths, direction codes and a per-step
 * angle, and the constructor loads and scales each bitmap. resetPosition places the bitmaps and
 * derives the view's own bounds, which getSpinnerLayoutParams turns into a size and margins, so
 * resetPosition has to run before the params are read. drawProgressBar starts a self-reposting
 * tick that advances each angle by elapsed time and invalidates, onDraw applies those angles, and
 * stopDrawing or detaching from the window ends the tick.
 */
package com.veldatro.plugins.progressbar.circle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.veldatro.plugins.progressbar.RGProgressBarView;
import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.RGPluginsLog;
import com.veldatro.plugins.utilities.Util;

public class ProgressBarCircle extends RGProgressBarView implements RGDebugTags {

    /**
     * rotationDegree is the angle per 20 ms of elapsed time, so each tick scales it by deltaMs /
     * 20.
     */
    private static final float LEGACY_STEP_MS = 20.0f;
    /**
     * Caps one tick's elapsed time so a stall causes at most a 100 ms jump, which is 10 degrees at
     * the default of 2.
     */
    private static final long MAX_STEP_MS = 100L;
    /**
     * Delay between reposted ticks, about 30 frames per second.
     */
    private static final long FRAME_INTERVAL_MS = 33L;

    private float rotationDegree;

    private Bitmap bitmapNotRotate;
    /**
     * An entry stays null when its asset failed to load; rotationDirections and rotateDegrees are
     * indexed in parallel and are only filled for loaded entries.
     */
    private Bitmap[] bitmapsToRotate;

    private RotationDirection[] rotationDirections;
    private float[] rotateDegrees;

    private Matrix matrixProgressBar = new Matrix();
    /**
     * Set from each loaded bitmap's original width just before that bitmap is resized; being
     * static, it is shared by every instance.
     */
    private static int baseBitmapRotateWidth;

    private long lastTickMs;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            onTick();
        }
    };
    /**
     * Union of drawn pixels relative to the parent, filled by computeContentBounds and used both
     * as the view's margins and size and as the canvas offset in onDraw.
     */
    private int contentLeft;
    private int contentTop;
    private int contentWidth;
    private int contentHeight;

    private ProgressBarCircle(Builder builder) {
        super(builder.context, builder.screenWidth, builder.screenHeight);
        // A zero or negative builder value falls back to 2 degrees per 20 ms.
        rotationDegree = builder.rotationDegree > 0 ? builder.rotationDegree : 2f;
        if (builder.imagePathsToRotate != null) {
            bitmapsToRotate = new Bitmap[builder.imagePathsToRotate.length];
            rotationDirections = new RotationDirection[builder.imagePathsToRotate.length];
            rotateDegrees = new float[builder.imagePathsToRotate.length];
            for (int i = 0; i < builder.imagePathsToRotate.length; ++i) {
                Bitmap bmTemp = readBitmapFromPath(builder.context, builder.imagePathsToRotate[i]);
                if (bmTemp != null) {
                    if (builder.rotationDirections != null && builder.rotationDirections.length > i) {
                        // Direction code 0 means Forward and any other value means Reverse; a
                        // missing entry defaults to Forward.
                        rotationDirections[i] = builder.rotationDirections[i] == 0 ? RotationDirection.Forward : RotationDirection.Reverse;
                    } else {
                        rotationDirections[i] = RotationDirection.Forward;
                    }
                    bitmapsToRotate[i] = bmTemp;
                    rotateDegrees[i] = 0;
                }
            }
            // The overlay is loaded only when rotating paths were supplied; if it fails to load it
            // stays null and is skipped when drawing.
            bitmapNotRotate = readBitmapFromPath(builder.context, builder.imagePathNotToRotate);
        }
    }

    private Bitmap readBitmapFromPath(Context context, String imagePath) {
        Bitmap returnBitmap = Util.readBitmapFromAssets(context, imagePath);
        if (returnBitmap != null) {
            baseBitmapRotateWidth = returnBitmap.getWidth();
            // The resize produces a square whose side is the scaled original width, so the asset's
            // own height does not affect the result.
            returnBitmap = resizeProgressBarImage(returnBitmap);
            // The pivot is the center of the resized bitmap, so the last successful load sets it
            // for every bitmap.
            progressBarCenterX = returnBitmap.getWidth() / 2.0f;
            progressBarCenterY = returnBitmap.getHeight() / 2.0f;
            padding = (int) getScaledWidth(padding);
        } else {
            RGPluginsLog.d("RGProgressbar.ProgressBarCircle()->>Unable to read image from StreamingAssets folder: " + imagePath);
        }
        return returnBitmap;
    }

    @Override
    public void resetPosition(String gravity, int padding, int parentWidth, int parentHeight) {
        setPosition(bitmapsToRotate, gravity, padding, parentWidth, parentHeight);
        // The bounds are built from the bitmapLeft and bitmapTop that setPosition produces, so
        // they must be recomputed after it.
        computeContentBounds();
    }

    /** Union bounds of every bitmap - rotating ones at their max
     *  corner radius around the pivot so a full rotation can't clip. */
    private void computeContentBounds() {
        float cx = bitmapLeft + progressBarCenterX;
        float cy = bitmapTop + progressBarCenterY;
        float minLeft = Float.MAX_VALUE, minTop = Float.MAX_VALUE;
        float maxRight = -Float.MAX_VALUE, maxBottom = -Float.MAX_VALUE;
        if (bitmapsToRotate != null) {
            for (Bitmap bitmap : bitmapsToRotate) {
                if (bitmap == null) continue;
                // Bounding around the pivot: a bitmap rotated about (cx, cy) stays
                // within max corner distance; use the corner farthest from the pivot.
                float corner1 = bitmap.getWidth();
                float corner2 = bitmap.getHeight();
                float maxRadius = 0f;
                // For a 100 by 100 bitmap pivoting at its center, every corner is hypot(50, 50) ≈
                // 70.7 away; with bitmapLeft 10 the pivot is at 60, and the bounds of 60 ± 70.7
                // are floored and ceiled below to -11 and 131, a width of 142.
                for (float[] c : new float[][]{{bitmapLeft, bitmapTop}, {bitmapLeft + corner1, bitmapTop},
                        {bitmapLeft, bitmapTop + corner2}, {bitmapLeft + corner1, bitmapTop + corner2}}) {
                    float r = (float) Math.hypot(c[0] - cx, c[1] - cy);
                    if (r > maxRadius) maxRadius = r;
                }
                minLeft = Math.min(minLeft, cx - maxRadius);
                minTop = Math.min(minTop, cy - maxRadius);
                maxRight = Math.max(maxRight, cx + maxRadius);
                maxBottom = Math.max(maxBottom, cy + maxRadius);
            }
        }
        if (bitmapNotRotate != null) {
            minLeft = Math.min(minLeft, bitmapLeft);
            minTop = Math.min(minTop, bitmapTop);
            maxRight = Math.max(maxRight, bitmapLeft + bitmapNotRotate.getWidth());
            maxBottom = Math.max(maxBottom, bitmapTop + bitmapNotRotate.getHeight());
        }
        // When nothing was loaded, the min and max values are still at their sentinels, so a 1 by
        // 1 view at the origin is used instead of a negative size.
        if (minLeft > maxRight || minTop > maxBottom) {
            contentLeft = 0;
            contentTop = 0;
            contentWidth = 1;
            contentHeight = 1;
        } else {
            contentLeft = (int) Math.floor(minLeft);
            contentTop = (int) Math.floor(minTop);
            contentWidth = Math.max(1, (int) Math.ceil(maxRight) - contentLeft);
            contentHeight = Math.max(1, (int) Math.ceil(maxBottom) - contentTop);
        }
    }

    @Override
    public ViewGroup.LayoutParams getSpinnerLayoutParams() {
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(contentWidth, contentHeight, Gravity.TOP | Gravity.LEFT);
        layoutParams.leftMargin = contentLeft;
        layoutParams.topMargin = contentTop;
        return layoutParams;
    }

    @Override
    public void drawProgressBar() {
        // start/restart the self-rescheduling animation tick.
        shouldDraw = true;
        // Removing the pending tick first keeps a single tick chain when this is called
        // repeatedly, and resetting lastTickMs stops the first delta from counting idle time.
        removeCallbacks(tick);
        lastTickMs = SystemClock.uptimeMillis();
        postOnAnimation(tick);
    }

    @Override
    public void stopDrawing() {
        // stop the animation tick.
        shouldDraw = false;
        removeCallbacks(tick);
    }


    private void onTick() {
        // Self-rescheduling tick callback. Updates rotation by elapsed time then
        // posts the next frame; stops once shouldDraw is cleared.
        if (!shouldDraw) return;
        long now = SystemClock.uptimeMillis();
        long deltaMs = now - lastTickMs;
        lastTickMs = now;
        // Clamping keeps a single delta within 0 to 100 ms, so the angle never steps backwards and
        // never jumps far.
        if (deltaMs < 0) deltaMs = 0;
        if (deltaMs > MAX_STEP_MS) deltaMs = MAX_STEP_MS;
        if (bitmapsToRotate != null) {
            // With the default of 2 degrees and a 33 ms frame, stepDeg is 2 * 33 / 20 = 3.3
            // degrees.
            float stepDeg = rotationDegree * (deltaMs / LEGACY_STEP_MS);
            for (int i = 0; i < bitmapsToRotate.length; ++i) {
                if (bitmapsToRotate[i] != null) {
                    float signed = (rotationDirections[i] == RotationDirection.Forward)
                            ? stepDeg : -stepDeg;
                    // Java's % keeps the sign of its left operand, so Forward angles stay in [0,
                    // 360) and Reverse angles stay in (-360, 0].
                    rotateDegrees[i] = (rotateDegrees[i] + signed) % 360f;
                }
            }
        }
        invalidate();
        // The chain ends at the next call once shouldDraw is false, or at once when the callback
        // is removed.
        postOnAnimationDelayed(tick, FRAME_INTERVAL_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        // This keeps a pending tick from invalidating a view that is no longer attached.
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        try {
            if (!shouldDraw) return;
            if (bitmapsToRotate == null) return;

            // The view is sized to the content bounds; translate the canvas so
            // the bitmaps still draw at their positions relative to the parent.
            canvas.save();
            canvas.translate(-contentLeft, -contentTop);
            boolean drewRotating = false;
            for (int i = 0; i < bitmapsToRotate.length; ++i) {
                if (bitmapsToRotate[i] != null) {
                    matrixProgressBar.reset();
                    // Rotation about the pivot is done in bitmap coordinates first, then the
                    // result is shifted to the bitmap's position; in the other order it would turn
                    // about the wrong point.
                    matrixProgressBar.postRotate(rotateDegrees[i], progressBarCenterX, progressBarCenterY);
                    matrixProgressBar.postTranslate(bitmapLeft, bitmapTop);
                    canvas.drawBitmap(bitmapsToRotate[i], matrixProgressBar, paintBitmap);
                    drewRotating = true;
                }
            }
            // The overlay is drawn last so it sits above the rotating layers, and only when at
            // least one of them was drawn.
            if (drewRotating && bitmapNotRotate != null) {
                canvas.drawBitmap(bitmapNotRotate, bitmapLeft, bitmapTop, paintBitmap);
            }
            canvas.restore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Bitmap resizeProgressBarImage(Bitmap bm) {
        return Bitmap.createScaledBitmap(bm, (int) getScaledWidth(baseBitmapRotateWidth), (int) getScaledWidth(baseBitmapRotateWidth), true);
    }

    public enum RotationDirection {
        Forward,
        Reverse
    }

    /**
     * Unset fields keep Java defaults, so a zero rotationDegree reaches the constructor and
     * becomes 2.
     */
    static class Builder {
        private Context context;
        private String[] imagePathsToRotate;
        private String imagePathNotToRotate;
        private int screenWidth;
        private int screenHeight;
        private int[] rotationDirections;
        private int rotationDegree;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setImagePathsToRotate(String[] imagePathsToRotate) {
            this.imagePathsToRotate = imagePathsToRotate;
            return this;
        }

        public Builder setImagePathNotToRotate(String imagePathNotToRotate) {
            this.imagePathNotToRotate = imagePathNotToRotate;
            return this;
        }

        public Builder setScreenWidth(int screenWidth) {
            this.screenWidth = screenWidth;
            return this;
        }

        public Builder setScreenHeight(int screenHeight) {
            this.screenHeight = screenHeight;
            return this;
        }

        public Builder setRotationDirection(int[] rotationDirections) {
            this.rotationDirections = rotationDirections;
            return this;
        }

        public Builder setRotationDegree(int rotationDegree) {
            this.rotationDegree = rotationDegree;
            return this;
        }

        public ProgressBarCircle build() {
            return new ProgressBarCircle(this);
        }
    }
}
