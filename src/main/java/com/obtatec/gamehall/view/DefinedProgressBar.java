/*
 * Draws a ProgressBar's progress as a whole-number percentage label on top of the bar. setProgress
 * refreshes the label text before the bar itself updates, and onDraw paints that text with the
 * paint built at construction.
 */
package com.obtatec.gamehall.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.obtatec.gamehall.R;

public class DefinedProgressBar extends ProgressBar {

	Paint mPaint = null;

	String text;

	public DefinedProgressBar(Context context) {
		super(context);
		initText();
	}

	public DefinedProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initText();
	}

	public DefinedProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initText();
	}

	@Override
	public synchronized void setProgress(int progress) {
		// The label is updated before super.setProgress so that any redraw it leads to already
		// draws the new text.
		setText(progress);
		super.setProgress(progress);
	}

	@Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect rect = new Rect();
        mPaint.getTextBounds(text , 0, text.length(), rect);
        // Subtracting the text bounds' centre puts the label's centre at five sixths of the width
        // and one third of the height. On a 600 px wide bar, the text is centred at x 500.
        int x = (getWidth() * 5 / 6) - rect.centerX();
        int y = getHeight() / 3 - rect.centerY();
        canvas.drawText(text, x, y, mPaint);
    }

	private void initText() {
		mPaint = new Paint();
		mPaint.setColor(getResources().getColor(R.color.text_light_gray));
		mPaint.setTextSize(30);
		mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
	}

	private void setText() {
		setText(this.getProgress());
	}

	private void setText(int progress) {
		// Integer division truncates: progress 37 with max 50 gives 3700 / 50 = 74, shown as
		// "74%". A max of zero throws ArithmeticException.
		int i = (progress * 100) / this.getMax();
		text = String.valueOf(i) + "%";
	}

}
