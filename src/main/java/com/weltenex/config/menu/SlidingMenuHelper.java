/*
 * Builds and runs the sliding side menu of an MFActivity. The constructor configures the
 * SlidingMenu, finds the menu views, and creates one row for each visible configured entry; an
 * entry may carry a collapsible group of sub-rows. Clicks on rows go to MenuItem and MenuSubItem,
 * which open the target through itemSelected and record the choice with setSelectedItem. The
 * expand, collapse and selection methods then keep highlights, arrows and open groups consistent.
 * Search-box text filters the rows, opening the menu clears the search, scrolls to the selection
 * and refreshes counters, and a broadcast rebuilds the rows.
 */
package com.weltenex.config.menu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.AboutActivity;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.analytics.Log;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.sync.SynchronizerHelper;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.animation.Animate;
import com.weltenex.ui.animation.VerticalExpandAnimation;
import com.weltenex.ui.fragment.SearchBoxFragment;
import com.slidingmenu.lib.SlidingMenu;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Manage all logic of menu items
 *
 */
public class SlidingMenuHelper implements SearchBoxFragment.SearchBoxFragmentListener, View.OnClickListener, SlidingMenu.OnOpenListener, SlidingMenu.OnCloseListener, SynchronizerHelper.SynchronizeDataCallback{
	
	/**
	 * Configuration key whose int value is a drawable resource id for the menu logo; the value 0
	 * means no logo is set.
	 */
	public static final String CONFIG_MENU_LOGO = "slide_menu.logo";

    /**
     * Duration of the animations that expand and collapse a group of sub-rows, used only when a
     * collapse or expand is animated.
     */
    private static final long EXPAND_COLLAPSE_ANIMATION_DURATION_MILLIS = 500;

    private final MFActivity activity;

	//Search
	private SearchBoxFragment searchBox;
	
	//Currently selected item
	private MFMenuItem mSelectedItem;
	/**
	 * Group whose sub-rows the user opened by tapping it, or null; refreshItemsSelectedState
	 * highlights this group instead of the one holding the selection.
	 */
	private MenuItem mExpandedItem;
	/**
	 * Top-level rows in configuration order, holding only entries visible for the app; buildMenu
	 * refills the list and every loop in this class walks it in that order.
	 */
	private List<MenuItem> menuItems;

    private ScrollView scrollViewMenu;
	private RelativeLayout relativeLayoutMenu;
	
	private int itemDividerColor;
	private int subitemMarginLeft;
	private int subitemDividerColor;
	private int subitemDividerLeftMarginColor;
	private int dividerHeight;
	private int itemHeight;
    private ImageView slideMenuLogo;
    private ImageView imgAbout;

    private boolean menuInitialized;
    private ImageView imgRefresh;
    private ProgressBar progressRefresh;
    private BroadcastReceiver mSyncBroadcastReceiver;



    /**
	 * Constructor
	 * @param activity
	 */
	public SlidingMenuHelper(MFActivity activity) {
        // Created before anything else so that onOpen can post deferred work to the thread that
        // builds this helper.
        handler = new Handler();
		this.activity = activity;
		mExpandedItem = null;
		menuItems = new LinkedList<MenuItem>();
		
		// Set fragment for the left menu
		activity.setBehindContentView(R.layout.menu_slide);
		// Customize the SlidingMenu
		activity.getSlidingMenu().setBehindOffsetRes(R.dimen.actionbar_home_width);
		// A scroll scale of 0 keeps the menu behind still while the content above slides open.
		activity.getSlidingMenu().setBehindScrollScale(0f);
		activity.getSlidingMenu().setShadowDrawable(R.drawable.menu_slide_shadow);
		activity.getSlidingMenu().setShadowWidthRes(R.dimen.menu_slide_shadow_width);
		activity.getSlidingMenu().setOnOpenListener(this);
        activity.getSlidingMenu().setOnCloseListener(this);
        activity.getSlidingMenu().setFadeEnabled(false);
        // With margin touch mode, a swipe opens the menu only when it starts at the screen edge.
        activity.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        // The menu views must exist before the rebuild broadcast can arrive, because buildMenu
        // writes into relativeLayoutMenu.
        initializeMenu();
        // Any broadcast with this action clears menuBuilt and rebuilds the rows from
        // ApplicationConfiguration.
        activity.registerReceiver(rebuildReciever, new IntentFilter("action.rebuild.menu"));
    }

