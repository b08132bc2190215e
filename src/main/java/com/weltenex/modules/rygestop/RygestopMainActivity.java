/*
 * Shows a list of three rows, each an icon and a title, and opens the matching screen when a row
 * is tapped. The RygestopModule array built in onCreate feeds both the row contents and the tap
 * target, so row order and launch target always stay matched.
 */
package com.weltenex.modules.rygestop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.ui.MFTextView;

public class RygestopMainActivity extends MFActivity implements AdapterView.OnItemClickListener {

	private ListView list;
	private MyAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBarSetTitle(R.string.menu_dindag_rygestop);

		list = new ListView(this);
		// Array order is the on-screen order. To add an entry, add a RygestopModule with a string,
		// an MFActivity subclass and a drawable.
		RygestopModule[] objects = new RygestopModule[] {
				new RygestopModule(R.string.menu_rygestop_paa_vej, PaaVejActivity.class,
						R.drawable.rygning_paa_vej),
				new RygestopModule(R.string.menu_rygestop_rygestop,
						StatusActivity.class, R.drawable.rygning_rygestop),
				new RygestopModule(R.string.menu_rygestop_non_smoker,
						NonSmokerActivity.class, R.drawable.rygning_ikke_ryger),
		};
		adapter = new MyAdapter(this, objects);
		list.setAdapter(adapter);

		setContentView(list);

		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// pos indexes the adapter's array directly. For example, tapping the second row gives pos
		// 1 and starts StatusActivity.
		RygestopModule m = adapter.getItem(pos);
		Intent i = new Intent(this, m.activityClass);
		startActivity(i);
	}

	/**
	 * Immutable pairing, for one row, of the title string resource, the activity to launch and the
	 * icon drawable.
	 */
	private static class RygestopModule {
		public final int stringRes;
		public final Class<? extends MFActivity> activityClass;
		public final int imageRes;

		private RygestopModule(
				int stringRes,
				Class<? extends MFActivity> activityClass,
				int imageRes) {
			this.stringRes = stringRes;
			this.activityClass = activityClass;
			this.imageRes = imageRes;
		}
	}

	private class MyAdapter extends ArrayAdapter<RygestopModule> {
		private LayoutInflater inflater;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh row on every call and fills it from the item at this position. Both
			// view ids must exist in listitem_icon_text for the casts and setters below to work.
			View v = inflater.inflate(R.layout.listitem_icon_text, parent, false);
			MFTextView txtName = (MFTextView) v.findViewById(R.id.txtName);
			ImageView imgIcon = (ImageView) v.findViewById(R.id.imgIcon);

			RygestopModule m = getItem(position);

			txtName.setText(m.stringRes);
			imgIcon.setImageResource(m.imageRes);

			return v;
		}

		public MyAdapter(Context context, RygestopModule[] objects) {
			// The layout and text-view ids passed up serve ArrayAdapter's default row creation,
			// which getView above overrides. The items come from the given array.
			super(context, R.layout.listitem_icon_text, R.id.txtName, objects);
			this.inflater = LayoutInflater.from(context);
		}
	}

	@Override
	public String getNameForStatistics() {
		// Fixed label reported for this screen in statistics.
		return "Rygestop";
	}
}
