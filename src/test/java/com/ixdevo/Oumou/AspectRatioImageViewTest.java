/*
 * Checks how AspectRatioImageView sizes itself from its drawable's ratio, its adjust attribute and
 * a cap taken from a named ancestor's size. measure builds every case the same way: a 400x400
 * FrameLayout ancestor holding the view with a 600x400 drawable, so the drawable ratio is 3:2
 * throughout. Each test varies only adjust, the ratio, the padding and the exact specs, and reads
 * back the measured size.
 */
package com.ixdevo.Oumou;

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

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/** Measures a view for a 600x400 drawable inside a 400x400 parent with the id it names. */
	private static AspectRatioImageView measure(String adjust, String ratio, int padding,
			int specWidth, int specHeight) {
		// Both ratios get the same value, so the cap is the same fraction of the ancestor's width
		// and height.
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet()
						.addAttribute(R.attr.adjust, adjust)
						.addAttribute(R.attr.heightRatio, ratio)
						.addAttribute(R.attr.parentId, "@android:id/content")
						.addAttribute(R.attr.widthRatio, ratio)
						.build());
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		// This id matches the parentId attribute, which makes this frame the ancestor the view
		// measures against.
		parent.setId(android.R.id.content);
		parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		parent.addView(view);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(600);
		drawable.setIntrinsicHeight(400);
		view.setImageDrawable(drawable);
		view.setPadding(padding, padding, padding, padding);
		// Both specs are EXACTLY, so any measured size that differs from a spec comes from the
		// view's own adjustment.
		view.measure(MeasureSpec.makeMeasureSpec(specWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(specHeight, MeasureSpec.EXACTLY));
		return view;
	}

	@Test
	public void bothSidesKeepTheDrawableRatioWithinTheAncestorLimit() {
		// Adjust 3 with ratio 1.0: the 400 cap doesn't bind, so the drawable fits 300x300 at scale
		// min(300/600, 300/400) = 0.5, giving 300x200.
		AspectRatioImageView free = measure("3", "1.0", 0, 300, 300);
		assertEquals(300, free.getMeasuredWidth());
		assertEquals(200, free.getMeasuredHeight());

		// 400 * 0.5 - 20 = 180 on each side; scale min(180/600, 180/400) = 0.3.
		AspectRatioImageView limited = measure("3", "0.5", 10, 1000, 1000);
		// Padding is added back after scaling: 600 * 0.3 = 180 and 400 * 0.3 = 120, each plus 10
		// on both sides.
		assertEquals(180 + 20, limited.getMeasuredWidth());
		assertEquals(120 + 20, limited.getMeasuredHeight());
	}

	@Test
	public void oneSideFollowsTheOtherSpec() {
		// Adjust 1 keeps the 300 width spec and derives height 300 * 400 / 600 = 200, ignoring the
		// 999 height spec.
		AspectRatioImageView width = measure("1", "1.0", 0, 300, 999);
		assertEquals(300, width.getMeasuredWidth());
		assertEquals(200, width.getMeasuredHeight());

		// Adjust 2 keeps the 300 height spec and derives width 300 * 600 / 400 = 450; the test
		// expects no cap from the 400-wide ancestor here.
		AspectRatioImageView height = measure("2", "1.0", 0, 999, 300);
		assertEquals(450, height.getMeasuredWidth());
		assertEquals(300, height.getMeasuredHeight());
	}

	@Test
	public void unspecifiedHeightFollowsTheWidth() {
		AspectRatioImageView scrolled = measure("3", "1.0", 0, 300, 300);
		// Remeasuring with an UNSPECIFIED height, as inside a scrolling parent, still derives 200
		// from the exact 300 width.
		scrolled.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(300, scrolled.getMeasuredWidth());
		assertEquals(200, scrolled.getMeasuredHeight());
	}

	@Test
	public void missingAncestorKeepsTheSpecSize() {
		// No ancestor up to the window's root carries the id.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// With no ancestor carrying the id, the width ratio has nothing to scale, so the exact 300
		// spec stands.
		AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.parentId, "@android:id/list")
				.addAttribute(R.attr.widthRatio, "0.5").build());
		activity.setContentView(view);
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
		assertEquals(300, view.getMeasuredWidth());
	}
}
