/*
 * Builds a bar that holds a star-rating view and a favorite toggle for one content entity, and
 * splices it into the view tree above an existing view. attach wraps the target view in a new
 * RelativeLayout, inflates the bar into that wrapper, and puts the wrapper back at the target's
 * old position. The constructor picks the gradient by belowTabs and tests whether its center color
 * is light, which then chooses dark or light text and heart icons. It then wires clicks and calls
 * updateViews. Clicks on the rating view open a dialog whose choice goes to rateEntity. Clicks on
 * the favorite area flip the favorite state and call updateViews again.
 */
package com.weltenex.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.content.entities.EntityContent;
import com.weltenex.ui.dialogs.RatingDialog;
import com.weltenex.webservice.WebserviceCallError;
import com.selrolor.ui.UITools;

public class ContentRatingBar implements View.OnClickListener {

	private final Context context;
	private final WelteNexApplication app;
	
	public final int entityCode;
	public final long entityId;
	
	public final String entityTitle;
	
	/**
	 * Set once in the constructor from the center gradient color. setColors and updateViews both
	 * read it, so a light center gives dark text and dark heart icons.
	 */
	private final boolean lightBackground;
	
	private final boolean belowTabs;
	

	public final RelativeLayout layout_2;
	
	private FrameLayout ratingFrame;
	private RatingView ratingView;
	
	private LinearLayout favoriteLayout;
	private ImageView imgFavoriteHeart;
	private MFTextView txtLabelFavorite;

	
	private ContentRatingBar(Context context, WelteNexApplication app, ViewGroup parent, int entityCode, long entityId, String entityTitle, boolean belowTabs) {
		this.context = context;
		this.app = app;
		
		this.entityCode = entityCode;
		this.entityId = entityId;
		this.entityTitle = entityTitle;
		
		this.belowTabs = belowTabs;
		
		// This center color drives the lightness test and is also passed to RatingView, so the
		// star view matches the bar's middle tone.
		int backgroundColor = context.getResources().getColor(belowTabs ?
				R.color.ContentRatingBar_belowTabs_gradientCenter : R.color.ContentRatingBar_gradientCenter);
		
		lightBackground = UITools.isColorLight(backgroundColor);
		
		// Passing parent with attachToRoot false builds layout params of the parent's type without
		// adding the view; attach adds it itself.
		layout_2 = (RelativeLayout) LayoutInflater.from(context)
				.inflate(R.layout.content_rating_bar, parent, false);
		
		ratingFrame = (FrameLayout) layout_2.findViewById(R.id.ratingFrame);
		ratingView = RatingView.insertNewInto(ratingFrame, backgroundColor);

		favoriteLayout = (LinearLayout) layout_2.findViewById(R.id.favoriteLayout);
		imgFavoriteHeart = (ImageView) layout_2.findViewById(R.id.imgFavoriteHeart);
		txtLabelFavorite = (MFTextView) layout_2.findViewById(R.id.txtLabelFavorite);
		
		ratingView.setOnClickListener(this);
		favoriteLayout.setOnClickListener(this);
		
		// Must run after the findViewById calls, because setColors writes to txtLabelFavorite.
		setColors();
		
		updateViews();
	}
	
	
	/**
	 * Reapplies only the gradient and label color; the heart icon is chosen in updateViews.
	 */
	public void setColors() {
		if (belowTabs)
			ThreeColorGradient.setAsBackgroundForView(layout_2, context.getResources().getColor(R.color.ContentRatingBar_belowTabs_gradientTop),
					context.getResources().getColor(R.color.ContentRatingBar_belowTabs_gradientCenter), context.getResources().getColor(R.color.ContentRatingBar_belowTabs_gradientBottom));
		else
			ThreeColorGradient.setAsBackgroundForView(layout_2, context.getResources().getColor(R.color.ContentRatingBar_gradientTop),
					context.getResources().getColor(R.color.ContentRatingBar_gradientCenter), context.getResources().getColor(R.color.ContentRatingBar_gradientBottom));
		
		
		txtLabelFavorite.setTextColor(context.getResources().getColor(lightBackground ? R.color.ContentRatingBar_textColor_dark :
				R.color.ContentRatingBar_textColor_light));
	}
	
