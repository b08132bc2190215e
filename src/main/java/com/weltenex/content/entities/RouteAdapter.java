/*
 * Renders route list rows in two ways. As a CursorAdapter, it turns each cursor row into a Route
 * and shows its distance from the location last given to setMyLocation. Its static helpers draw a
 * single Route with no distance, for use by other adapters. Every row is inflated by newView,
 * which stores a ViewHolder as the view's tag; bindView relies on that tag, so any view it binds
 * must come from newView. Sticky headers collapse to a single group with no header view.
 */
package com.weltenex.content.entities;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.LatLng;
import com.weltenex.R;
import com.weltenex.modules.route.RouteContent;
import com.weltenex.stickyheaders.StickyListHeadersAdapter;
import com.weltenex.tools.MapTools;
import com.weltenex.ui.MFTextView;

public class RouteAdapter extends CursorAdapter implements
		StickyListHeadersAdapter {
	private Location mMyLocation = null;

	/**
	 * Reuses convertView when present and otherwise inflates a new row; no location is passed, so
	 * the distance text stays empty.
	 */
	public static View getView(Context context, View convertView,
			ViewGroup parent, RouteContent.Route route) {
		if (convertView == null) {
			convertView = newView(context, parent);
		}

		bindView(convertView, context, route, null);

		return convertView;
	}

	public static void bindView(View view, Context context,
			RouteContent.Route route, Location myLocation) {
		ViewHolder vh = (ViewHolder) view.getTag();

		vh.txtTitle.setText(route.title);
		// Empty text hides the body line entirely instead of leaving a blank gap.
		vh.txtText.setVisibility(TextUtils.isEmpty(route.text) ? View.GONE
				: View.VISIBLE);
		vh.txtText.setText(route.text);

		// A length is shown only when the route has at least two points. The distance label is
		// pinned to the right edge when the length is shown and unpinned otherwise, and this is
		// redone on every bind because rows are recycled.
		if (route.points.length > 1) {
			vh.txtLength.setText(String.format("%s: %s",
					context.getString(R.string.route_length),
					RouteContent.formatLength(context, route.length)));
			vh.txtLength.setVisibility(View.VISIBLE);
			((RelativeLayout.LayoutParams) vh.txtDistanceFromUser
					.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
		} else {
			vh.txtLength.setVisibility(View.GONE);
			((RelativeLayout.LayoutParams) vh.txtDistanceFromUser
					.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		}

		// Cleared first so that a recycled row never keeps its previous route's distance when no
		// location is known.
		vh.txtDistanceFromUser.setText("");

		if (myLocation != null) {
			// The distance is measured to the route's first point only.
			double distanceToUser = MapTools.calculateLengthBetweenTwoPoints(
					new LatLng(myLocation.getLatitude(), myLocation
							.getLongitude()), route.points[0]);

			vh.txtDistanceFromUser
					.setText(String.format("%s: %s",
							context.getString(R.string.route_distance),
							RouteContent.formatLength(context, distanceToUser)));
		}
	}

	public static View newView(Context context, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.listitem_entity_route, parent, false);
		view.setTag(ViewHolder.create((RelativeLayout) view));
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		bindView(view, context, RouteContent.Route.fromCursor(cursor),
				mMyLocation);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return newView(context, parent);
	}

	/**
	 * Starts with no cursor; the true flag makes CursorAdapter requery automatically when the
	 * content changes.
	 */
	public RouteAdapter(Context context) {
		super(context, null, true);
	}

	/**
	 * Takes effect on the next bind; rows already drawn keep their old distance until they are
	 * rebound.
	 */
	public void setMyLocation(Location myLocation) {
		mMyLocation = myLocation;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	public long getHeaderId(int position) {
		// Every row shares header id 0, so all rows form one group.
		return 0;
	}

	/**
	 * Holds the four text views found once at inflation, so binds skip repeated lookups.
	 */
	private static class ViewHolder {
		public final RelativeLayout rootView;
		public final MFTextView txtTitle;
		public final MFTextView txtText;
		public final MFTextView txtLength;
		public final MFTextView txtDistanceFromUser;

		private ViewHolder(RelativeLayout rootView, MFTextView txtTitle,
				MFTextView txtText, MFTextView txtLength,
				MFTextView txtDistanceFromUser) {
			this.rootView = rootView;
			this.txtTitle = txtTitle;
			this.txtText = txtText;
			this.txtLength = txtLength;
			this.txtDistanceFromUser = txtDistanceFromUser;
		}

		public static ViewHolder create(RelativeLayout rootView) {
			MFTextView txtTitle = (MFTextView) rootView
					.findViewById(R.id.txtTitle);
			MFTextView txtText = (MFTextView) rootView
					.findViewById(R.id.txtText);
			MFTextView txtLength = (MFTextView) rootView
					.findViewById(R.id.txtLength);
			MFTextView txtDistanceFromUser = (MFTextView) rootView
					.findViewById(R.id.txtDistanceFromUser);

			return new ViewHolder(rootView, txtTitle, txtText, txtLength,
					txtDistanceFromUser);
		}
	}

}
