/*
 * Screen that lists social posts, filtered either to one selected group or to the groups chosen in
 * the right-side settings fragment, with an inline composer for starting a new thread. onCreate
 * reads intent extras, inflates the layout, looks up views, wires listeners and the composer, then
 * starts a groups sync whose completion re-applies the filter to the post list fragment. Group
 * selection lives in mSingleGroupSelectedId and mSingleGroupSelected; group clicks, the close link
 * and the back button change it and then call updateGroups, which toggles the single-group banner,
 * the send-to spinner and the composer. showWritePost and hideWritePost switch the composer
 * between a compact field and a full editor.
 */
package com.weltenex.modules.social;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.analytics.Log;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.entities.EntityContent;
import com.weltenex.content.social.AttachmentsContent;
import com.weltenex.content.social.GroupsContent;
import com.weltenex.content.sync.AsyncSyncTask;
import com.weltenex.content.sync.userdata.GroupsSynchronizer;
import com.weltenex.modules.social.ui.UserGroupsSpinner;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFEditText;
import com.weltenex.ui.MFTextView;
import com.weltenex.webservice.WebserviceCallError;

import java.util.HashSet;
import java.util.Set;

public class ViewPostsActivity extends MFActivity implements ViewPostsSettingsFragment.Callbacks, PostListFragment.Callbacks, View.OnClickListener, View.OnFocusChangeListener {

	public static final String CONFIG_SPECIAL_GROUPS = "config_special_group_settings";
	/**
	 * Static flag refreshed from configuration in every onCreate, so it holds the value read by
	 * the most recently created instance.
	 */
	public static boolean specialGroups = false;
	
	public static final String EXTRA_START_WRITING = "start_writing";
	public static final String EXTRA_ATTACHMENT_ENTITY_CODE = "attachment_entity_code";
	public static final String EXTRA_ATTACHMENT_ENTITY_ID = "attachment_entity_id";

	/**
	 * Set only when the intent carries both attachment extras; its presence decides whether the
	 * attachments area is shown and whether a new thread is sent with an attachment.
	 */
	private EntityContent.Entity mNewThreadAttachment = null;
	private boolean mStartWriting = false;
	
	private RelativeLayout rootView;
	private ViewPostsSettingsFragment mSettingsFragment;

    private LinearLayout layoutSingleGroup;
    private MFTextView txtSingleGroupText, txtLinkCloseGroup;

	private FrameLayout layoutWritePost;
	private MFEditText edtWriteShort;
	private RelativeLayout layoutWriteFull;
	private MFEditText edtWriteFull;
	private MFButton btnSend;
	private RelativeLayout layoutSendTo;
	private UserGroupsSpinner spinnerSendTo;
	private RelativeLayout layoutAttachments;
	private LinearLayout layoutAttachmentLinks;
	
	private PostListFragment postListFragment;

	private Set<Long> mGroupIds = null;
	/**
	 * singleGroupSelected keeps the id only when the group could be loaded, so a non-null id set
	 * there comes with a non-null group.
	 */
	private Long mSingleGroupSelectedId = null;
	private GroupsContent.DebatGroup mSingleGroupSelected = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		specialGroups = ApplicationConfiguration.getBoolean(CONFIG_SPECIAL_GROUPS, false);
		
		// Both extras are required; with only one present no attachment is looked up, and the -1
		// defaults are not reached because presence was checked first.
		if (getIntent().hasExtra(EXTRA_ATTACHMENT_ENTITY_CODE) && getIntent().hasExtra(EXTRA_ATTACHMENT_ENTITY_ID)) {
			mNewThreadAttachment = app.content.entities.getEntityFromId(getIntent().getIntExtra(EXTRA_ATTACHMENT_ENTITY_CODE, -1), getIntent().getLongExtra(EXTRA_ATTACHMENT_ENTITY_ID, -1));
		}
		// Falls back to the field's initial false when the extra is absent.
		mStartWriting = getIntent().getBooleanExtra(EXTRA_START_WRITING, mStartWriting);

		setContentView(R.layout.activity_social_view_posts);
		actionBarSetTitle(R.string.menu_social_view_posts);

		// updateGroups reads this fragment's group ids whenever no single group is selected.
		mSettingsFragment = (ViewPostsSettingsFragment) setRightMenuFragment(ViewPostsSettingsFragment.class, null);

		// findViews must run first, because initializeViews uses every looked-up view and ends by
		// calling updateGroups.
		findViews();
        
        initializeViews();