	@Override
	public void onClick(View v) {
		// Uses identity comparison because one listener serves both the rating view and the
		// favorite layout.
		if (v == ratingView)
			ratingClicked();
		else if (v == favoriteLayout)
			favoriteClicked();
	}
	
	private void ratingClicked() {
		RatingDialog.show(
				context, 
				app.getString(R.string.ratings_rate_dialog_title), 
				app.getString(R.string.ratings_rate_dialog_message_format, entityTitle),
				new RatingDialog.StarRatingDialogListener() {
					
					@Override
					public void onStarRatingSelected(int rating) {
						// The returned newRating, not the user's own choice, is shown. Errors are
						// passed to app.informUserOfError, and cancelling the dialog does nothing.
						app.content.entities.rateEntity(ContentRatingBar.this.context, entityCode, entityId, rating, new EntityContent.RateEntityCallback() {
							@Override
							public void entityRated(int entityCode, long entityId, int rating,
									double newRating) {
								ratingView.setRating((float) newRating);
								
								Toast.makeText(
										ContentRatingBar.this.context, 
										R.string.ratings_rate_dialog_ratings_saved, 
										Toast.LENGTH_SHORT).show();
							}
							
							@Override
							public void error(WebserviceCallError error) {
								app.informUserOfError(ContentRatingBar.this.context, error);
							}
						});
					}
					
					@Override
					public void onStarRatingCancelled() {
					}
				});
	}
	
	private void favoriteClicked() {
		if (app.content.favorites.isEntityFavorite(context, entityCode, entityId))
			app.content.favorites.removeFavorite(context, entityCode, entityId);
		else
			app.content.favorites.addFavorite(context, entityCode, entityId);
		
		// Re-reads the stored favorite state rather than assuming the toggle succeeded.
		updateViews();
	}
	
	private void updateViews() {
		
		// For example, a favorite on a light background gets favorite_heart_dark_remove and the
		// remove label.
		boolean isFavorite = app.content.favorites.isEntityFavorite(context, entityCode, entityId);
		
		imgFavoriteHeart.setImageResource(
				isFavorite ?
					(lightBackground ? R.drawable.favorite_heart_dark_remove : R.drawable.favorite_heart_light_remove) :
					(lightBackground ? R.drawable.favorite_heart_dark_add : R.drawable.favorite_heart_light_add)
				);
		txtLabelFavorite.setText(isFavorite ? R.string.favorites_remove_favorite : R.string.favorites_add_favorite);
		
		// Each call sends a new rating request, and the stars change whenever the callback fires.
		app.content.entities.getEntityRating(
				context, entityCode, entityId, new EntityContent.GetEntityRatingCallback() {
					
					@Override
					public void entityRatingRetrieved(double rating) {
						ratingView.setRating((float) rating);
					}
				});
		
	}
	
	
	/**
	 * Requires view to have a ViewGroup parent. With no parent, viewParent is null and
	 * indexOfChild throws.
	 */
	public static ContentRatingBar attach(WelteNexApplication app, View view, int entityCode, long entityId, String entityTitle, boolean belowTabs) {
		ViewGroup viewParent = (ViewGroup) view.getParent();
		
		RelativeLayout layout = new RelativeLayout(view.getContext());
		// The wrapper takes the view's original params, so it fills the slot the view had.
		layout.setLayoutParams(view.getLayoutParams());
		
		final ContentRatingBar bar = new ContentRatingBar(view.getContext(), app, layout, entityCode, entityId, entityTitle, belowTabs);
		layout.addView(bar.layout_2);
		
		// The index is read before removal, so the wrapper returns to the same place; a view at
		// index 2 gives a wrapper at index 2.
		int index = viewParent.indexOfChild(view);
		viewParent.removeView(view);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(view.getLayoutParams());
		// Places the view under whatever child carries R.id.content_rating_bar in the wrapper.
		lp.addRule(RelativeLayout.BELOW, R.id.content_rating_bar);
		layout.addView(view, lp);
		
		viewParent.addView(layout, index);
		
		return bar;
	}
	
}
