/*
 * Measures an AspectRatioImageView that holds a 200x100 drawable under exact 400x300 measure
 * specs, and checks which side each aspectAdjust value derives from the image's 2:1 ratio. A
 * second test adds a parent with the id that aspectParentId names, so that aspectWidthRatio caps
 * the width used. Each call builds a fresh view from an attribute set, so the cases do not share
 * state.
 */
package com.briritia.lagunissasabyanoffline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppAspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view with a 200x100 image measured in a 400x300 box; returns "w x h". */
    private String measure(String adjust, String widthRatio, FrameLayout parent) {
        // Only the attributes passed in are set, so a null argument leaves that attribute at the
        // view's default.
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (adjust != null) {
            attrs.addAttribute(R.attr.aspectAdjust, adjust);
        }
        if (widthRatio != null) {
            // The parent id is added only together with a width ratio, and the ratio applies to
            // the parent found by that id.
            attrs.addAttribute(R.attr.aspectParentId, "@id/list");
            attrs.addAttribute(R.attr.aspectWidthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        if (parent != null) {
            parent.addView(view);
        }
        // Both specs are EXACTLY, so any result other than 400x300 shows the view setting its own
        // measured size instead of taking the specs.
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void flagsChooseWhichSideFollowsTheImageRatio() {
        // Scales are 400/200 = 2 for width and 300/100 = 3 for height; 2 gives 400x200, while
        // following the height alone uses 3 and gives 600x300, wider than the box.
        assertEquals("400x200", measure("width|height", null, null)); // the smaller scale fits both
        assertEquals("400x200", measure("width", null, null));        // height follows width
        assertEquals("600x300", measure("height", null, null));       // width follows height
        assertEquals("400x300", measure(null, null, null));           // the box, as a plain ImageView
    }

    @Test
    public void parentWithTheGivenIdCapsTheAvailableSize() {
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(R.id.list);
        // The parent gets its size only from these layout params and is never measured itself, and
        // the expected 400x100 is worked out from these 800 pixels.
        parent.setLayoutParams(new ViewGroup.LayoutParams(800, 600));
        // 0.25 x 800 = 200 wide at most, so the height following the width is 100
        assertEquals("400x100", measure("width", "0.25", parent));
    }
}