        // When the groups sync ends, whether it succeeded or not, the post list is reloaded for
        // the current single-group selection; the error message is ignored.
        app.startSyncTask(new AsyncSyncTask.SyncDoneListener() {
			public void syncDoneOrErrorMessage(String optionalErrorMessage) {
				postListFragment.setGroupIds(mSingleGroupSelectedId);
			}
		}, new GroupsSynchronizer(app));
		
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// The spinner is released together with the activity.
		spinnerSendTo.onDestroy();
	}
	
	@Override
	public String getNameForStatistics() {
		return "Social: Læs indlæg";
	}
	
	@Override
	public void groupFilterChanged() {
		updateGroups();
	}

    /**
     * An unknown id clears the selection instead of keeping a dangling id; for example, if group
     * 42 is missing from local content, both fields become null and the general list stays
     * visible.
     */
    public void singleGroupSelected(Long group_id) {
        if (group_id == null) {
        	mSingleGroupSelected = null;
            mSingleGroupSelectedId = null;
        } else {
        	mSingleGroupSelected = app.content.social.groups.getGroup(group_id);
        	mSingleGroupSelectedId = (mSingleGroupSelected == null) ? null : group_id;
        }

        updateGroups();
    }
    
    /**
     * Visibility is reset to the default state (banner hidden, spinner shown) before any
     * single-group override, so it always reflects only the current selection.
     */
    private void updateGroups() {
        layoutSingleGroup.setVisibility(View.GONE);
        layoutSendTo.setVisibility(View.VISIBLE);
        
        Set<Long> _groupIds;
        boolean writePermission = true;
        if (mSingleGroupSelectedId != null && mSingleGroupSelected != null) {
        	_groupIds = new HashSet<Long>();
        	_groupIds.add(mSingleGroupSelectedId);
        	layoutSingleGroup.setVisibility(View.VISIBLE);
            layoutSendTo.setVisibility(View.GONE);
            // Banner text is an italic label followed by the group title, rendered as HTML.
            txtSingleGroupText.setText(Html.fromHtml(String.format("<i>%s:</i> %s", getString(R.string.view_posts_single_group_showing_only), mSingleGroupSelected.title)));
            // check permission: non-members may not write in groups of type 0
            writePermission = mSingleGroupSelected.isUserMember(ViewPostsActivity.this, app.getUserId_2()) || mSingleGroupSelected.typeId != 0;
        } else {
        	// A null set from the settings fragment is replaced with an empty set below.
        	_groupIds = mSettingsFragment.getGroupIds();
        }
        if (_groupIds == null) _groupIds = new HashSet<Long>();
        // The composer can only be hidden while a single group is shown; with no single group
        // writePermission stays true.
        layoutWritePost.setVisibility(!writePermission ? View.GONE : View.VISIBLE);
        Log.i("", "GET GROUP RESULTS2: " + _groupIds.size());
        // The post list receives only the single-group id, which is null when the general filter
        // applies.
        postListFragment.setGroupIds(mSingleGroupSelectedId);
    }
    
	@Override
	public void onBackPressed() {
		// Back first leaves single-group view, and only a second press with no group selected
		// closes the activity.
		if (mSingleGroupSelectedId != null) {
			singleGroupSelected(null);
		} else {
			super.onBackPressed();
		}
	}
    
	
	@Override
	public void postClicked(GroupsContent.DebatTopic post) {
		Intent intent = new Intent(this, ViewPostCommentsActivity.class);
		intent.putExtra(ViewPostCommentsActivity.EXTRA_THREAD_ID, post.id);
		startActivity(intent);
	}

	@Override
	public void groupClicked(long group_id) {
		singleGroupSelected(group_id);
	}
	
	@Override
	public void scrolled() {
		// Scrolling collapses the full editor only when it holds nothing but whitespace, so typed
		// text is not lost.
		if (layoutWriteFull.getVisibility() == View.VISIBLE) {
			if (edtWriteFull != null && TextUtils.isEmpty(edtWriteFull.getText().toString().trim())) {
				hideWritePost();
			}
		}
	}
	
	private void initializeViews() {
		btnSend.setOnClickListener(this);
		edtWriteShort.setOnFocusChangeListener(this);
        txtLinkCloseGroup.setOnClickListener(this);
        // The close link shows the localized close word underlined inside parentheses.
        txtLinkCloseGroup.setText(Html.fromHtml(String.format("<u>(%s)</u>", getString(R.string.close))));

		// EXTRA_START_WRITING opens the full editor at once; otherwise the compact field is shown.
		if (mStartWriting) {
			showWritePost();
		} else {
			hideWritePost();
		}
		
		layoutAttachments.setVisibility((mNewThreadAttachment == null) ? View.GONE : View.VISIBLE);

		// Send stays disabled while the full editor is empty or whitespace-only.
		edtWriteFull.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
                String x = s.toString().trim();
                btnSend.setEnabled(!TextUtils.isEmpty(x));
            }
            public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void  onTextChanged(CharSequence s, int start, int before, int count){}
		});
		

        updateAttachments();
        mGroupIds = app.content.social.groups.getFilteredGroupIds();
        updateGroups();
	}
	
	/**
	 * Rebuilds the area from scratch by hiding it and removing old links, then shows one link for
	 * mNewThreadAttachment if present; a null link leaves the area visible but empty.
	 */
	private void updateAttachments() {
        layoutAttachments.setVisibility(View.GONE);
        layoutAttachmentLinks.removeAllViews();
        if (mNewThreadAttachment != null) {
        	layoutAttachments.setVisibility(View.VISIBLE);

            View attachment = AttachmentsContent.getAttachmentLink(this, app, getLayoutInflater(), mNewThreadAttachment, true, layoutAttachmentLinks);
            if (attachment != null) {
            	layoutAttachmentLinks.addView(attachment);
            }
        }
	}
	
	private void findViews() {
		rootView = (RelativeLayout) findViewById(R.id.rootView);
        layoutSingleGroup = (LinearLayout) findViewById(R.id.layoutSingleGroup);
        txtSingleGroupText = (MFTextView) findViewById(R.id.txtSingleGroupText);
        txtLinkCloseGroup = (MFTextView) findViewById(R.id.txtLinkCloseGroup);
		layoutWritePost = (FrameLayout) findViewById(R.id.layoutWritePost);
		edtWriteShort = (MFEditText) findViewById(R.id.edtWriteShort);
		layoutWriteFull = (RelativeLayout) findViewById(R.id.layoutWriteFull);
		edtWriteFull = (MFEditText) findViewById(R.id.edtWriteFull);
		btnSend = (MFButton) findViewById(R.id.btnSend);
		layoutSendTo = (RelativeLayout) findViewById(R.id.layoutSendTo);
		spinnerSendTo = (UserGroupsSpinner) findViewById(R.id.spinnerSendTo);
		layoutAttachments = (RelativeLayout) findViewById(R.id.layoutAttachments);
		layoutAttachmentLinks = (LinearLayout) findViewById(R.id.layoutAttachmentLinks);

		// The post list is a fragment declared in the layout, looked up through the support
		// fragment manager.
		postListFragment = (PostListFragment) getSupportFragmentManager().findFragmentById(R.id.postListFragment);
	}

	@Override
	public void onClick(View v) {
		if (v == btnSend) {
			btnSendClicked();
		} else if (v == txtLinkCloseGroup) {
			// Clears the id, refreshes the views, then tells the settings fragment that
			// single-group view was closed.
			mSingleGroupSelectedId = null;
            updateGroups();
            mSettingsFragment.closeSingleGroup();
		}
	}

	private void btnSendClicked() {
		// Disabled at once to block repeated taps; it is enabled again by the failure callback or
		// by the next edit of the text.
		btnSend.setEnabled(false);

        // The spinner check runs before the target is chosen, so posting needs a spinner group
        // even while a single group is shown; without one a centered toast is shown.
        if (spinnerSendTo.getSelectedGroup() == null) {
            Toast toast = Toast.makeText(ViewPostsActivity.this, R.string.must_me_memeber_of_group, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            // A selected single group takes precedence over the spinner's choice as the target
            // group.
            long sendToGroupId = (mSingleGroupSelectedId != null) ? mSingleGroupSelectedId : spinnerSendTo.getSelectedGroup().id;
            String x = edtWriteFull.getText().toString().trim();

            if (!TextUtils.isEmpty(x)) {
                // Sends the trimmed text as a new thread, with the attachment as a one-element
                // array or null; success collapses the editor, failure reports the error and
                // re-enables send.
                app.content.social.groups.sendComment(this, x, sendToGroupId, -1, false, (mNewThreadAttachment != null) ? new EntityContent.Entity[] { mNewThreadAttachment } : null, new GroupsContent.SendCommentCallback() {
                    @Override
                    public void commentSent() {
                        hideWritePost();
                        btnSend.setEnabled(false);
                    }

                    @Override
                    public void commentSendingFailed(WebserviceCallError error) {
                        app.informUserOfError(ViewPostsActivity.this, error);
                        btnSend.setEnabled(true);
                    }
                });
            }
        }
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Focusing the compact field opens the full editor; losing focus does nothing.
		if (v == edtWriteShort && hasFocus) {
			showWritePost();
		}
	}

	/**
	 * Hides the keyboard, clears the text and restores the compact field, then moves focus to the
	 * root view so the compact field does not hold focus.
	 */
	private void hideWritePost() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edtWriteFull.getWindowToken(), 0);
		edtWriteFull.setText("");
		edtWriteShort.setVisibility(View.VISIBLE);
		layoutWriteFull.setVisibility(View.GONE);
		rootView.requestLayout();
		btnSend.setEnabled(false);
		rootView.requestFocus();
	}

	/**
	 * Swaps in the full editor, focuses it and asks the input method to show the keyboard; send
	 * starts disabled until text is typed.
	 */
	private void showWritePost() {
		edtWriteShort.setVisibility(View.GONE);
		layoutWriteFull.setVisibility(View.VISIBLE);
		rootView.requestLayout();
		btnSend.setEnabled(false);

		edtWriteFull.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	}
}
