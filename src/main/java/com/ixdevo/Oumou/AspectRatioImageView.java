/*
 * Measures an ImageView so that its content keeps the drawable's aspect ratio. The XML attributes
 * say which sides may be adjusted, and can name an optional ancestor id with width and height
 * fractions. onMeasure first takes the available size from the specs minus padding. It may then
 * cap that size to a fraction of the nearest ancestor with that id. Finally it derives exact sizes
 * from the drawable's intrinsic dimensions and passes them to ImageView's own measurement.
 */
package com.ixdevo.Oumou;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that considers aspect ratio when measuring the view size. 
 */
public class AspectRatioImageView extends ImageView {
	
	/**
	 * Taken from bit 0x01 of the adjust attribute, while adjustHeight comes from bit 0x02. For
	 * example, adjust = 3 sets both flags, and the default 0 leaves measuring entirely to
	 * ImageView.
	 */
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * Holds View.NO_ID when the attribute is absent, which turns the ancestor cap off.
	 */
	private final int parentId;
	/**
	 * Both fractions of the ancestor's size default to 1.0, and the cap is applied only when at
	 * least one of them differs from 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		int adjust = a.getInt(R.styleable.AspectRatioImageView_adjust, 0);
		adjustWidth = (adjust & 0x01) == 0x01;
		adjustHeight = (adjust & 0x02) == 0x02;
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId,
                                   View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();
		
		// The content area available from the spec, which can be negative when the padding is
		// larger than the spec size.
		double width = 
			MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double height = 
			MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		
		// Limit the available size to a fraction of the referenced ancestor view.
		if (parentId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0 )) {
			View parent = (View)getParent();
			// Stops at the nearest ancestor with a matching id. If none matches up to the window's
			// root, the spec size is kept.
			while (parent != null) {
				if (parent.getId() == parentId) {
					ViewGroup.LayoutParams parentLayoutParams = parent
							.getLayoutParams();
					if (parentLayoutParams != null) {
						double w, h;
						// A positive layout width is a fixed pixel size. MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's last measured width is used
						// for them instead. For example, a width of 600 px with widthRatio 0.5 and
						// padding 20 gives w = 280, which caps a spec width of 500 down to 280.
						if (parentLayoutParams.width > 0) {
							w = parentLayoutParams.width
									* this.widthRatio - paddingWidth;
						} else {
							w = parent.getMeasuredWidth()
									* this.widthRatio - paddingWidth;
						}
						if (parentLayoutParams.height > 0) {
							h = parentLayoutParams.height
									* this.heightRatio - paddingHeight;
						} else {
							h = parent
									.getMeasuredHeight()
									* this.heightRatio - paddingHeight;
						}
						// A result that is not positive, as from an ancestor that has not been
						// measured yet, sets no limit. The cap can only shrink the available size
						// and never enlarges it.
						if (w > 0 && width > w) {
							width = w;
						}
						if (h > 0 && height > h) {
							height = h;
						}
					}
					break;
				} else {
					// The walk ends at a parent that is not a View, such as the window root, which
					// leaves parent null and stops the loop.
					parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
				}
			}
		}

		Drawable d = getDrawable();
		if (d != null) {
			if (this.adjustWidth && this.adjustHeight) {
				double iw = d.getIntrinsicWidth();
				double ih = d.getIntrinsicHeight();
				// Drawables without an intrinsic size (reported as -1), and specs with neither side
				// bounded, keep the default measurement.
				if (iw > 0 && ih > 0 &&
					(widthMode != MeasureSpec.UNSPECIFIED || heightMode != MeasureSpec.UNSPECIFIED)) {
					// An unspecified side, as in a scrolling parent, sets no bound.
					double scaleWidth = widthMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(width/iw);
					double scaleHeight = heightMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(height/ih);
					// The smaller scale keeps the drawable inside both bounds. For example, a
					// 300x400 content area and a 100x50 drawable give scales 3 and 8, so scale is
					// 3 and the view is measured as EXACTLY 300x150 plus padding. Adding 0.5
					// before the cast rounds to the nearest pixel.
					double scale = Math.min(scaleWidth, scaleHeight);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(scale * iw + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)(scale * ih + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.adjustWidth) {
				double iw = d.getIntrinsicWidth();
				if (iw > 0) {
					double ih = d.getIntrinsicHeight();
					// Only the available width is used here, whatever its mode, and the height
					// spec is replaced. For example, a width of 200 and a 100x80 drawable give a
					// height of 160 plus padding.
					double scaleWidth = width/iw;
					super.onMeasure(widthMeasureSpec, 
							MeasureSpec.makeMeasureSpec((int)(scaleWidth * ih + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.adjustHeight) {
				double ih = d.getIntrinsicHeight();
				if (ih > 0) {
					double iw = d.getIntrinsicWidth();
					// This mirrors the width-only case: the height keeps its spec, and the width
					// becomes height / ih × iw plus padding.
					double scaleHeight = height/ih;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(scaleHeight * iw + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
