/*
 * Builds an activity whose screen is a content area above a bottom tab bar, where each tab swaps a
 * fragment into that area. onCreate installs the template layout and keeps the bar and the content
 * container. addTabs inflates one tab view per TabElement, stores its views back into the element
 * and selects the first tab. selectTab restyles every tab and replaces the fragment, walking the
 * same element objects that addTabs filled in.
 */
package com.weltenex.activities.base;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weltenex.R;

import java.util.List;

public abstract class MFBottomBarActivity extends MFActivity {

    /**
     * Describes one tab. The caller fills the fragment, the icon and title resources and the
     * optional clickAction, while addTabs fills iconView, titleView and rootView.
     */
    public static class TabElement {
        public Fragment fragment;
        public Runnable clickAction = null;
        public int iconResSelected;
        public int iconResPassive;
        public int titleRes;
        public ImageView iconView;
        public TextView titleView;
        public View rootView;

        public TabElement(Fragment fragment, int iconResPassive, int iconResSelected, int titleRes, Runnable clickAction) {
            this.fragment = fragment;
            this.iconResPassive = iconResPassive;
            this.iconResSelected = iconResSelected;
            this.titleRes = titleRes;
            this.clickAction = clickAction;
        }

        public TabElement() {
        }

    }

    LinearLayout bottomBar;
    /**
     * Created along with the activity, so posted click actions run on that thread's looper after
     * the current click handling returns.
     */
    Handler clickHandler = new Handler();

    LayoutInflater inflater;

    FragmentManager fragmentManager;

    /**
     * The container in which your module should be placed (same thing as {@link #setContentView(int)} did.
     */
    public ViewGroup contentBox;

    /**
     * Title resource of the last tab clicked, including the automatic click in addTabs; it stays
     * -1 until then.
     */
    public int activeModuleTitleRes = -1;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        inflater = getLayoutInflater();
        fragmentManager = getSupportFragmentManager();

