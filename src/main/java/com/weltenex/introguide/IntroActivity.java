/*
 * Shows the pages in the static helpPages array in a ViewPager, with an IndicatorBar that follows
 * the selected page. Tapping the skip text or pressing back opens the dashboard activity, passes
 * on the loginSuccess extra (false if it is absent) and finishes this activity. helpPages must be
 * assigned before onCreate runs, because its length sets both the indicator length and the
 * adapter's page count.
 */
package com.weltenex.introguide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.analytics.Log;
import com.weltenex.config.ApplicationConfiguration;

public class IntroActivity extends Activity{

    public static HelpPage[] helpPages = null;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.activity_intro_guide);

        ImageView slideMenuLogo = (ImageView) findViewById(R.id.slideMenuLogo);
        // The logo view is made visible only when the configuration supplies a non-zero drawable
        // id; 0 is the default.
        int logoRes = ApplicationConfiguration.getInt("slide_menu.logo", 0);
        if (logoRes != 0){
            slideMenuLogo.setVisibility(View.VISIBLE);
            slideMenuLogo.setImageResource(logoRes);
        }

        findViewById(R.id.intro_skip_text).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent i = new Intent(IntroActivity.this, WelteNexApplication.getDashboardActivityClass());
                i.putExtra("loginSuccess", getIntent().getBooleanExtra("loginSuccess", false));
                startActivity(i);
                finish();
            }
        });

        ViewPager pager = (ViewPager) findViewById(R.id.help_pager);
        // ViewPager raises a limit below 1 to 1, so the neighbouring pages are still kept in
        // memory.
        pager.setOffscreenPageLimit(0);

        HelpPagerAdapter helpadatper = new HelpPagerAdapter();
        final IndicatorBar indexBar = (IndicatorBar) findViewById(R.id.indicator_bar_view);
        // The indicator starts at page 0, and onPageSelected keeps it in step with the pager.
        indexBar.setLength(helpPages.length);
        indexBar.setIndex(0);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrollStateChanged(int state){
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){
            }

            @Override
            public void onPageSelected(int position){

                indexBar.setIndex(position);
            }
        });
        pager.setAdapter(helpadatper);

    }

    @Override
    public void onBackPressed(){
        // Back does not simply close the guide; like the skip text, it opens the dashboard and
        // passes on loginSuccess.
        Intent i = new Intent(IntroActivity.this, WelteNexApplication.getDashboardActivityClass());
        i.putExtra("loginSuccess", getIntent().getBooleanExtra("loginSuccess", false));
        startActivity(i);
        finish();
    }

    private class HelpPagerAdapter extends PagerAdapter{

        @Override
        public int getCount(){
            return helpPages.length;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position){
            // Each page is inflated fresh without being attached and filled from
            // helpPages[position]. It is then added to the container and returned as the key that
            // isViewFromObject compares by identity.
            View topHelpPage = getLayoutInflater().inflate(R.layout.intro_guide_base, collection, false);

            TextView title = (TextView) topHelpPage.findViewById(R.id.intro_guide_page_title);
            TextView intro = (TextView) topHelpPage.findViewById(R.id.intro_guide_page_intro);
            ImageView image = (ImageView) topHelpPage.findViewById(R.id.intro_guide_page_image);

            title.setText(helpPages[position].title);
            intro.setText(helpPages[position].intro);
            // An Error thrown while loading the image is caught and logged, so the page still
            // shows its title and intro.
            try{
                image.setImageResource(helpPages[position].imageRes);
            }catch(Error e){
                Log.e("", "", e);
            }

            collection.addView(topHelpPage, 0);
            return topHelpPage;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view){
            // Removes the same view that instantiateItem added and returned.
            collection.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object){
            return view == object;
        }

        @Override
        public void finishUpdate(ViewGroup container){

        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader){

        }

        @Override
        public Parcelable saveState(){
            // No pager state is saved, and restoreState ignores whatever it is given.
            return null;
        }

        @Override
        public void startUpdate(ViewGroup container){

        }
    }
}
