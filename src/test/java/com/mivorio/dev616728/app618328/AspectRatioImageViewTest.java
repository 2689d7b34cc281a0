/*
 * Measures AspectRatioImageView under Robolectric with a 600x400 bitmap. One test uses a width
 * mode with an exact width. The other uses a second mode whose size is bounded by an ancestor that
 * carries the target id. The view helper builds each view from an attribute set with aspectMode
 * and widthRatio, plus targetViewId set to android's content id when a target is wanted.
 */
package com.mivorio.dev616728.app618328;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * Built but not created; it only supplies a context and resources.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    private AspectRatioImageView view(String mode, String widthRatio, boolean target) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, mode)
                .addAttribute(R.attr.widthRatio, widthRatio);

        if (target) {
            // The target id is android.R.id.content, the id the test gives to the ancestor the
            // view should size against.
            attrs.addAttribute(R.attr.targetViewId, "@android:id/content");
        }

        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        Bitmap image = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        // Giving the bitmap the display's density keeps the drawable's intrinsic size at 600x400
        // pixels.
        image.setDensity(activity.getResources().getDisplayMetrics().densityDpi);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), image));
        return view;
    }

    @Test
    public void widthModeTakesTheHeightFromTheImageRatio() {
        AspectRatioImageView view = view("1", "1.0", false);
        // Width is fixed at 300 while the height may go up to 1000.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));

        assertEquals(300, view.getMeasuredWidth());
        // 300 * 400 / 600 = 200.
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void bothModesFitTheImageInsideTheTargetAncestorsShare() {
        FrameLayout target = new FrameLayout(activity);
        target.setId(android.R.id.content);
        // The target gets its 400 width only through its layout params; it is never measured.
        target.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
        FrameLayout inner = new FrameLayout(activity);
        target.addView(inner);
        AspectRatioImageView view = view("3", "0.5", true);
        inner.addView(view);
        // The spec allows 1000 each way, so the size must come from the target's share, not from
        // the spec.
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));

        // Half of the target's 400 wide leaves 200: the 600x400 image scales to 200x133.
        assertEquals(200, view.getMeasuredWidth());
        // 200 * 400 / 600 = 133.3, truncated to 133.
        assertEquals(133, view.getMeasuredHeight());

        // In a window with no such ancestor, the walk ends at the window's root.
        AspectRatioImageView alone = view("3", "0.5", true);
        // Added straight to a window, so no ancestor carries the content id.
        Robolectric.buildActivity(Activity.class).setup().get().getWindowManager().addView(alone, new WindowManager.LayoutParams());
        alone.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // 200 is the height a 300 wide image gets at the 600x400 ratio.
        assertEquals(200, alone.getMeasuredHeight());
    }
}