        // super.setContentView installs the bar template; module content goes into contentBox, not
        // through setContentView.
        super.setContentView(R.layout.bottom_bar_template);
        bottomBar = (LinearLayout) findViewById(R.id.bottomBar);
        contentBox = (ViewGroup) findViewById(R.id.contentBox);
    }

    /**
     * Adds a tab to the bottom bar for each element and selects the first one.
     * 
     * @param tabElements
     */
    public void addTabs(final List<TabElement> tabElements) {

        // An empty list adds nothing and only shows a toast.
        if (tabElements.size() != 0) {
            for (int i = 0; i < tabElements.size(); i++) {

                final TabElement tabElement = tabElements.get(i);

                View bottomTabView = inflater.inflate(R.layout.bottom_bar_tabelement, bottomBar, false);
                tabElement.rootView = bottomTabView;

                ImageView icon = (ImageView) bottomTabView.findViewById(R.id.icon);
                tabElement.iconView = icon;

                TextView title = (TextView) bottomTabView.findViewById(R.id.tab_title);
                tabElement.titleView = title;

                // A StateListDrawable uses the first matching state, so pressed or focused shows
                // the passive icon and any other state shows the selected one. selectTab replaces
                // this drawable for every tab as soon as the first tab is clicked.
                StateListDrawable off2onState = new StateListDrawable();
                off2onState.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(tabElement.iconResPassive));
                off2onState.addState(new int[] { android.R.attr.state_focused }, getResources().getDrawable(tabElement.iconResPassive));
                off2onState.addState(new int[] {}, getResources().getDrawable(tabElement.iconResSelected));
                icon.setImageDrawable(off2onState);

                title.setText(tabElement.titleRes);

                bottomTabView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        selectTab(tabElements, tabElement);
                        // Set after selectTab, so it names the tab now being shown.
                        activeModuleTitleRes = tabElement.titleRes;
                    }
                });

                bottomBar.addView(bottomTabView);

                // Separators go only between tabs. For example, three tabs give bar children tab,
                // separator, tab, separator, tab.
                if (i != tabElements.size() - 1) {
                    View separator = new View(this);
                    separator.setLayoutParams(new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
                    separator.setBackgroundColor(0xFFFFFFFF);

                    bottomBar.addView(separator);
                } else {
                    // Select the first tab; a single tab hides the bar
                    bottomBar.getChildAt(0).performClick();
                    if (tabElements.size() == 1) {
                        bottomBar.getLayoutParams().height = 0;
                    }
                }

            }
        } else {
            Toast.makeText(this, "Make some tabs", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Marks tabElement as active and every other tab as passive, then shows its fragment. The
     * chosen tab gets the on_to_off background and text colours and an icon that flips to passive
     * while pressed; the others get the reverse. The tab must be one that addTabs filled, or its
     * views are null.
     */
    @SuppressWarnings("deprecation")
    public void selectTab(final List<TabElement> tabElements, final TabElement tabElement) {
        /*
         * Close keyboard if the user selects another tab element.
         */
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);

        tabElement.rootView.setBackgroundResource(R.drawable.clickable_bottombar_on_to_off);
        tabElement.titleView.setTextColor(getResources().getColorStateList(R.drawable.textcolor_bottombar_off_to_on));
        @SuppressWarnings("deprecation")
        StateListDrawable off2onState = new StateListDrawable();
        off2onState.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(tabElement.iconResPassive));
        off2onState.addState(new int[] { android.R.attr.state_focused }, getResources().getDrawable(tabElement.iconResPassive));
        off2onState.addState(new int[] {}, getResources().getDrawable(tabElement.iconResSelected));
        tabElement.iconView.setImageDrawable(off2onState);

        for (int e = 0; e < tabElements.size(); e++) {

            TabElement localTabElement = tabElements.get(e);
            // TabElement does not override equals, so this compares identity; the chosen element
            // must be the same object as one in the list.
            if (!localTabElement.equals(tabElement)) {
                localTabElement.rootView.setBackgroundResource(R.drawable.clickable_bottombar_off_to_on);
                localTabElement.titleView.setTextColor(getResources().getColorStateList(R.drawable.textcolor_bottombar_on_to_off));

                StateListDrawable on2offState = new StateListDrawable();
                on2offState.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(localTabElement.iconResSelected));
                on2offState.addState(new int[] { android.R.attr.state_focused }, getResources().getDrawable(localTabElement.iconResSelected));
                on2offState.addState(new int[] {}, getResources().getDrawable(localTabElement.iconResPassive));
                localTabElement.iconView.setImageDrawable(on2offState);
            }
        }

        FragmentTransaction tx = fragmentManager.beginTransaction();
        tx.replace(R.id.contentBox, tabElement.fragment);
        // commitAllowingStateLoss lets the swap commit even after the activity has saved its
        // state, at the cost of that swap not being restored.
        tx.commitAllowingStateLoss();

        if (tabElement.clickAction != null) {
            // The action is posted rather than run directly, so it runs on a later pass of the
            // main loop, outside this click.
            clickHandler.post(tabElement.clickAction);
        }
    }

    /**
     * Does the same restyling and fragment swap as the two-argument selectTab, except that
     * customAction is posted in place of the tab's own clickAction, which is not run here.
     */
    @SuppressWarnings("deprecation")
    public void selectTab(final List<TabElement> tabElements, final TabElement tabElement, final Runnable customAction) {
        /*
         * Close keyboard if the user selects another tab element.
         */
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);

        tabElement.rootView.setBackgroundResource(R.drawable.clickable_bottombar_on_to_off);
        tabElement.titleView.setTextColor(getResources().getColorStateList(R.drawable.textcolor_bottombar_off_to_on));
        @SuppressWarnings("deprecation")
        StateListDrawable off2onState = new StateListDrawable();
        off2onState.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(tabElement.iconResPassive));
        off2onState.addState(new int[] { android.R.attr.state_focused }, getResources().getDrawable(tabElement.iconResPassive));
        off2onState.addState(new int[] {}, getResources().getDrawable(tabElement.iconResSelected));
        tabElement.iconView.setImageDrawable(off2onState);

        for (int e = 0; e < tabElements.size(); e++) {

            TabElement localTabElement = tabElements.get(e);
            if (!localTabElement.equals(tabElement)) {
                localTabElement.rootView.setBackgroundResource(R.drawable.clickable_bottombar_off_to_on);
                localTabElement.titleView.setTextColor(getResources().getColorStateList(R.drawable.textcolor_bottombar_on_to_off));

                StateListDrawable on2offState = new StateListDrawable();
                on2offState.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(localTabElement.iconResSelected));
                on2offState.addState(new int[] { android.R.attr.state_focused }, getResources().getDrawable(localTabElement.iconResSelected));
                on2offState.addState(new int[] {}, getResources().getDrawable(localTabElement.iconResPassive));
                localTabElement.iconView.setImageDrawable(on2offState);
            }
        }

        FragmentTransaction tx = fragmentManager.beginTransaction();
        tx.replace(R.id.contentBox, tabElement.fragment);
        tx.commitAllowingStateLoss();

        if (customAction != null) {
            clickHandler.post(customAction);
        }
    }

    /**
     * Replaces the content fragment without touching tab styling, so the currently highlighted tab
     * stays highlighted.
     */
    public void dropInFragment(Fragment fragment) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.contentBox, fragment);
        ft.commitAllowingStateLoss();
    }

}
