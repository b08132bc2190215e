/*
 * Shows a single daily food summary page inside a ViewPager. The constructor captures the summary,
 * the calculator and the earned fields. When the pager asks for the page, instantiateItem inflates
 * the layout and setupEventView fills it, after findViews stores the needed child views in fields.
 * The view itself is returned as the page key. Because getItemPosition returns POSITION_NONE, a
 * data-set change makes the pager drop the page through destroyItem and build it again, which
 * reruns the filling.
 */
package com.weltenex.modules.dindag.kost;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.weltenex.dashboard_swipe.views.ArcImageWithInFrontOvershootView;
import com.weltenex.dashboard_swipe.views.CircleTextView;
import com.weltenex.tools.BonusPointCalculator;

import java.text.SimpleDateFormat;

import org.joda.time.DateMidnight;

public class DayFoodSummaryPagerAdapter extends PagerAdapter {
    
    static SimpleDateFormat weekdayAndDateFormatter = new SimpleDateFormat("EE, dd MMM yy", WelteNexApplication.getLocale());

    DecimalFormatter decimalFormatter = new DecimalFormatter("#");
    Context mContext;
    
    DietOnDaysOverviewFragment.FoodSummary foodSummary;
    DateMidnight dateTime;
    BonusPointCalculator bonusPointCalculator;
    
    private RelativeLayout summarybarContainer;
    private CircleTextView circleTextView;
    private TextView timeValueText;
    private ArcImageWithInFrontOvershootView arcImageView;
    private TextView daySummaryTitle;
    private TextView caloriesUsedText;
    private TextView caloriesLeftText;
    private TextView daySummaryCalories;
    private ImageView caloriesIcon;
    private TextView daySummaryDistance;
    private ImageView distanceIcon;
    double fieldsEarned;
    
    /**
     * Values are only read when the page is built, so a change to them shows only after the page
     * is rebuilt.
     */
    public DayFoodSummaryPagerAdapter(Context base, DateMidnight dateJodaTime, BonusPointCalculator bonusPointCalculator, DietOnDaysOverviewFragment.FoodSummary foodSummary, double fieldsEarned) {        
        mContext = base;
        this.foodSummary = foodSummary;
        this.dateTime = dateJodaTime;
        this.bonusPointCalculator = bonusPointCalculator;
        this.fieldsEarned = fieldsEarned;
    }

    @Override
    public int getCount() {
        // Exactly one page exists, so the position argument is never consulted in instantiateItem
        // or destroyItem.
        return 1;
    }

    @Override
    public Object instantiateItem(View collection, int position) {

        final View loadView = View.inflate(mContext, R.layout.viewpage_day_food_sommary, null);

        // The views are filled before the page is attached, and index 0 is enough because the
        // pager holds only this one page.
        setupEventView(loadView);
        ((ViewPager) collection).addView(loadView, 0);

        return loadView;
    }

    private void findViews(View rootView)
    {
        // These field assignments must happen before setupEventView touches the views, which is
        // why it calls this first.
        summarybarContainer = (RelativeLayout) rootView.findViewById(R.id.summarybar_container);
        circleTextView = (CircleTextView) rootView.findViewById(R.id.circle_view);
        arcImageView = (ArcImageWithInFrontOvershootView) rootView.findViewById(R.id.circle_percent_view);
        daySummaryTitle = (TextView) rootView.findViewById(R.id.daySummaryTitle);
        caloriesUsedText = (TextView) rootView.findViewById(R.id.calories_used_text);
        caloriesLeftText = (TextView) rootView.findViewById(R.id.calories_left_text);
    }
    
    private void setupEventView(View eventView) {
        findViews(eventView);
        
        circleTextView.setDarkText(true, false);
        // Percentage used: with fieldsUsed 6 and fieldsTotal 8 this gives 75, shown with the label
        // "procent".
        circleTextView.setDisplayedData(decimalFormatter.format(foodSummary.fieldsUsed/foodSummary.fieldsTotal*100d), "procent");
        // Both arc fractions divide by fieldsTotal, so earned 2 of 8 gives 0.25 next to the used
        // fraction 0.75.
        arcImageView.setPercent((float) (foodSummary.fieldsUsed/foodSummary.fieldsTotal) , (float) (fieldsEarned/foodSummary.fieldsTotal), true);
        
        daySummaryTitle.setText("Dagens forbrug");
        caloriesUsedText.setText(bonusPointCalculator.translateFieldsToEnergyburn(foodSummary.fieldsUsed));
        caloriesLeftText.setText(bonusPointCalculator.translateFieldsToEnergyburn(foodSummary.fieldsLeft));
    }
    
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // An identity check works because instantiateItem returns the page view itself as the key.
        return view == (View) object;
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {

        ((ViewPager) collection).removeView((View) view);
    }

    @Override
    public void finishUpdate(View view) {
    }

    @Override
    public void restoreState(Parcelable p, ClassLoader c) {
    }

    @Override
    public Parcelable saveState() {
        // Returning null means the pager keeps no adapter state when it is recreated.
        return null;
    }

    @Override
    public void startUpdate(View view) {
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged destroy and re-instantiate the page instead of
        // keeping the old view.
        return POSITION_NONE;
    }
}