	/**
	 * Caches pixel sizes and colours once, because addMenuItem and addMenuSubItem read them for
	 * every row and divider they create.
	 */
	private void initializeValues() {
        final Resources res=activity.getResources();
        dividerHeight = res.getDimensionPixelSize(R.dimen.menu_slide_item_divider_height);
		itemHeight = res.getDimensionPixelSize(R.dimen.menu_slide_item_height);
		itemDividerColor=res.getColor(R.color.menu_slide_item_divider);
		subitemDividerColor=res.getColor(R.color.menu_slide_subitem_divider);
		subitemDividerLeftMarginColor=res.getColor(R.color.menu_slide_subitem_leftmargin_divider);
		subitemMarginLeft = activity.getResources().getDimensionPixelSize(R.dimen.menu_slide_subitem_margin_left);
	}
	
	/**
	 * Guarded by menuInitialized so that view lookup, row creation and listener setup run at most
	 * once for each helper.
	 */
	private void initializeMenu(){
        if(!menuInitialized){
            menuInitialized=true;
            initializeValues();
            // Set content for the menu
            TextView menuHeadline=(TextView) activity.findViewById(R.id.slideMenuLogoText);
            menuHeadline.setText(Html.fromHtml(activity.getString(R.string.menu_slide_logo_text)));
            slideMenuLogo=(ImageView) activity.findViewById(R.id.slideMenuLogo);
            searchBox=(SearchBoxFragment) activity.getSupportFragmentManager().findFragmentById(R.id.slideMenuSearchBoxFragment);
            scrollViewMenu=(ScrollView) activity.findViewById(R.id.slideMenuScrollViewMenu);
            relativeLayoutMenu=(RelativeLayout) activity.findViewById(R.id.slideMenuRelativeLayoutMenu);        
            // A logo is shown only when the configuration supplies a non-zero resource id;
            // otherwise the logo view keeps whatever the layout defines.
            int logoRes=ApplicationConfiguration.getInt(CONFIG_MENU_LOGO, 0);
            if(logoRes!=0){
                slideMenuLogo.setVisibility(View.VISIBLE);
                slideMenuLogo.setImageResource(logoRes);
            }
            buildMenu();     
            // Re-applies a selection recorded before the rows existed, so highlight and expansion
            // match it.
            if(this.mSelectedItem!=null){
                setSelectedItem(mSelectedItem);
            }
            searchBox.setListener(this);
            initializeAboutButton();
            initializeRefreshButton();
        }
    }

