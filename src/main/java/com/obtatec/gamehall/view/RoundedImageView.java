/*
 * Clips drawing to a shape held in mClipPath, which updateClipPath rebuilds before each use. draw
 * clips the whole view, background included, but only when mutate_background is set. onDraw clips
 * the picture to the area inside the padding, then strokes the border just inside that same
 * rectangle. The attributes are read once, in the constructor.
 */
package com.obtatec.gamehall.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obtatec.gamehall.R;

/**
 * ImageView that draws its picture clipped to a rounded rectangle, or to an oval, with an
 * optional border. Settings come from the RoundedImageView attributes: android:scaleType,
 * corner_radius, border_width, border_color, mutate_background (the background is clipped the
 * same way) and oval.
 */
public class RoundedImageView extends ImageView {

	private float mCornerRadius = 0f;
	private float mBorderWidth = 0f;
	private ColorStateList mBorderColor = ColorStateList.valueOf(Color.BLACK);
	private boolean mMutateBackground = false;
	private boolean mOval = false;

	/**
	 * These are reused across frames. mRect keeps the bounds of the last shape built, and onDraw's
	 * border relies on them.
	 */
	private final Path mClipPath = new Path();
	private final RectF mRect = new RectF();
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RoundedImageView(Context context) {
		super(context);
		initPaint();
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView, defStyle, 0);
		// The enum values of android:scaleType follow the order of ImageView.ScaleType.
		int index = a.getInt(R.styleable.RoundedImageView_android_scaleType, -1);
		// An absent or out-of-range value leaves the scale type unchanged.
		if (index >= 0 && index < ScaleType.values().length) {
			setScaleType(ScaleType.values()[index]);
		}
		// Negative dimensions are clamped to zero, so a zero border width draws no border.
		mCornerRadius = Math.max(0f, a.getDimension(R.styleable.RoundedImageView_corner_radius, 0f));
		mBorderWidth = Math.max(0f, a.getDimension(R.styleable.RoundedImageView_border_width, 0f));
		ColorStateList color = a.getColorStateList(R.styleable.RoundedImageView_border_color);
		if (color != null) {
			// Without the attribute, the border stays black.
			mBorderColor = color;
		}
		mMutateBackground = a.getBoolean(R.styleable.RoundedImageView_mutate_background, false);
		mOval = a.getBoolean(R.styleable.RoundedImageView_oval, false);
		a.recycle();
		initPaint();
	}

	private void initPaint() {
		mBorderPaint.setStyle(Paint.Style.STROKE);
	}

	/** Rebuilds the clip shape for the area inside the padding. */
	private void updateClipPath(float left, float top, float right, float bottom) {
		mRect.set(left, top, right, bottom);
		mClipPath.reset();
		if (mOval) {
			mClipPath.addOval(mRect, Path.Direction.CW);
		} else {
			mClipPath.addRoundRect(mRect, mCornerRadius, mCornerRadius, Path.Direction.CW);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (!mMutateBackground) {
			super.draw(canvas);
			return;
		}
		// The whole view, background included, is clipped to the shape.
		int save = canvas.save();
		// This uses the full view bounds and ignores padding; onDraw then rebuilds the path for
		// the padded area.
		updateClipPath(0, 0, getWidth(), getHeight());
		canvas.clipPath(mClipPath);
		super.draw(canvas);
		canvas.restoreToCount(save);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Without a drawable there is no clipping and no border.
		if (getDrawable() == null) {
			super.onDraw(canvas);
			return;
		}
		// A stroke is centred on its path, so insetting the path by half the width keeps it
		// inside. A width of 4 on a 0..100 rect strokes along 2..98 and covers 0..100.
		float half = mBorderWidth / 2f;
		int save = canvas.save();
		updateClipPath(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
				getHeight() - getPaddingBottom());
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		// The canvas is restored before the border is drawn, so the stroke itself is not clipped.
		canvas.restoreToCount(save);
		if (mBorderWidth > 0f) {
			mBorderPaint.setStrokeWidth(mBorderWidth);
			// The colour follows the view's state, such as pressed, and falls back to the default
			// colour.
			mBorderPaint.setColor(mBorderColor.getColorForState(getDrawableState(), mBorderColor.getDefaultColor()));
			// The stroke is drawn inside the shape's edge.
			RectF border = new RectF(mRect.left + half, mRect.top + half, mRect.right - half, mRect.bottom - half);
			if (mOval) {
				canvas.drawOval(border, mBorderPaint);
			} else {
				// The inset path needs a smaller radius so the stroke's outer edge stays on the
				// clip. A radius of 10 with width 4 becomes 8, and it never goes below zero.
				float r = Math.max(0f, mCornerRadius - half);
				canvas.drawRoundRect(border, r, r, mBorderPaint);
			}
		}
	}
}
