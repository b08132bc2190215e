/*
 * Shows one random fact for the current partner, optionally limited to a category passed in the
 * intent, and replaces it on each tap with a slide animation. A tap calls newFact, which either
 * slides the visible fact out or goes straight to slideInNewRandomFact. When a slide-out ends, its
 * listener hides the text and slides in a new one. The sliding flag and the slideLeft direction
 * are shared between the click handler and the animation listeners.
 */
package com.weltenex.modules.videnom;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.HelpContent;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableDidYouKnow;
import com.weltenex.ui.MFTextView;

public class VidsteDuActivity extends MFActivity {

	public static final String EXTRA_CATEGORY_TYPE = "category_type";

	/**
	 * Null means no category filter is added to the query.
	 */
	private String mCategoryType = null;

	private RelativeLayout videnOmVidsteDuAtLayout;
	private MFTextView txtRandomFact;
	private Animation slideLeftInAnimation;
	private Animation slideLeftOutAnimation;
	private Animation slideRightInAnimation;
	private Animation slideRightOutAnimation;
	/**
	 * Set when a slide-out starts and cleared when a slide-in ends; while set, taps are ignored.
	 */
	private boolean sliding = false;
	/**
	 * Flipped after each slide-in, so directions alternate per transition: from true, a fact
	 * enters left-in; the next tap slides it right-out and brings the new one right-in.
	 */
	private boolean slideLeft = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_viden_om_vidste_du);

		actionBarSetTitle(R.string.viden_om_vidste_du);

		mCategoryType = getIntent().getStringExtra(EXTRA_CATEGORY_TYPE);

		// Animations are built before the views, but the listeners only read txtRandomFact when
		// they fire, which is after initializeViews has set it.
		initializeAnimations();
		initializeViews();
	}

	private void initializeAnimations() {
		slideLeftInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		slideLeftOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
		slideRightInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
		slideRightOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);

		// Both slide-in animations share this listener.
		Animation.AnimationListener slideInAnimationListener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				txtRandomFact.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				sliding = false;
			}
		};

		// Both slide-out animations share this listener; on end it chains into
		// slideInNewRandomFact, so the next fact appears only after the old one has left.
		Animation.AnimationListener slideOutAnimationListener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				sliding = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				txtRandomFact.setVisibility(View.GONE);
				slideInNewRandomFact();
			}
		};

		slideLeftInAnimation.setAnimationListener(slideInAnimationListener);
		slideLeftOutAnimation.setAnimationListener(slideOutAnimationListener);
		slideRightInAnimation.setAnimationListener(slideInAnimationListener);
		slideRightOutAnimation.setAnimationListener(slideOutAnimationListener);
	}

	private void initializeViews() {
		videnOmVidsteDuAtLayout = (RelativeLayout)findViewById(R.id.videnOmVidsteDuAtLayout);
		videnOmVidsteDuAtLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Don't allow a new fact from being queued while sliding
				if (!sliding)
					newFact();
			}
		});

		txtRandomFact = (MFTextView)findViewById(R.id.txtRandomFact);
	}

	private void newFact() {
		// If a fact is already visible, slide it out and then slide in the new one
		if ((txtRandomFact.getVisibility() == View.VISIBLE))
			txtRandomFact.startAnimation(slideLeft ? slideLeftOutAnimation : slideRightOutAnimation);
		else
			slideInNewRandomFact();
	}

	/**
	 * Reads slideLeft before flipping it, so the slide-in uses the same direction as the slide-out
	 * that preceded it.
	 */
	private void slideInNewRandomFact() {
		txtRandomFact.setText(getRandomVidsteDuAt());
		txtRandomFact.startAnimation(slideLeft ? slideLeftInAnimation : slideRightInAnimation);
		// Swap slide direction
		slideLeft = !slideLeft;
	}

	/**
	 * The query picks one row at random (RANDOM() with limit 1) for the app's partner id.
	 */
	private String getRandomVidsteDuAt() {
		QueryBuilder builder = new QueryBuilder(TableDidYouKnow._CONTENT_URI)
			.select("text")
			.wherePartnerId(app.getPartnerId())
			.orderBy("RANDOM()")
			.limit("1");

		if (mCategoryType != null)
			builder.whereColumnEquals("category_type", mCategoryType);

		// Stays empty when no row matches, so the view then shows blank text.
		String result = "";
		Cursor cursor = builder.query(this);

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			result = cursor.getString(0);
		}

		cursor.close();

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.help, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.help) {
			app.content.help.ShowHelpText(this, HelpContent.HelpTextType.DidYouKnowViewController);
			return true;
		}
		else
			return super.onOptionsItemSelected(item);
	}

	@Override
	public String getNameForStatistics() {
		return "Vidste du";
	}
}
