/*
 * Shows the comments of one discussion topic and lets the user post a new comment to it,
 * optionally carrying one attached entity. onCreate finds the topic from the thread-id extra, and
 * the group from that topic or else from the group-id extra. It closes the screen if neither is
 * found, and otherwise requests a fresh topic list for the group. While the topic is unknown
 * locally, the list and writing area stay hidden behind a refreshing view until topicRefreshed
 * finds the topic and initializeViews wires the list and editor. Writing toggles between a short
 * placeholder field and a full editor whose send button is enabled only for non-blank text.
 */
package com.weltenex.modules.social;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.analytics.Log;
import com.weltenex.content.entities.EntityContent;
import com.weltenex.content.social.AttachmentsContent;
import com.weltenex.content.social.GroupsContent;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFEditText;
import com.weltenex.webservice.WebserviceCallError;

public class ViewPostCommentsActivity extends MFActivity implements
        PostListFragment.Callbacks, View.OnClickListener,
        View.OnFocusChangeListener, GroupsContent.RefreshTopicCallback {

    /**
     * Intent extra keys read in onCreate: the thread and group ids and the attachment id are read
     * as longs, the attachment code as an int, and start_writing as a boolean.
     */
    public static final String EXTRA_THREAD_ID = "thread_id";
    public static final String EXTRA_GROUP_ID = "group_id";
    public static final String EXTRA_ATTACHMENT_ENTITY_CODE = "attachment_entity_code";
    public static final String EXTRA_ATTACHMENT_ENTITY_ID = "attachment_entity_id";
    public static final String EXTRA_START_WRITING = "start_writing";

    /**
     * Entity sent along with every comment posted from this screen; it stays null unless both
     * attachment extras are present.
     */
    private EntityContent.Entity mNewThreadAttachment = null;
    private boolean mStartWriting = false;
    /**
     * Stays -1 when no thread-id extra is given; topicRefreshed still looks up the topic with this
     * value.
     */
    private long mThreadId = -1;
    /**
     * Whether this is null decides if views are wired yet: initializeViews does nothing while it
     * is null, and topicRefreshed initializes only on the change from null to found.
     */
    private GroupsContent.DebatTopic mTopic = null;
    private GroupsContent.DebatGroup mGroup = null;

    private PostListFragment postListFragment;
    private RelativeLayout rootView;
    private FrameLayout layoutWritePost;
    private MFEditText edtWriteShort;
    private RelativeLayout layoutWriteFull;
    private MFEditText edtWriteFull;
    private MFButton btnSend;
    private RelativeLayout layoutAttachments;
    private LinearLayout layoutAttachmentLinks;
    private RelativeLayout layoutRefreshing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        long _group_id = -1;
        if (getIntent().hasExtra(EXTRA_THREAD_ID)) {
            mThreadId = getIntent().getLongExtra(EXTRA_THREAD_ID, -1);
            mTopic = app.content.social.groups.getDebatTopic(mThreadId);
        }
        // A locally known topic's parent group wins over the group-id extra; without a topic the
        // extra is used, defaulting to -1.
        _group_id = (mTopic != null) ? mTopic.parentGroupId : getIntent().getLongExtra(EXTRA_GROUP_ID, _group_id);
        mGroup = app.content.social.groups.getGroup(_group_id);
        // On this path no layout is set, so findViews and the rest of setup are skipped before
        // finish.
        if (mTopic == null && mGroup == null) {
            Toast.makeText(this, R.string.social_view_post_comments_invalid_thread, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // get attachments
            if (getIntent().hasExtra(EXTRA_ATTACHMENT_ENTITY_CODE) && getIntent().hasExtra(EXTRA_ATTACHMENT_ENTITY_ID)) {
                mNewThreadAttachment = app.content.entities.getEntityFromId(getIntent().getIntExtra(EXTRA_ATTACHMENT_ENTITY_CODE, -1), getIntent().getLongExtra(EXTRA_ATTACHMENT_ENTITY_ID, -1));
            }
            mStartWriting = getIntent().getBooleanExtra(EXTRA_START_WRITING, mStartWriting);

            setContentView(R.layout.activity_social_view_post_comments);
            actionBarSetTitle(R.string.menu_social_view_posts);

            findViews();

            // ensure update
            if (mGroup != null) {
                // Refreshes even when the topic was found locally; results come back through
                // topicRefreshed or error on this activity.
                app.content.social.groups.refreshTopics(this, mGroup.id, this);
            }

            // if topic is null, we need to wait for refresh... hide write views
            if (mTopic == null) {
                // Relies on findViews having already fetched the fragment and layouts from the
                // content view set above.
                postListFragment.getView().setVisibility(View.GONE);
                layoutWritePost.setVisibility(View.GONE);
                layoutRefreshing.setVisibility(View.VISIBLE);
            }

            // Returns at once when the topic is still null; topicRefreshed calls it again once the
            // topic arrives.
            initializeViews();
        }
    }

    @Override
    public void postClicked(GroupsContent.DebatTopic post) {
    }

    @Override
    public void groupClicked(long groupId) {
    }

    @Override
    public void scrolled() {
        // Collapses the full editor on scroll only when it holds nothing but whitespace, so typed
        // text is never cleared by scrolling.
        if (layoutWriteFull.getVisibility() == View.VISIBLE) {
            if (edtWriteFull != null && TextUtils.isEmpty(edtWriteFull.getText().toString().trim())) {
                hideWritePost();
            }
        }
    }

    @Override
    public String getNameForStatistics() {
        return "Social: Læs indlæg";
    }

    /**
     * Adds a new TextWatcher on every call, so it must run only once; topicRefreshed guards with
     * its _initialized flag.
     */
    private void initializeViews() {
        if (mTopic == null) return;

        postListFragment.setParentTopicId(mTopic.id);
        postListFragment.setPostsClickable(false);

        btnSend.setOnClickListener(this);
        edtWriteShort.setOnFocusChangeListener(this);

        if (mStartWriting) {
            showWritePost();
        } else {
            hideWritePost();
        }

        layoutAttachments.setVisibility((mNewThreadAttachment == null) ? View.GONE : View.VISIBLE);

        edtWriteFull.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Trimming means "   " keeps send disabled while " hi " enables it.
                String x = s.toString().trim();
                btnSend.setEnabled(!TextUtils.isEmpty(x));
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        updateAttachments();
    }

    @Override
    public void topicRefreshed(long group_id) {
        // Read before mTopic is reassigned, so only the refresh that first finds the topic runs
        // initializeViews.
        boolean _initialized = mTopic != null;
        mGroup = app.content.social.groups.getGroup(group_id);
        mTopic = app.content.social.groups.getDebatTopic(mThreadId);
        // A refresh that no longer finds the topic closes the screen even if it was already shown.
        if (mTopic == null) {
            Toast.makeText(this, R.string.social_view_post_comments_invalid_thread, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            try {
                postListFragment.getView().setVisibility(View.VISIBLE);
                layoutWritePost.setVisibility(View.VISIBLE);
                layoutRefreshing.setVisibility(View.GONE);

                if (!_initialized) {
                    initializeViews();
                }
            } catch (Exception e) {
                Log.e("", "", e);
            }
        }
    }

    @Override
    public void error(WebserviceCallError error) {
        // Any refresh error closes the screen after the user is told.
        app.informUserOfError(this, error);
        finish();
    }

    private void updateAttachments() {
        // Clears and rebuilds the link row each call; if getAttachmentLink returns null the
        // section is shown but empty.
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
        layoutWritePost = (FrameLayout) findViewById(R.id.layoutWritePost);
        edtWriteShort = (MFEditText) findViewById(R.id.edtWriteShort);
        layoutWriteFull = (RelativeLayout) findViewById(R.id.layoutWriteFull);
        edtWriteFull = (MFEditText) findViewById(R.id.edtWriteFull);
        btnSend = (MFButton) findViewById(R.id.btnSend);
        layoutAttachments = (RelativeLayout) findViewById(R.id.layoutAttachments);
        layoutAttachmentLinks = (LinearLayout) findViewById(R.id.layoutAttachmentLinks);

        postListFragment = (PostListFragment) getSupportFragmentManager().findFragmentById(R.id.postListFragment);

        layoutRefreshing = (RelativeLayout) findViewById(R.id.layoutRefreshing);
    }

    @Override
    public void onClick(View v) {
        // The send button is the only view registered with this listener.
        if (v == btnSend) {
            btnSendClicked();
        }
    }

    private void btnSendClicked() {
        // Disabled before sending so repeat taps cannot send twice; it is re-enabled only when
        // sending fails, and stays disabled if the text is blank.
        btnSend.setEnabled(false);
        String x = edtWriteFull.getText().toString().trim();
        if (!TextUtils.isEmpty(x)) {
            // The attachment goes as a one-element array, or null when there is none.
            app.content.social.groups.sendComment(this, x, mGroup.id, mTopic.id, false, (mNewThreadAttachment != null) ? new EntityContent.Entity[]{mNewThreadAttachment} : null, new GroupsContent.SendCommentCallback() {
                @Override
                public void commentSent() {
                    // Success returns to the placeholder and clears the editor.
                    hideWritePost();
                    btnSend.setEnabled(false);
                }

                @Override
                public void commentSendingFailed(WebserviceCallError error) {
                    app.informUserOfError(ViewPostCommentsActivity.this, error);
                    btnSend.setEnabled(true);
                }
            });
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focusing the short placeholder is what opens the full editor.
        if (v == edtWriteShort && hasFocus) {
            showWritePost();
        }
    }

    private void hideWritePost() {
        // Clearing the text also fires the TextWatcher, which disables send.
        edtWriteFull.setText("");
        edtWriteShort.setVisibility(View.VISIBLE);
        layoutWriteFull.setVisibility(View.GONE);

        btnSend.setEnabled(false);
        // Moves focus off the editors onto the root layout.
        rootView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput toggles rather than hides, so its effect depends on whether the keyboard
        // is showing at that moment.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    private void showWritePost() {
        // The swap is posted to run after the current callback returns, such as the focus change
        // that triggered it, rather than inside it.
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                edtWriteShort.setVisibility(View.GONE);
                layoutWriteFull.setVisibility(View.VISIBLE);
                // The full editor may still hold earlier text here, since only hideWritePost
                // clears it; send stays disabled until the TextWatcher sees further edits.
                btnSend.setEnabled(false);
                edtWriteFull.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(edtWriteFull, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

}
