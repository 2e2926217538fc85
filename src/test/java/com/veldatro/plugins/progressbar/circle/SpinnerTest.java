/*
 * Tests the circle spinner on a 1920 dp wide mdpi screen. That width is the one the art is made
 * for, so scaling leaves sizes unchanged and a 128 px image stays 128 px. Before each test the
 * manager's static view is cleared by reflection and a new activity is opened. show() then
 * configures and shows a spinner and returns the last child added to the content view. Positions
 * are read from its FrameLayout margins, and drawing is checked by rendering the view into a real
 * bitmap and reading pixel alpha.
 */
package com.veldatro.plugins.progressbar.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.veldatro.plugins.utilities.RGDebugTags;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * On a screen as wide as the one the art is made for, so the 128 px images keep their size; real
 * graphics, so that drawn pixels can be read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class SpinnerTest {
    /**
     * Side of the square ring and frame images, in pixels.
     */
    private static final int SIZE = 128;
    private static final String RING = "spinner_ring.png";
    private static final String FRAME = "spinner_frame.png";
    private Activity activity;
    private ViewGroup content;

    @Before
    public void openGameWithoutSpinner() throws Exception {
        Field view = ProgressBarCircleManager.class.getDeclaredField("progressBarView");
        view.setAccessible(true);
        // Clears the spinner left by an earlier test, since the manager keeps it in a static
        // field.
        view.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
    }

    private View show(String[] rotating, String gravity, int padding) {
        // The same frame, index array and count are used in every test, so only the rotating
        // images, gravity and padding vary.
        ProgressBarCircleManager.setImagesAndLayout(activity, rotating, FRAME, new int[]{0, 1}, 2);
        ProgressBarCircleManager.showProgressBar(activity, gravity, padding);
        shadowOf(Looper.getMainLooper()).idle();
        // The spinner is the last child added to the content view.
        return content.getChildAt(content.getChildCount() - 1);
    }

    private static int centreX(View spinner) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) spinner.getLayoutParams();
        // The centre is the left margin plus half the width; the top margin and height give the
        // vertical centre the same way.
        return params.leftMargin + params.width / 2;
    }

    private static int centreY(View spinner) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) spinner.getLayoutParams();
        return params.topMargin + params.height / 2;
    }

    /** Whether the ring is drawn at the given angle (clockwise from 3 o'clock), 45 px out. */
    private static boolean ringAt(View spinner, double degrees) {
        // Renders the view's current frame into a new bitmap the size of the view.
        Bitmap bitmap = Bitmap.createBitmap(spinner.getWidth(), spinner.getHeight(), Bitmap.Config.ARGB_8888);
        spinner.draw(new Canvas(bitmap));
        double radians = Math.toRadians(degrees);
        // Screen y grows downward, so at 90° cos is 0 and sin is 1, and the point read is 45 px
        // straight below the centre.
        int x = (int) Math.round(spinner.getWidth() / 2.0 + 45 * Math.cos(radians));
        int y = (int) Math.round(spinner.getHeight() / 2.0 + 45 * Math.sin(radians));
        // Any pixel that is not fully transparent counts as drawn.
        return Color.alpha(bitmap.getPixel(x, y)) > 0;
    }

    @Test
    public void showsTurnsAndHidesTheSpinnerOverTheGame() {
        View spinner = show(new String[]{RING, RING}, "CENTER", 0);

        assertTrue(spinner instanceof ProgressBarCircle);
        assertTrue(ProgressBarCircleManager.isProgressBarRunning());
        // A tolerance of 1 px allows for halving odd sizes.
        assertEquals(content.getWidth() / 2, centreX(spinner), 1);
        assertEquals(content.getHeight() / 2, centreY(spinner), 1);
        // Sized to the circle the square images sweep as they turn.
        assertEquals(SIZE * Math.sqrt(2), spinner.getLayoutParams().width, 2);
        // The ring's gap runs from 270 to 360 degrees; one layer turns each way into it.
        assertTrue(ringAt(spinner, 90) && !ringAt(spinner, 275) && !ringAt(spinner, 355));
        // Moves the animation 300 ms on, after which both layers have turned into the gap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(ringAt(spinner, 275) && ringAt(spinner, 355));

        ProgressBarCircleManager.hideProgressBar(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ProgressBarCircleManager.isProgressBarRunning());
        // An index of -1 means the spinner was removed from the content view.
        assertEquals(-1, content.indexOfChild(spinner));
    }

    @Test
    public void gravityAndPaddingPlaceTheSpinner() {
        View spinner = show(new String[]{RING}, "TOP_LEFT", 30);

        // With TOP_LEFT and padding 30, the image box starts at 30, so its centre is 30 + 64 = 94
        // on both axes.
        assertEquals(30 + SIZE / 2, centreX(spinner), 1);
        assertEquals(30 + SIZE / 2, centreY(spinner), 1);
    }

    @Test
    public void unreadableImageIsSkipped() {
        // The unreadable image is left out, so only the ring sets the box size.
        View spinner = show(new String[]{"missing.png", RING}, "BOTTOM_RIGHT", 10);

        assertTrue(spinner instanceof ProgressBarCircle);
        // With BOTTOM_RIGHT and padding 10, the box's left edge is width − 128 − 10, so its centre
        // is width − 10 − 64.
        assertEquals(content.getWidth() - 10 - SIZE / 2, centreX(spinner), 1);
        assertEquals(content.getHeight() - 10 - SIZE / 2, centreY(spinner), 1);
        // The skipped image is logged under the shared RGPlugins tag, with its path in the
        // message.
        assertTrue(ShadowLog.getLogsForTag(RGDebugTags.TAG).stream()
                .anyMatch(item -> item.msg.contains("Unable to read image") && item.msg.contains("missing.png")));
    }

    @Test
    public void showBeforeImagesDoesNothing() {
        // Images were never set in this test, because @Before cleared the spinner, so showing must
        // add no child.
        int children = content.getChildCount();
        ProgressBarCircleManager.showProgressBar(activity, "CENTER", 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(ProgressBarCircleManager.isProgressBarRunning());
        assertEquals(children, content.getChildCount());
    }
}