	private void initializeAboutButton() {
			imgAbout=(ImageView) activity.findViewById(R.id.slideMenuImgAbout);
			imgAbout.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					Intent i=new Intent(activity, AboutActivity.class);
					activity.startActivity(i);					
				}
			});
	}

	/**
	 * The refresh image is hidden and only the progress bar reflects sync state;
	 * refreshSyncButtonState sets that bar from the current sync flag.
	 */
	private void initializeRefreshButton() {
        imgRefresh=(ImageView) activity.findViewById(R.id.slideMenuImgRefresh);
        progressRefresh=(ProgressBar) activity.findViewById(R.id.slideMenuRefreshProgress);
        imgRefresh.setVisibility(View.GONE);         
        imgRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        mSyncBroadcastReceiver=SynchronizerHelper.createBroadcastReceiver(this);
        refreshSyncButtonState();
    }
    
    @Override
    public void onSynchronizeDataStarted() {
    }

    /**
     * A progress event that arrives while the bar is hidden is handled as a start, so a sync that
     * began before this helper existed is still picked up.
     */
    @Override
    public void onSynchronizeDataProgress(int finished, int total) {
    	if(progressRefresh.getVisibility()==View.GONE){
    		onSynchronizeDataStarted();
    	}
    }

    @Override
    public void onSynchronizeDataComplete() {
    	progressRefresh.setVisibility(View.GONE);
    }

    /**
     * A failed sync resets the indicator the same way a finished one does, by hiding the progress
     * bar.
     */
    @Override
    public void onSynchronizeDataFailure() {
        onSynchronizeDataComplete();
    }

    /**
     * Handles clicks on top-level rows. The row that owns the clicked view handles the click
     * itself, and outside search mode every other group collapses with animation, so at most one
     * group stays open from taps.
     */
    public void onClick(View v) {
        for(MenuItem item : menuItems){
            if(item.holder.layout==v ){
                item.onClick(v);
            }else if(!isInSearchMode()){
                item.collapseSubItems(true);
            }
        }
    }
    
    public void onResume() {
        refreshSyncButtonState();
    }

    /**
     * Runs only after initializeMenu, because the progress bar is looked up there and is null
     * before it. The static sync flag chooses between the started and complete handlers.
     */
    private void refreshSyncButtonState() {
        if(menuInitialized){
            if(SynchronizerHelper.sIsSynchronizing){
                onSynchronizeDataStarted();
            }else{
                onSynchronizeDataComplete();
            }
        }
    }
    
    /**
     * Both receivers are unregistered inside try blocks, because Android throws
     * IllegalArgumentException when a receiver is not registered. This way a missing registration
     * cannot crash teardown.
     */
    public void onDestroy() {   	
    	try{
    		activity.unregisterReceiver(mSyncBroadcastReceiver);
    	}catch(IllegalArgumentException e){
    		
    	}
    	try{
    		activity.unregisterReceiver(rebuildReciever);
    	}catch(Exception e){
    		
    	}
    }
	/**
	 * searchText is always trimmed, so a query of only spaces counts as not searching.
	 */
	private boolean isInSearchMode() {
        return !searchText .equals("");
    }

	//counter for attaching menu-items to the layout during setup
	private int idOfLastItem=-1;
	private int idOfLastSubItem=-1;

	/**
	 * Trimmed text of the last query; an empty string means the menu is not filtered.
	 */
	private String searchText = "";

	//search-text has changed
	@Override
	public void searchBoxTextChanged(String newText) {
		// Compares against the trimmed text, so adding or removing spaces at either end does not
		// re-filter the menu.
		if (searchText.equals(newText.trim())) {
			// do nothing
		} else {
			this.searchText = newText.trim();
			if (isInSearchMode()) {

				// Splits the lowercased query on whitespace into tokens. Every token must occur in
				// a title for it to match, so "sport news" matches "News Sport" but not "Sport".
				StringTokenizer stringTokenizer = new StringTokenizer(searchText.toLowerCase());
				String[] lowerCaseQueryTokens = new String[stringTokenizer.countTokens()];
				int index = 0;
				while (stringTokenizer.hasMoreTokens()) {
					lowerCaseQueryTokens[index] = stringTokenizer.nextToken();
					index++;
				}

				for (MenuItem item : menuItems) {

					boolean showItem = false;
					boolean expandItem = false;

					// A matching group title shows the group with all of its sub-rows.
					if (textContains(item.title, lowerCaseQueryTokens)) {
						expandItem = true;
						showItem = true;
					}

					for (MenuSubItem subItem : item.subItems) {

						boolean show = false;
						// Otherwise each sub-row is shown only if its own title matches, and the
						// group is shown when at least one of its sub-rows matches.
						if (expandItem || textContains(subItem.title, lowerCaseQueryTokens)) {
							show = true;
						}

						if (show || showItem ) {
							showItem = true;
						}

						subItem.setVisible(show);
					}
					// Expansion during search is applied without animation, and tapping a group
					// does not toggle it while searching (see MenuItem.onClick).
					if(showItem)
						item.expandSubItems(false);
					else
						item.collapseSubItems(false);

					item.setVisible(showItem);
				}
			} else {
				// Leaving search mode makes every row visible again and expands only the group
				// that is or contains the current selection.
				for (MenuItem item : menuItems) {
					item.setVisible(true);
                    boolean expanded=false;
	                if(mSelectedItem==item.item) {
                        expanded=true;
                    } else {
	                    for (MenuSubItem subItem : item.subItems) {
	                        subItem.setVisible(true);
	                        if(mSelectedItem==subItem.item)
                                expanded=true;
	                    }
                    }
	                if(expanded)
	                	item.expandSubItems(false);
	                else
	                    item.collapseSubItems(false);
				}
			}
		}
	}

    /**
     * Returns true only when the lowercased string contains every token. An empty token array
     * yields true, but this method is only reached with a non-empty query, which gives at least
     * one token.
     */
    private boolean textContains(String string, String[] lowerCaseQueryTokens) {
        string = string.toLowerCase();
        boolean found = true;
        for(String token : lowerCaseQueryTokens) {
            if (!string.contains(token)) {
                found = false;
                break;
            }
        }
        return found;
	}

	
	/**
	 * Returns the first entry with the given string resource, checking a group's sub-entries
	 * before the group itself, or null when no built row matches.
	 */
	public MFMenuItem findMenuItem(int stringRes){
        for(MenuItem menuItem:menuItems){
            if(menuItem.subItems !=null && menuItem.subItems.size()>0){
                for(MenuSubItem subItem:menuItem.subItems){
                    if(subItem.item.stringRes==stringRes){
                        return subItem.item;
                    }
                }
            }
            if(menuItem.item.stringRes==stringRes){
                return menuItem.item;
            }
        }
        return null;
    }
	
	/**
	 * Does nothing while menuBuilt is true. A group is kept only if it is visible for the app, and
	 * its sub-entries are filtered the same way. Views are attached only after the whole list is
	 * rebuilt.
	 */
	private void buildMenu(){
        if(!menuBuilt){
            menuBuilt=true;
            //create menuItems based on ApplicationConfiguration (if visible in this application)
            menuItems.clear();
            for(MFMenuItem mfItem : ApplicationConfiguration.MENU){
                MenuItem item=new MenuItem(mfItem);
                if (item.item.isVisible(((MFActivity)activity).app)) {
                    menuItems.add(item);
					if(mfItem.subItems!=null) {
						for (MFMenuItem mfSubItem : mfItem.subItems) {
							if (mfSubItem.isVisible(((MFActivity) activity).app)) {
								MenuSubItem subItem = new MenuSubItem(item, mfSubItem);
								item.subItems.add(subItem);
							}
						}
					}
                }
            }
            // Drops the rows of any earlier build before the new rows are attached.
            relativeLayoutMenu.removeAllViews();
            for(MenuItem item : menuItems){
                addMenuItem(item);
            }
        }
	}

	boolean menuBuilt =false;

	//insert mainitem into layout
	private void addMenuItem(MenuItem item) {     
        // Builds the views for one group in the order header, divider, then an optional sub-row
        // container, each placed below the one before. For the first group: header 124, divider
        // 125 below 124, container 126 below 125, and the next header goes below 126. Without
        // sub-rows, the next header goes below the divider 125.
        RelativeLayout layout = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.menu_slide_item, relativeLayoutMenu, false);
        
        //add to layout
        RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(layout.getLayoutParams());
        if(idOfLastItem== -1){
        	idOfLastItem =123; //just some id
        }else{
        	lp.addRule(RelativeLayout.BELOW, idOfLastItem);
        }      
        idOfLastItem++;
        layout.setId(idOfLastItem);
        relativeLayoutMenu.addView(layout, lp);
		
		// Assign title
        MFTextView text=(MFTextView) layout.findViewById(R.id.txt);
        text.setText(item.title);
        
        //assign icons
        ImageView iconArrowExpand=(ImageView) layout.findViewById(R.id.iconArrowExpand);
        ImageView iconArrowNext=(ImageView) layout.findViewById(R.id.iconArrowNext);
        iconArrowExpand.setVisibility(View.GONE);
        iconArrowNext.setVisibility(View.GONE);
        
        // Clicks on headers go to SlidingMenuHelper.onClick, which passes them to the right
        // MenuItem and collapses the other groups.
        layout.setOnClickListener(this);
		
		//add a visual divider
        View divider=new View(activity);
        divider.setBackgroundColor(itemDividerColor);
        RelativeLayout.LayoutParams lp1=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dividerHeight);
        lp1.addRule(RelativeLayout.BELOW, idOfLastItem);
        idOfLastItem++;
        divider.setId(idOfLastItem);
        relativeLayoutMenu.addView(divider, lp1);
		
		//add subitems
        RelativeLayout layoutSubItems=null;
        if(item.subItems.size()>0){
            // The container starts out GONE and gets its own id sequence, because RelativeLayout
            // rules refer only to siblings inside the same parent.
            layoutSubItems=new RelativeLayout(this.activity);
            RelativeLayout.LayoutParams lp2=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp2.addRule(RelativeLayout.BELOW, idOfLastItem);
            layoutSubItems.setVisibility(View.GONE);
            idOfLastItem++;
            layoutSubItems.setId(idOfLastItem);
            relativeLayoutMenu.addView(layoutSubItems,lp2);
            idOfLastSubItem=-1;
            int t=item.subItems.size();
            for(int i=0; i<t; i++){
                MenuSubItem subItem=item.subItems.get(i);
                addMenuSubItem(layoutSubItems, subItem, i==t-1);
            }
            // Closes the group with a full-width divider placed below the last sub-row, which has
            // no divider of its own.
            View subLayoutEndDivider = new View(activity);
            subLayoutEndDivider.setBackgroundColor(itemDividerColor);
            lp= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dividerHeight);
            lp.addRule(RelativeLayout.BELOW, idOfLastSubItem);
            idOfLastSubItem++;
            subLayoutEndDivider.setId(idOfLastSubItem);
            layoutSubItems.addView(subLayoutEndDivider,lp);
            iconArrowExpand.setVisibility(View.VISIBLE);
            //measure once
            layoutSubItems.measure(0, 0);	
        }else{
            iconArrowNext.setVisibility(View.VISIBLE);
        }     
        item.holder=item.new ViewHolder(layout, layoutSubItems, text, iconArrowExpand, iconArrowNext, divider);
        if(layoutSubItems!=null){
            item.holder.subItemsLayoutHeight=layoutSubItems.getMeasuredHeight();
        }
	}
	
	/**
	 * Lays out one sub-row. If another follows, it adds a short divider under the left margin and
	 * a full divider to its right. For the first sub-row: row 124, margin divider 125 below 124,
	 * divider 126 below 124 and right of 125, and the next row goes below 126.
	 */
	private void addMenuSubItem(RelativeLayout layoutSubItems, MenuSubItem item, boolean isLastSubitem){
		FrameLayout layout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.menu_slide_subitem, layoutSubItems, false);
		RelativeLayout relativeLayout=(RelativeLayout) layout.findViewById(R.id.relativeLayout);
		//LayoutParams
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, itemHeight);		
        if(idOfLastSubItem==-1){
        	idOfLastSubItem=123; //just some id
        }else{
        	lp.addRule(RelativeLayout.BELOW, idOfLastSubItem);
        }
        idOfLastSubItem++;
        layout.setId(idOfLastSubItem);		
        MFTextView text=(MFTextView) layout.findViewById(R.id.txt); 
        text.setText(item.title);
        ImageView icon=(ImageView) layout.findViewById(R.id.icon);
        layout.setOnClickListener(item);
		layoutSubItems.addView(layout,lp);	
		View dividerLeftMargin=null;
		View divider=null;
		if(!isLastSubitem){
			dividerLeftMargin=new View(activity);
			divider=new View(activity);
			// Inside this branch isLastSubitem is false, so the margin colour and the sub-row
			// divider colour are the ones applied.
			dividerLeftMargin.setBackgroundColor(isLastSubitem?itemDividerColor:subitemDividerLeftMarginColor);
			divider.setBackgroundColor(isLastSubitem?itemDividerColor:subitemDividerColor);
			RelativeLayout.LayoutParams lp1=new RelativeLayout.LayoutParams(subitemMarginLeft, dividerHeight);
	        lp1.addRule(RelativeLayout.BELOW, idOfLastSubItem);
	        idOfLastSubItem++;
	        dividerLeftMargin.setId(idOfLastSubItem);
	        layoutSubItems.addView(dividerLeftMargin,lp1);
	        lp= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dividerHeight);
	        lp.addRule(RelativeLayout.BELOW, idOfLastSubItem-1);
	        lp.addRule(RelativeLayout.RIGHT_OF, idOfLastSubItem);
	        idOfLastSubItem++;
	        divider.setId(idOfLastSubItem);
	        layoutSubItems.addView(divider,lp);
		}
		// The last sub-row stores null dividers, and MenuSubItem.setVisible checks for that.
		item.holder=item.new ViewHolder(layout, relativeLayout, text, icon, dividerLeftMargin, divider);		
	}
	
    /**
     * @return The {@link MFMenuItem} that is selected 
     */
    public MFMenuItem getSelectedItem(){
        return mSelectedItem;
    }

    /**
     * Set the selected item in the menu
     * @param itemToSelect
     */
    public void setSelectedItem(MFMenuItem itemToSelect){
        // Entries that are not selectable still run their action in itemSelected, but the previous
        // selection stays in place.
        if(itemToSelect.selectable) {
            this.mSelectedItem=itemToSelect;
            showSelectedItem();
        }
    }

    /**
     * Highlights and expands, without animation, the group that is or contains the selection,
     * collapses every other group, and marks the matching sub-row. mExpandedItem is updated only
     * when such a group exists.
     */
    private void showSelectedItem() {
        for(MenuItem item : menuItems){
            boolean expand=false;
            for(MenuSubItem subItem : item.subItems){
                if(subItem.item==mSelectedItem){
                    expand=true;
                }
            }
            if(item.item==mSelectedItem){
                expand=true;
            }
            item.setSelected(expand);
            if(expand){
            	item.expandSubItems(false);	
            	mExpandedItem=item;
            }else{
            	item.collapseSubItems(false);
            }
            for(MenuSubItem subItem : item.subItems){
                subItem.setSelected(subItem.item==mSelectedItem);
            }
        }
    }
    
	/**
	 * A sub-row's scroll position is its group header's bottom plus the top of the sub-row's inner
	 * layout. The method returns at the first sub-row match, and a group match scrolls to the
	 * header top.
	 */
	private void scrollToSelectedItem() {
		for(MenuItem item : menuItems){
            for(MenuSubItem subItem : item.subItems){
                if(subItem.item==mSelectedItem){
					scrollViewMenu.scrollTo(0, item.holder.layout.getBottom() + subItem.holder.relativeLayout.getTop());
                    return;
                }
            }
            if(item.item== mSelectedItem){
				scrollViewMenu.scrollTo(0, item.holder.layout.getTop());
            }
        }
	}
    
	/**
	 * While a group is open from a tap, only that group is highlighted. When none is open, the
	 * group that is or contains the selection is highlighted instead.
	 */
	private void refreshItemsSelectedState(){
        for(MenuItem item : menuItems){
        	boolean selected=false;
        	if(mExpandedItem==null){
            	for(MenuSubItem subItem : item.subItems){
                    if(subItem.item==mSelectedItem){
                        selected=true;
                    }
                }
                if(selected || item.item==mSelectedItem){
                	selected=true;
                }else{
                	selected=false;
                }
        	}
        	if(item==mExpandedItem || selected){
        		item.setSelected(true);
        	}else{
        		item.setSelected(false);
        	}
        }
   }
    
    /**
     * Reopening the entry that is already selected, while its activity class is the current one,
     * only closes the menu. Any other activity entry starts in a new task, and entries without an
     * activity run their runnable.
     */
    private void itemSelected(MFMenuItem item){
    	if(item!=null){
        	if(item.activityClass!=null){
        		if(item.equals(mSelectedItem) && activity.getClass().equals(item.activityClass)){
        			activity.getSlidingMenu().showContent(true);
        		}else{
        			activity.startActivityInNewTask(item);
        		}
        	}else if(item.runnable!=null){
        		item.runnable.run(this.activity);
        	}
        }        
    }
    
    /**
     * One top-level row: its configuration entry, its resolved title, its sub-rows and its views.
     * mExpanded tracks whether the sub-rows are open, and mSelected tracks the highlight.
     */
    public class MenuItem implements View.OnClickListener{
        public final MFMenuItem item;
        public final String title;
        private boolean mExpanded=false;       
        private boolean mSelected=false;
        public final List<MenuSubItem> subItems;
        public ViewHolder holder;

        public MenuItem(MFMenuItem item){
            this.item = item;
            this.title = activity.getString(item.getStringRes(((MFActivity)activity).app));
            subItems=new LinkedList<MenuSubItem>();
        }
        
        public class ViewHolder{
        	public final RelativeLayout layout;
        	public final RelativeLayout subItemsLayout;
        	public final MFTextView text;
        	public final ImageView iconArrowExpand;
        	public final ImageView iconArrowNext;        	
        	/**
        	 * Natural height of the sub-row container, measured in addMenuItem; it is the target
        	 * height of the expand animation.
        	 */
        	public int subItemsLayoutHeight;
        	public final View divider;
        	public ViewHolder(RelativeLayout layout,
        			RelativeLayout subItemsLayout,
        			MFTextView text,
        			ImageView iconArrowExpand,
        			ImageView iconArrowNext,
        			View divider){
        		this.layout=layout;
        		this.subItemsLayout=subItemsLayout; 
        		this.text=text;
        		this.iconArrowExpand=iconArrowExpand; 
        		this.iconArrowNext=iconArrowNext;
        		this.divider=divider;        		
        	}
        }
        
        /**
         * A group with sub-rows toggles open or closed unless a search is active. A row without
         * sub-rows navigates and becomes the selection.
         */
        public void onClick(View v) {
        	if(hasSubItems() && !isInSearchMode()){
                toggleSubItems();
                refreshItemsSelectedState();
            }else if(!hasSubItems()){
                itemSelected(item);
                setSelectedItem(item);
            }
        }
        
		/**
		 * Does nothing for a row without sub-rows or one already open. mExpanded is set at once,
		 * before any animation finishes.
		 */
		public void expandSubItems(boolean animate) {			
			if(hasSubItems() && !mExpanded){
				if(animate){
                    Animate.expand(holder.subItemsLayout, holder.subItemsLayoutHeight, EXPAND_COLLAPSE_ANIMATION_DURATION_MILLIS, new VerticalExpandAnimation.VerticalExpandAnimationListener() {
                        @Override
                        public void animationEnd() {
                            // After the animation, if the header-to-container span is not fully in
                            // view, the menu scrolls so its middle is centred. With top 400,
                            // bottom 800 and a view 600 tall at scroll 0, 600 is less than 800, so
                            // it scrolls to 400 + 200 − 300 = 300.
                            int stepTop=holder.layout.getTop();
                            int stepBottom=holder.subItemsLayout.getBottom();
                            int height=stepBottom-stepTop;
                            int heightScroll=scrollViewMenu.getScrollY()+scrollViewMenu.getHeight();
                            int currentScroll=scrollViewMenu.getScrollY();

                            if(currentScroll>stepTop || heightScroll<stepBottom){
                                stepTop=stepTop+height/2;
                                stepTop=stepTop-scrollViewMenu.getHeight()/2;
                                scrollViewMenu.smoothScrollTo(0, stepTop);
                            }
                        }

                        @Override
                        public void animating() {
                        }
                    });
                }else{
                    holder.subItemsLayout.setVisibility(View.VISIBLE);
                }
				mExpanded=true;
				updateView();
			}
		}
		
		public void collapseSubItems(boolean animate) {
			if(hasSubItems() && mExpanded){
				if(animate){
                    // The collapse starts from the container's current measured height rather than
                    // the stored one.
                    Animate.collapse(holder.subItemsLayout, holder.subItemsLayout.getMeasuredHeight(), EXPAND_COLLAPSE_ANIMATION_DURATION_MILLIS);
                }else{
                	holder.subItemsLayout.setVisibility(View.GONE);
                }
				mExpanded=false;
				updateView();				
			}
		}
		
		/**
		 * Chooses by the container's actual visibility and keeps mExpandedItem pointing at the
		 * group the user opened last.
		 */
		private void toggleSubItems(){
			
			if(holder.subItemsLayout.getVisibility()==View.VISIBLE){
				collapseSubItems(true);
				if(mExpandedItem==this){
					mExpandedItem = null;
				}
			}else{
				expandSubItems(true);	
				mExpandedItem = this;
			}
		}
		
		public boolean hasSubItems(){
			return subItems.size()>0;
		}
		
		public void setSelected(boolean isSelected){
			mSelected=isSelected;
			holder.layout.setSelected(isSelected);
			updateView();
		}
		
		public void setVisible(boolean visible){
			holder.layout.setVisibility(visible?View.VISIBLE:View.GONE);
			holder.divider.setVisibility(visible?View.VISIBLE:View.GONE);
		}
		
		/**
		 * Resets both arrows, then shows the expand or minimize arrow for a group, or the next
		 * arrow only on a selected row without sub-rows.
		 */
		private void updateView(){
			holder.iconArrowExpand.setVisibility(View.GONE);
			holder.iconArrowNext.setVisibility(View.GONE);
			holder.layout.setSelected(mSelected);			
			if(hasSubItems()){
				holder.iconArrowExpand.setVisibility(View.VISIBLE);
				holder.iconArrowExpand.setImageResource(mExpanded?R.drawable.menu_slide_item_minimize_arrow:R.drawable.menu_slide_item_expand_arrow);
			}else{
				if(mSelected){
					holder.iconArrowNext.setVisibility(View.VISIBLE);
				}
			}
		}
    
        /**
         * Shows the count available now, then replaces it when the updater calls back. A null
         * count shows the bare title, otherwise the title is followed by the count in brackets.
         */
        public void updateContentCounter(WelteNexApplication app) {
            if(item.hasContentCounterUpdater()){
                String cnt=item.getContentUpdater().getImidiateContentCount(app);
                holder.text.setText(title+(cnt !=null ? " ("+cnt+")" : ""));
                item.getContentUpdater().doContentUpdate(app, new ContentUpdatedListener() {
                    @Override
                    public void updateCountHappened(String contentCount) {
                        holder.text.setText(title + (contentCount !=null ? " ("+contentCount+")" : ""));
                    }
                });
            }
        }
	}
   
    /**
     * One sub-row of a group: its configuration entry, its resolved title, its selection state and
     * its views.
     */
    private class MenuSubItem implements View.OnClickListener{
        public final MenuItem parent;
        public final MFMenuItem item;
        public final String title;
        private boolean mSelected=false;
        public ViewHolder holder;

        public MenuSubItem(MenuItem parent, MFMenuItem item){
        	this.parent = parent;
            this.item = item;
            this.title = activity.getString(item.getStringRes(((MFActivity)activity).app));
        }
        
        public class ViewHolder{
        	public final FrameLayout layout;
        	public final RelativeLayout relativeLayout;
        	public final MFTextView text;
        	public final ImageView icon;  
        	public final View dividerLeftMargin;
        	public final View divider;
        	public ViewHolder(FrameLayout layout,
        			RelativeLayout relativeLayout,
        			MFTextView text,
        			ImageView icon,
        			View dividerLeftMargin,
        			View divider){
        		this.layout=layout;
        		this.relativeLayout=relativeLayout;
        		this.text=text;
        		this.icon=icon;        		
        		this.dividerLeftMargin=dividerLeftMargin;
        		this.divider=divider;
        	}
        }
        
        /**
         * A sub-row always navigates and then becomes the selection; it has no expand behaviour.
         */
        public void onClick(View v) {
        	itemSelected(item);
            setSelectedItem(item);
        }
		
		public void setSelected(boolean isSelected){
			mSelected=isSelected;
			holder.layout.setSelected(isSelected);
			updateView();
		}
		
		public void setVisible(boolean show) {
			holder.layout.setVisibility(show?View.VISIBLE:View.GONE);
			if(holder.divider!=null){
				holder.dividerLeftMargin.setVisibility(show?View.VISIBLE:View.GONE);
				holder.divider.setVisibility(show?View.VISIBLE:View.GONE);
			}	
		}
		private void updateView(){
			// The sub-row icon acts as the selection marker and is visible only while the row is
			// selected.
			holder.icon.setVisibility(mSelected?View.VISIBLE:View.GONE);
		}
    	public void updateContentCounter(WelteNexApplication app) {
            if(item.hasContentCounterUpdater()){
                String cnt=item.getContentUpdater().getImidiateContentCount(app);
                holder.text.setText(title+(cnt != null ? " ("+cnt+")" : ""));
                item.getContentUpdater().doContentUpdate(app, new ContentUpdatedListener() {
                    @Override
                    public void updateCountHappened(String contentCount) {
                        holder.text.setText(title + (contentCount != null ? " ("+contentCount+")" : ""));
                    }
                });
            }
    	}
    }

    /**
     * Clears any active search and hides the keyboard. The selection, scroll and counter refresh
     * are posted to the handler so they run on a later pass of the thread, after the current work
     * is done.
     */
    public void onOpen() {
        if(!TextUtils.isEmpty(searchText)) {
            searchBox.setText("");
        }
        if(this.activity.getCurrentFocus() != null){
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                showSelectedItem();
                scrollToSelectedItem();
                updateContentCounts();
            }
        });
    }
    
    /**
     * Refreshes every sub-row counter before its group's own counter.
     */
    protected void updateContentCounts() {
        for(MenuItem item : menuItems){
            for(MenuSubItem subItem : item.subItems){
                subItem.updateContentCounter(((MFActivity)activity).app);
            }
            item.updateContentCounter(((MFActivity)activity).app);
        }
    }

    /**
     * Clears menuBuilt first, because buildMenu skips all work while the flag is set.
     */
    BroadcastReceiver rebuildReciever=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            menuBuilt =false;
            buildMenu();
        }
    };

    private Handler handler;

    /**
     * Keyboard errors while closing are logged and swallowed, so closing the menu cannot crash the
     * activity.
     */
    public void onClose() {
		if(searchBox!=null) {
			try {
				searchBox.hideSoftKeyboard();
			} catch (Exception e) {
				Log.e("", "", e);
			}
		}
    }

}
