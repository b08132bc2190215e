/*
 * Builds a row of buttons inside an existing RelativeLayout that it finds in the activity by id.
 * Each new button is stacked rightward from the left edge or leftward from the right edge. Each
 * insert inflates an item layout, anchors it to the previous button on the same side, stores its
 * views in a map keyed by the caller's id, and wires a click handler. Selection is exclusive, and
 * the first button inserted is selected automatically. The bar is looked up once in the
 * constructor, so the activity's content view must already contain it.
 */
package com.selrolor.ui;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrolor.common.R;

import java.util.HashMap;
import java.util.Map;

public class BottomBarManager {
	private static final String LOG_TAG = "BottomBarManager";
	private static final int ID = R.id.bottombar;
	private static final int ITEM_LAYOUT = R.layout.bottombar_item;
	private static final int ITEM_ICON_ID = R.id.bottombar_item_icon;
	private static final int ITEM_LABEL_ID = R.id.bottombar_item_label;
	
	private static class ButtonHolder {
		public ImageView icon;
		public TextView txtLabel;
		public RelativeLayout outerLayout;
		public BottomBarManager.ButtonClickListener clickListener;
	}
	
	public interface ButtonClickListener {
		/**
		 * @return true when button should be marked as selected
		 */
		boolean onBottomBarButtonClick(int id);
	}
	
	private final Activity activity;
	private LayoutInflater inflater;
	private RelativeLayout bottombar;
	/**
	 * Id of the most recently inserted button on each side, or -1 while that side is empty. The
	 * next button on that side is positioned relative to it.
	 */
	private int latestButtonLeft = -1;
	private int latestButtonRight = -1;

	private int selectedButton = -1;
	
	private Map<Integer, ButtonHolder> buttons = new HashMap<Integer, BottomBarManager.ButtonHolder>();
	
	
	public BottomBarManager(Activity activity) {
		this.activity = activity;
		inflater = activity.getLayoutInflater();
		initializeBottomBar();
	}
	
	private void initializeBottomBar() {
		bottombar = (RelativeLayout) activity.findViewById(ID);
	}
	
	public void insertButtonLeft(int labelRes, int iconRes, int id, final ButtonClickListener clickListener) {
		insertButton(labelRes, iconRes, id, true, clickListener);
	}
	
	public void insertButtonRight(int labelRes, int iconRes, int id, final ButtonClickListener clickListener) {
		insertButton(labelRes, iconRes, id, false, clickListener);
	}
	
	private void insertButton(int labelRes, int iconRes, int id, boolean fromLeft, final ButtonClickListener clickListener) {
		ButtonHolder holder = new ButtonHolder();
		holder.outerLayout = (RelativeLayout) inflater.inflate(ITEM_LAYOUT, bottombar, false);
		holder.icon = (ImageView) holder.outerLayout.findViewById(ITEM_ICON_ID);
		holder.txtLabel = (TextView) holder.outerLayout.findViewById(ITEM_LABEL_ID);
		holder.clickListener = clickListener;
		String label = activity.getString(labelRes);
		
		Log.v(LOG_TAG, String.format("insertButton(title: %s, id: %d, fromLeft: %s) lbl: %d, lbr: %d", label, id, fromLeft, latestButtonLeft, latestButtonRight));
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(holder.outerLayout.getLayoutParams());
		// Example: inserting ids 5 then 7 from the left gives 5 ALIGN_PARENT_LEFT and 7 RIGHT_OF
		// 5, so later buttons extend inward from the edge.
		int otherButtonId = fromLeft ? latestButtonLeft : latestButtonRight; 
		if (otherButtonId == -1) {
			layoutParams.addRule(fromLeft ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
		} else {
			layoutParams.addRule(fromLeft ? RelativeLayout.RIGHT_OF : RelativeLayout.LEFT_OF, otherButtonId);
		}
		
		// The caller's id becomes the view id so that the RIGHT_OF or LEFT_OF rules of later
		// buttons can refer to it. A duplicate id replaces the map entry while the old view stays
		// in the bar.
		holder.outerLayout.setId(id);
		
		if (fromLeft) latestButtonLeft = id; else latestButtonRight = id;
		
		holder.txtLabel.setText(label);
		holder.icon.setImageResource(iconRes);
		
		holder.outerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				// Without a listener a click always selects the button. With a listener, its
				// return value decides.
				boolean select = true;
				if (clickListener != null) {
					select = clickListener.onBottomBarButtonClick(id);
				}
				if (select) selectButton(id, false);
			}
		});
		
		buttons.put(id, holder);
		
		// now add the whole thing to the view hierarchy
		bottombar.addView(holder.outerLayout, layoutParams);
		
		// Only the first inserted button is selected here, and its listener is not called for it.
		if (buttons.size() == 1) this.selectButton(id, false);
	}
	
	/**
	 * Unknown ids are ignored and leave the selection unchanged. When callClickListener is true,
	 * the listener's return value is ignored because the selection has already been made.
	 */
	public void selectButton(int id, boolean callClickListener) {
		if (buttons.containsKey(id)) {
			for (ButtonHolder btn : buttons.values()) {
				btn.outerLayout.setSelected(false);
			}
			ButtonHolder btn = buttons.get(id);
			btn.outerLayout.setSelected(true);
			selectedButton = id;
			if (callClickListener) {
				if (btn.clickListener != null) {
					btn.clickListener.onBottomBarButtonClick(id);
				}
			}
		} 
	}
	
	public void setButtonText(int id, String text) {
		if (buttons.containsKey(id)) {
			ButtonHolder btn = buttons.get(id);
			btn.txtLabel.setText(text);
		}
	}
	
	public void setButtonText(int id, int textRes) {
		setButtonText(id, activity.getString(textRes));
	}

	/**
	 * Stays -1 until some button has been selected.
	 */
	public int getSelectedButton() {
		return selectedButton;
	}
}
