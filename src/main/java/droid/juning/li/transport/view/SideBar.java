/*
 * Draws 27 index letters in equal horizontal bands down the view and maps the height of a touch to
 * one of them. The listener and the selected-letter TextView hear only when the touched letter
 * changes. Lifting or cancelling the touch clears the highlight and hides the TextView.
 */
package droid.juning.li.transport.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * A vertical A-Z and "#" letter index. Touching a letter reports it to the listener and shows it in
 * the selected-letter TextView until the touch ends.
 */
public class SideBar extends View {
	public static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
			"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private OnTouchingLetterChangedListener mListener;
	private TextView mSelectedTextView;
	/**
	 * -1 means no letter is highlighted; onDraw colours only the chosen index blue.
	 */
	private int mChoose = -1;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener l) {
		mListener = l;
	}

	public void setSelectedTextView(TextView tv) {
		mSelectedTextView = tv;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// For example, a height of 540 gives 20 px bands, 14 px text, and a baseline for letter i
		// at 20(i+1)-4.
		float cell = getHeight() / (float) LETTERS.length;
		mPaint.setTextSize(Math.max(1, cell * 0.7f));
		for (int i = 0; i < LETTERS.length; i++) {
			mPaint.setColor(i == mChoose ? Color.BLUE : Color.DKGRAY);
			float x = (getWidth() - mPaint.measureText(LETTERS[i])) / 2;
			canvas.drawText(LETTERS[i], x, cell * (i + 1) - cell * 0.2f, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// For example, y 45 of 540 gives 45/540*27 = 2.25, index 2, "C"; indexes outside 0-26 are
		// ignored below.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			mChoose = -1;
			if (mSelectedTextView != null) {
				mSelectedTextView.setVisibility(View.INVISIBLE);
			}
		} else if (index != mChoose && index >= 0 && index < LETTERS.length) {
			mChoose = index;
			if (mListener != null) {
				mListener.onTouchingLetterChanged(LETTERS[index]);
			}
			if (mSelectedTextView != null) {
				mSelectedTextView.setText(LETTERS[index]);
				mSelectedTextView.setVisibility(View.VISIBLE);
			}
		}
		invalidate();
		// Consuming the down event makes the view receive the moves and the up of the same
		// gesture.
		return true;
	}
}
