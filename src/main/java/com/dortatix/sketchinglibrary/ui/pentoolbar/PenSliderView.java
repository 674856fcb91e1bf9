/*
 * Lets the user pick a pen width with a seek bar whose range and step depend on the current width.
 * Widths fall into ranges topping at 1, 3, 10, 30 and 100, with steps of 0.05, 0.1, 0.25, 0.5 and
 * 1. Each progress change recomputes the pen size and refreshes the embedded preview, and only
 * user moves reach the listener. Releasing the thumb rebuilds the range around the new width, so
 * dragging to the right end opens the next larger range.
 */
package com.dortatix.sketchinglibrary.ui.pentoolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dortatix.sketchinglibrary.PenState;
import com.dortatix.sketchinglibrary.R;

import java.util.ArrayList;
import java.util.List;

public class PenSliderView extends FrameLayout {
	private PenPreviewView penPreview;
	private SeekBar seekBar;
	private TextView tvMin;
	private TextView tvMax;

	/**
	 * Must stay sorted by ascending top, because getInterval returns the first range whose top
	 * exceeds the width.
	 */
	List<Interval> intervals;
	private float minValue;
	private float maxValue;
	private Interval interval;

	/**
	 * Smallest selectable width, and the left end of every range.
	 */
	float bottom = 0.1f;
	private PenState pen;
	private PenWidthListener penWidthListener;

	public PenSliderView(Context context) {
		super(context);
		init();
	}

	public PenSliderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PenSliderView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		View inflated = inflate(getContext(), R.layout.penslider_layout, null);
		addView(inflated);
		intervals = new ArrayList<>();
		addInterval(1, 0.05f);
		addInterval(3, 0.1f);
		addInterval(10, 0.25f);
		addInterval(30, 0.5f);
		addInterval(100, 1f);
		pen = new PenState();
		penPreview = inflated.findViewById(R.id.dialogThicknessPenPreview);
		tvMin = inflated.findViewById(R.id.dialogThicknessMin);
		tvMax = inflated.findViewById(R.id.dialogThicknessMax);
		seekBar = inflated.findViewById(R.id.dialogThicknessSeekbar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Also runs for setMax/setProgress calls made by redefineMinMax, with fromUser
				// false, so a width set in code is snapped to the step without notifying the
				// listener.
				pen.size = seekbarToWidth(progress);
				penPreview.setPen(pen);
				if (fromUser && penWidthListener != null) penWidthListener.onChange(pen.size);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// NOP
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				redefineMinMax();
			}
		});
		setPen(pen);
	}

	private void redefineMinMax() {
		float width = pen.size;
		interval = getInterval(width);
		minValue = bottom;
		maxValue = interval.top;
		setTexts();
		// Example: width 5 picks range (10, 0.25), so max = 40 - (int)(0.1/0.25) = 40. A distance
		// of 5 is 20 steps below the top, giving progress 20, which seekbarToWidth maps back to 10
		// - 20*0.25 = 5.
		int max = (int)(interval.top / interval.portion) - (int)(bottom / interval.portion);
		seekBar.setMax(max);
		float dist = (interval.top - width);
		int towards_max = (int)(dist / interval.portion);
		int progress = max - towards_max;
		seekBar.setProgress(progress);
		for(int w_ = 0; w_ <= seekBar.getMax(); w_++) {
			Log.d("MyApp3", "     " + w_ + " -> " + seekbarToWidth(w_));
		}
	}

	private void setTexts() {
		tvMin.setText(Utils.printFloat(minValue, 1));
		tvMax.setText(Utils.printFloat(maxValue, 1));
	}

	private float seekbarToWidth(int progress) {
		// each step inside the current interval adds one "portion" to the width
		if (interval != null) {
			// Progress 0 at max 40 gives 10 - 40*0.25 = 0, which is raised to bottom, 0.1.
			return Math.max(interval.top - (seekBar.getMax() - progress) * interval.portion, bottom);
		} else {
			// Linear fallback from 0 to maxValue, used while no range has been chosen.
			return Math.max(maxValue * progress / seekBar.getMax(), bottom);
		}
	}

	public void setPen(PenState pen) {
		this.pen = new PenState(pen);
		penPreview.setPen(this.pen);
		redefineMinMax();
	}

	public float getSize() {
		return pen.size;
	}

	public void setPenWidthListener(PenWidthListener penWidthListener) {
		this.penWidthListener = penWidthListener;
	}

	private void addInterval(float top, float portion) {
		intervals.add(new Interval(top, portion));
	}

	private Interval getInterval(float width) {
		for(Interval interval : intervals) {
			if (width < interval.top) {
				return interval;
			}
		}
		// Widths of 100 or more stay in the last range, which has top 100 and step 1.
		return intervals.get(intervals.size() - 1);
	}

	class Interval {
		float top;
		float portion;

		public Interval(float top, float portion) {
			this.top = top;
			this.portion = portion;
		}
	}

	public interface PenWidthListener {
		void onChange(float width);
	}
}
