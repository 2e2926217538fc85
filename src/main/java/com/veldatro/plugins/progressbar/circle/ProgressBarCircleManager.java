/*
 * Keeps one shared spinner view and shows or hides it over an Activity's content view.
 * setImagesAndLayout has to run first to build the view, and later calls leave the view unchanged.
 * showProgressBar and hideProgressBar flip the running flag at once on the calling thread, then do
 * the view work on the UI thread. Each queued task re-checks the flag, so a hide issued before a
 * pending show runs cancels that show, and the reverse also holds. The Context passed in must be
 * an Activity, because it is cast to one for runOnUiThread and the window.
 */
package com.veldatro.plugins.progressbar.circle;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.veldatro.plugins.progressbar.RGProgressBarView;
import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.RGPluginsLog;
import com.veldatro.plugins.utilities.Util;

/**
 * Public static API for the circular spinner variant.
 */
public class ProgressBarCircleManager implements RGDebugTags {


    /**
     * Built once and never cleared; hiding only detaches the view, so every later show reuses the
     * same view and its loaded bitmaps.
     */
    private static RGProgressBarView progressBarView;

    public static void printLog(String message) {
        RGPluginsLog.d("RG_Utils->", message);
    }

    public static void setImagesAndLayout(Context context, String[] rotatingImages, String framesImage, int[] directions, int rotatingDegree) {
        // Images, directions and angle passed in later calls are ignored once the view exists.
        if (progressBarView == null) {
            RGPluginsLog.importantLog("RGProgressBar->Initializing ProgressBar View Start");
            progressBarView = new ProgressBarCircle.Builder()
                    .setContext(context)
                    .setImagePathNotToRotate(framesImage)
                    .setImagePathsToRotate(rotatingImages)
                    .setRotationDirection(directions)
                    .setScreenHeight(Util.getScreenHeight(context))
                    .setScreenWidth(Util.getScreenWidth(context))
                    .setRotationDegree(rotatingDegree)
                    .build();
        }
    }

    public static boolean isImagesAlreadyInitialized() {
        // True as soon as the view has been built, even if none of its assets loaded.
        if (progressBarView != null)
            return true;
        return false;
    }

    public static void showProgressBar(final Context context, final String gravity, final int padding) {
        if (progressBarView == null) {
            RGPluginsLog.importantLog("RGProgressBar->Please set images first, progress bar view is null");
            return;
        }
        // The flag set below blocks a second show until hideProgressBar clears it.
        if (progressBarView.isProgressBarRunning) {
            RGPluginsLog.importantLog("RGProgressBar->Progress Bar is already running");
            return;
        }
        RGPluginsLog.importantLog("RGProgressBar->Start Showing Progress bar");
        progressBarView.isProgressBarRunning = true;
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A hide issued after this task was queued has cleared the flag, so the show
                    // is skipped.
                    if (progressBarView.isProgressBarRunning == true) {
                        Activity activity = (Activity) context;
                        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
                        ViewGroup root = decorView.findViewById(android.R.id.content);

                        // Sync position to the current content view dimensions.
                        progressBarView.resetPosition(gravity, padding, root.getWidth(), root.getHeight());

                        // The params come from bounds that resetPosition just computed, so this
                        // read has to follow that call.
                        ViewGroup.LayoutParams params = progressBarView.getSpinnerLayoutParams();
                        // A view still attached from an earlier show only gets new params, because
                        // adding a view that already has a parent throws.
                        if (root.indexOfChild(progressBarView) < 0) {
                            if (params != null) root.addView(progressBarView, params);
                            else root.addView(progressBarView);
                        } else if (params != null) {
                            progressBarView.setLayoutParams(params);
                        }
                        progressBarView.drawProgressBar();
                    }
                } catch (Exception e) {
                    // Clearing the flag lets a later call try again after a failure.
                    progressBarView.isProgressBarRunning = false;
                    e.printStackTrace();
                }
            }
        });
    }

    public static void hideProgressBar(final Context context) {
        try {
            if (progressBarView != null) {
                // Both flags are cleared at once, so a show still queued on the UI thread does
                // nothing and the tick stops at its next run.
                progressBarView.isProgressBarRunning = false;
                progressBarView.shouldDraw = false;
                final Activity activity = (Activity) context;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // If a new show ran in between, the flag is true again and the view is
                            // left in place.
                            if (progressBarView != null && progressBarView.isProgressBarRunning == false) {
                                progressBarView.stopDrawing();
                                ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
                                ViewGroup rootView = decorView.findViewById(android.R.id.content);
                                if (rootView != null) rootView.removeView(progressBarView);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isProgressBarRunning() {
        if (progressBarView != null) {
            return progressBarView.isProgressBarRunning;
        }
        return false;
    }
}
