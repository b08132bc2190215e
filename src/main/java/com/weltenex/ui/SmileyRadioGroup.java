/*
 * Inflates five image views into this LinearLayout and shows them dimmed, then highlights the
 * tapped one and dims the rest. The click handlers and outside callers both go through
 * setSelectedSmiley, which updates the stored index, redraws the alphas and notifies the optional
 * listener. The index is -1 until something is selected.
 */
package com.weltenex.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.weltenex.R;
import com.selrolor.ui.UITools;

/**
 * Custom RadioGroup that lets the user select between 5 smileys
 */
public class SmileyRadioGroup extends LinearLayout {

	/**
	 * Drawables are listed in index order, and the array length sets the size of smileys, which
	 * init fills at exactly five indexes.
	 */
	private static final int DRAWABLE_SMILEY[] = { R.drawable.smiley_1,
			R.drawable.smiley_2, R.drawable.smiley_3, R.drawable.smiley_4,
			R.drawable.smiley_5, };

	private static final float SMILEY_ALPHA_DISABLED = 0.4f;
	private static final float SMILEY_ALPHA_ENABLED = 1.0f;

	private ImageView[] smileys = new ImageView[DRAWABLE_SMILEY.length];
	/**
	 * -1 means no smiley is selected yet.
	 */
	private int selectedSmiley = -1;

	public interface OnSmileySelectedListener {
		public void smileySelected(SmileyRadioGroup smileyGroup, int smiley);
	}

	private OnSmileySelectedListener selectedListener;

	public SmileyRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);

		initAttrs(attrs);
	}

	public SmileyRadioGroup(Context context) {
		super(context);

		init();
	}

	private void initAttrs(AttributeSet attrs) {
		// init must run first, because setInnerPadding reads the layout params of the inflated
		// image views.
		init();

		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.SmileyRadioGroup, 0, 0);

		if (a.hasValue(R.styleable.SmileyRadioGroup_innerPadding)) {
			setInnerPadding((int) a.getDimension(
					R.styleable.SmileyRadioGroup_innerPadding, 0));
		}

		a.recycle();
	}

	public void setInnerPadding(int px) {
		// The last smiley is skipped so that the margin appears only between items: five smileys
		// give four gaps.
		for (int i = 0; i < smileys.length - 1; i++) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) smileys[i]
					.getLayoutParams();

			lp.rightMargin = px;
		}
	}

	private void init() {
		LayoutInflater layoutInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Because attachToRoot is true, the inflated views are added directly into this group.
		layoutInflater.inflate(R.layout.radiogroup_smiley, this, true);

		smileys[0] = (ImageView) findViewById(R.id.imgSmiley1);
		smileys[1] = (ImageView) findViewById(R.id.imgSmiley2);
		smileys[2] = (ImageView) findViewById(R.id.imgSmiley3);
		smileys[3] = (ImageView) findViewById(R.id.imgSmiley4);
		smileys[4] = (ImageView) findViewById(R.id.imgSmiley5);

		for (int i = 0; i < smileys.length; i++) {
			// Each listener captures its own index i, so a tap selects that position.
			smileys[i].setOnClickListener(ocl(i));
			UITools.setViewAlpha(smileys[i], SMILEY_ALPHA_DISABLED);
		}
	}

	private OnClickListener ocl(final int id) {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelectedSmiley(id);
			}
		};
	}

	public void setSelectedSmiley(int smiley) {
		// Selecting the current index again returns early, so the listener is not notified twice.
		if (smiley == selectedSmiley) {
			return;
		}

		selectedSmiley = smiley;

		// Both branches set the same drawable and differ only in alpha. For example,
		// setSelectedSmiley(2) gives index 2 an alpha of 1.0 and the others 0.4, while an index
		// outside 0..4 dims all of them.
		for (int i = 0; i < smileys.length; i++) {
			if (i == selectedSmiley) {
				smileys[i].setImageResource(DRAWABLE_SMILEY[i]);
				UITools.setViewAlpha(smileys[i], SMILEY_ALPHA_ENABLED);
			} else {
				smileys[i].setImageResource(DRAWABLE_SMILEY[i]);
				UITools.setViewAlpha(smileys[i], SMILEY_ALPHA_DISABLED);
			}
		}

		// The listener fires for both taps and programmatic selection.
		if (selectedListener != null) {
			selectedListener.smileySelected(this, smiley);
		}
	}

	public int getSelectedSmiley() {
		return selectedSmiley;
	}

	public OnSmileySelectedListener getOnSmileySelectedListener() {
		return selectedListener;
	}

	public void setOnSmileySelectedListener(
			OnSmileySelectedListener selectedListener) {
		this.selectedListener = selectedListener;
	}
}
