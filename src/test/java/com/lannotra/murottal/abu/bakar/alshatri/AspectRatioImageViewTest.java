/*
 * Robolectric tests that measure AspectRatioImageView with a 200x100 (2:1) drawable, under AT_MOST
 * limits of 300 wide and 200 high. They check which side follows the other for each fitMode value,
 * the zero size without a drawable, and the cap set by the parentId and widthRatio attributes. The
 * attribute sets are built in code, so each test chooses its own fit without a layout file.
 */
package com.lannotra.murottal.abu.bakar.alshatri;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The view keeps its drawable's ratio along the axes its attributes name. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/** A view with the fit attribute, a 200x100 drawable (or none), measured in 300x200 at most */
	private static AspectRatioImageView measure(String fit, boolean drawable) {
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
			Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, fit).build());
		if (drawable) {
			ShapeDrawable shape = new ShapeDrawable();
			shape.setIntrinsicWidth(200);
			shape.setIntrinsicHeight(100);
			view.setImageDrawable(shape);
		}
		// AT_MOST lets the view pick any size up to 300x200.
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
			MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST));
		return view;
	}

	@Test
	public void keepsTheRatioAlongTheNamedAxes() {
		AspectRatioImageView byWidth = measure("width", true);
		// Fitting by width keeps the width of 300 and derives the height from it: 300 / 2 = 150.
		assertEquals(150, byWidth.getMeasuredHeight());

		AspectRatioImageView byHeight = measure("height", true);
		// Fitting by height keeps 200 and derives 200 * 2 = 400, which is past the 300 limit. The
		// assertion shows the derived side is not cut back.
		assertEquals(400, byHeight.getMeasuredWidth());

		AspectRatioImageView byBoth = measure("width|height", true);
		// Fitting both ways gives 300x150, which lies inside 300x200, where 400x200 would not.
		assertEquals(300, byBoth.getMeasuredWidth());
		assertEquals(150, byBoth.getMeasuredHeight());
	}

	@Test
	public void fallsBackToTheDefaultWithoutADrawable() {
		AspectRatioImageView view = measure("width|height", false);
		// With no drawable there is no ratio, and the view measures 0x0.
		assertEquals(0, view.getMeasuredWidth());
		assertEquals(0, view.getMeasuredHeight());
	}

	/** A view held to half the width of the music controls, with a 200x100 drawable, in a parent */
	private static AspectRatioImageView halfOfTheControls(FrameLayout parent) {
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
			Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, "width|height")
				.addAttribute(R.attr.parentId, "@id/music_controls").addAttribute(R.attr.widthRatio, "0.5").build());
		ShapeDrawable shape = new ShapeDrawable();
		shape.setIntrinsicWidth(200);
		shape.setIntrinsicHeight(100);
		view.setImageDrawable(shape);
		parent.addView(view);
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
			MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST));
		return view;
	}

	@Test
	public void shrinksToAShareOfTheNamedAncestor() {
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		parent.setId(R.id.music_controls);
		parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		AspectRatioImageView view = halfOfTheControls(parent);
		// The ancestor's layout width of 400 times 0.5 gives 200, which is below the 300 limit,
		// and the 2:1 ratio then gives a height of 100.
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}

	@Test
	public void inAWindowWithoutTheNamedAncestorTheSpaceStaysAsItIs() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout parent = new FrameLayout(activity);
		activity.setContentView(parent);
		AspectRatioImageView view = halfOfTheControls(parent);
		// No ancestor has the music_controls id, so the result matches the plain width|height
		// case: 300x150.
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}
}
