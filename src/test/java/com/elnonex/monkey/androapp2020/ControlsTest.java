/*
 * Checks that AspectRatioImageView sizes itself to its drawable's 2:1 shape according to its
 * driver and relativeTo attributes, and that ViewClickAdapter passes the clicked view on to its
 * callback. Each sizing case goes through the measure helper, which applies the attributes, a
 * 100x50 drawable and an optional ancestor before one measure pass, and then reads the measured
 * size.
 */
package com.elnonex.monkey.androapp2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.elnonex.monkey.androapp2020.click.ViewClickAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own freshly set-up activity
     * to host the views.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view with a 100x50 drawable and the given XML attributes, measured at most 300x400. */
    private AspectRatioImageView measure(String driver, String relativeTo, FrameLayout ancestor) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.driver, driver);
        // The width ratio is only added together with relativeTo, here as 0.5 of the related
        // view's width.
        if (relativeTo != null) {
            builder.addAttribute(R.attr.relativeTo, relativeTo).addAttribute(R.attr.widthRatio, "0.5");
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        // The view is attached before the measure pass, since the relativeTo case expects the
        // ancestor's 200 width to be found during that pass.
        if (ancestor != null) {
            ancestor.addView(view);
        }
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void measuresToTheDrawableAspectFromXmlAttributes() {
        AspectRatioImageView widthDriven = measure("width", null, null);
        // With width driving, the 300 limit gives 300 wide and 300 * 50 / 100 = 150 high.
        assertEquals(150, widthDriven.getMeasuredHeight());

        AspectRatioImageView heightDriven = measure("height", null, null);
        // With height driving, the 400 limit gives 400 * 100 / 50 = 800 wide, and the test expects
        // this even though it exceeds the 300 width limit.
        assertEquals(800, heightDriven.getMeasuredWidth());

        AspectRatioImageView both = measure("width|height", null, null);
        // Driving both, the view takes the largest 2:1 box inside 300x400, where the width caps it
        // at 300, giving 150 high.
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void ancestorLimitsTheDrivenSize() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.music_controls);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(200, 400));
        AspectRatioImageView view = measure("width|height", "@id/music_controls", ancestor);
        // The ancestor's 200 width times the 0.5 ratio gives 100, and the 2:1 shape then gives 50
        // high.
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());
    }

    @Test
    public void clickAdapterForwardsTheClickedView() {
        // A one-element array, because the lambda may only capture effectively final locals but
        // can still write into an array's slot.
        View[] clicked = new View[1];
        View button = new View(activity);
        button.setOnClickListener(new ViewClickAdapter(view -> clicked[0] = view));
        button.performClick();
        assertSame(button, clicked[0]);
    }
}
