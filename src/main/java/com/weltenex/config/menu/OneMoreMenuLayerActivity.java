/*
 * Builds a vertical menu screen from one embedded menu entry: the intent names a category, and
 * each subitem of that entry becomes one inflated row in the root layout that starts the subitem's
 * activity class when tapped. initializeValues must run before the rows are built, because row and
 * divider sizes and colours come from the fields it fills. Rows and dividers are chained with
 * RelativeLayout BELOW rules, so each new view is placed relative to the id that the previous view
 * left in idOfLastSubItem.
 */
package com.weltenex.config.menu;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.ui.MFTextView;

public class OneMoreMenuLayerActivity extends MFActivity {
    public static String EXTRA_CATEGORY_TYPE = "menu_category";
    public static String EXTRA_TITLE = "title";

    /**
     * Container that receives every row and divider; it is looked up by R.id.root in onCreate.
     */
    ViewGroup menuItemsLayout;

    private int dividerHeight, itemHeight, itemDividerColor, subitemDividerColor, subitemDividerLeftMarginColor;
    private int subitemMarginLeft;

    /**
     * Last view id handed out, with -1 meaning no row has been added yet; it advances once per row
     * and twice more per divider pair, so later views can refer to earlier ones by id.
     */
    int idOfLastSubItem = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.activity_onemoremenulayer);

        // The title is a string resource id, and -1 is the default when the extra is absent, in
        // which case the action bar title is left unchanged.
        int titleRes = getIntent().getIntExtra(EXTRA_TITLE, -1);
        if (titleRes != -1) {
            actionBarSetTitle(titleRes);
        }

        initializeValues();

        menuItemsLayout = (ViewGroup) findViewById(R.id.root);
        String menuItemsCategory = getIntent().getStringExtra(EXTRA_CATEGORY_TYPE);

        MFMenuItem menuItem = ApplicationConfiguration.embeddedMenuItems.get(menuItemsCategory);

        addAllSubMenuItemsFromMenuItem(menuItem);
    }

    @Override
    public String getNameForStatistics() {
        return null;
    }

    private void initializeValues() {
        Resources res = getResources();

        this.dividerHeight = res.getDimensionPixelSize(R.dimen.menu_slide_item_divider_height);
        this.itemHeight = res.getDimensionPixelSize(R.dimen.menu_slide_item_height);
        this.itemDividerColor = res.getColor(R.color.menu_slide_item_divider);
        this.subitemDividerColor = res.getColor(R.color.menu_slide_subitem_divider);
        this.subitemDividerLeftMarginColor = res.getColor(R.color.menu_slide_subitem_leftmargin_divider);
        this.subitemMarginLeft = getResources().getDimensionPixelSize(R.dimen.menu_slide_subitem_margin_left);
    }

    /**
     * Adds one clickable row per subitem, followed by a two-part divider after every row except
     * the last. Trace of the ids: the first row gets no BELOW rule and id 124 (123, then
     * incremented). Its left-margin strip sits below 124 with id 125, the divider line sits below
     * 124 and right of 125 with id 126, and the next row goes below 126 with id 127.
     */
    private void addAllSubMenuItemsFromMenuItem(MFMenuItem menuItem) {

        int count = 0;
        boolean isLastSubitem = false;

        for (final MFMenuItem item : menuItem.subItems) {

            count++;
            // count reaches the list size only on the final subitem, so no divider is added after
            // that row.
            if (count == menuItem.subItems.size()) {
                isLastSubitem = true;
            }

            final FrameLayout itemLayout = (FrameLayout) getLayoutInflater().inflate(R.layout.menu_slide_subitem, menuItemsLayout, false);
            RelativeLayout itemRelativeLayout = (RelativeLayout) itemLayout.findViewById(R.id.relativeLayout);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
            if (idOfLastSubItem == -1) {
                idOfLastSubItem = 123;
            } else {
                layoutParams.addRule(RelativeLayout.BELOW, idOfLastSubItem);
            }

            itemLayout.setId(++idOfLastSubItem);

            MFTextView titleText = (MFTextView) itemLayout.findViewById(R.id.txt);
            titleText.setText(item.getStringRes(app));

            ImageView icon = (ImageView) itemLayout.findViewById(R.id.icon);

            itemLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent action = new Intent(OneMoreMenuLayerActivity.this, item.activityClass);

                    // Extras are optional per subitem; without them the target activity is started
                    // with a bare intent.
                    if (item.extras != null) {
                        action.putExtras(item.extras);
                    }

                    startActivity(action);
                }
            });

            menuItemsLayout.addView(itemLayout, layoutParams);

            if (!isLastSubitem) {
                View dividerLeftMargin = new View(this);
                View divider = new View(this);

                dividerLeftMargin.setBackgroundColor(isLastSubitem ? itemDividerColor : subitemDividerLeftMarginColor);
                divider.setBackgroundColor(isLastSubitem ? itemDividerColor : subitemDividerColor);
                // The divider is split into a left strip of width subitemMarginLeft and a
                // full-width line to its right, both dividerHeight tall, so the two parts can take
                // different colours.
                RelativeLayout.LayoutParams dividerLeftMarginParams = new RelativeLayout.LayoutParams(subitemMarginLeft, dividerHeight);
                dividerLeftMarginParams.addRule(RelativeLayout.BELOW, idOfLastSubItem);

                idOfLastSubItem++;
                dividerLeftMargin.setId(idOfLastSubItem);
                menuItemsLayout.addView(dividerLeftMargin, dividerLeftMarginParams);

                layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight);

                layoutParams.addRule(RelativeLayout.BELOW, idOfLastSubItem - 1);
                layoutParams.addRule(RelativeLayout.RIGHT_OF, idOfLastSubItem);
                idOfLastSubItem++;
                divider.setId(idOfLastSubItem);
                menuItemsLayout.addView(divider, layoutParams);
            }
        }
    }
}
