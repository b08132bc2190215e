/*
 * Binds rows of a topic cursor into list items showing the author, a group label, creation time,
 * comment count and attachment links. CursorAdapter calls newView once per new row view, which
 * caches child views in a ViewHolder tag, and bindView each time a view is filled or recycled.
 * Author names load asynchronously; if none is found, a user sync runs and the lookup is retried,
 * with a per-view topic id check that drops callbacks meant for an earlier row. Group titles
 * looked up from storage are cached in a map that all binds share.
 */
package com.weltenex.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.analytics.Log;
import com.weltenex.content.UsersContent;
import com.weltenex.content.entities.EntityContent;
import com.weltenex.content.social.AttachmentsContent;
import com.weltenex.content.social.GroupsContent;
import com.weltenex.content.sync.AsyncSyncTask;
import com.weltenex.content.sync.appdata.UsersSynchronizer;
import com.weltenex.stickyheaders.StickyListHeadersAdapter;
import com.weltenex.ui.MFTextView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

public class TopicAdapter extends CursorAdapter implements StickyListHeadersAdapter {

    private final ImageLoader imageLoader = ImageLoader.getInstance();

    public interface OnGroupNameClickListener {
        public void onGroupNameClicked(long groupId);
    }

    private OnGroupNameClickListener mListener;
    private final LayoutInflater inflater;
    private final WelteNexApplication app;

    private boolean mItemsClickable = true;
    private Map<Long, String> mGroupnamesMap = new HashMap<>();
    private final String mGroupName;
    private final LoginProfile loginProfile;

    public TopicAdapter(Context context, WelteNexApplication app) {
        this(context, app, null);
    }

    public TopicAdapter(Context context, WelteNexApplication app, String groupName) {
        // Starts with no cursor, so the adapter reports zero rows until a cursor is supplied; the
        // true flag asks CursorAdapter to requery when content changes.
        super(context, null, true);
        this.app = app;
        this.mGroupName = groupName;
        this.inflater = LayoutInflater.from(app);
        // Read once here, so the team used for the star prefix stays that of the login current at
        // construction.
        this.loginProfile = app.profileManager.getCurrentLoginProfile();
    }

    @Override
    public GroupsContent.DebatTopic getItem(int position) {
        Cursor c = (Cursor) super.getItem(position);
        // CursorAdapter returns its cursor already moved to position, or null when there is no
        // cursor; the row is turned into a topic object on every call.
        return c != null ? GroupsContent.DebatTopic.fromCursor(c) : null;
    }

    @Override
    public long getItemId(int position) {
        GroupsContent.DebatTopic item = getItem(position);
        // With no cursor the id is -1 rather than a row id.
        return item != null ? item.id : -1;
    }

    public void setItemsClickable(boolean clickable) {
        this.mItemsClickable = clickable;
    }

    @Override
    public boolean isEnabled(int position) {
        // The position is ignored: either every row is enabled or none is.
        return mItemsClickable;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public long getHeaderId(int position) {
        // All rows share header id 0, so the sticky list treats them as one section.
        return 0;
    }

    @Override
    public void bindView(View v, final Context context, Cursor cursor) {
        final ViewHolder vh = (ViewHolder) v.getTag();
        final GroupsContent.DebatTopic topic = GroupsContent.DebatTopic.fromCursor(cursor);


        // Queried on every bind, including when a recycled view is filled again.
        final int count = app.content.social.getCommentCountInTopic(topic.id);


        // Prepend '* ' to topics of the current login's team
        final String groupNameStarPrefix = topic.teamId == loginProfile.teamId ? "* " : "";

        // If the constructor got no group name and the lookup below finds no group, the label is
        // only the prefix, "* " or empty.
        String groupName = groupNameStarPrefix;
        if (mGroupName != null) {
            // A fixed group name wins over per-topic lookup, e.g. "* " and "Design" give "*
            // Design".
            groupName = String.format("%s%s", groupNameStarPrefix, mGroupName);

        } else if (mGroupnamesMap.containsKey(topic.parentGroupId)) {
            //retrieve group name
            groupName = String.format("%s%s", groupNameStarPrefix, mGroupnamesMap.get(topic.parentGroupId));

        } else {
            // retrieve group to add it
            GroupsContent.DebatGroup group = app.content.social.groups.getGroup(topic.parentGroupId);

            if (group != null) {
                // Entries are never removed here, so each parent group is read from storage at
                // most once per adapter.
                mGroupnamesMap.put(topic.parentGroupId, group.title);
                groupName = String.format("%s%s", groupNameStarPrefix, group.title);
            }
        }
        vh.txtDate.setText(DateUtils.getRelativeTimeSpanString(topic.timestampCreated));
        vh.txtGroup.setText(groupName);
        // mListener is read at click time, so a listener set after binding still takes effect.
        vh.txtGroup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onGroupNameClicked(topic.parentGroupId);
                } else {
                    // With no listener, a tap on the group label acts as a tap on the topic text.
                    vh.txtText.performClick();
                }
            }
        });
        // Until the lookup below answers, the raw user id stands in bold for the author's name.
        vh.txtText.setText(Html.fromHtml(String.format("<b>%s</b> %s", topic.userId, topic.text)));
        // Clears any avatar left from the row this recycled view showed before.
        vh.imgAvatar.setImageResource(android.R.color.transparent);
        // Records which topic this view now shows, so late callbacks can tell whether the view was
        // rebound meanwhile.
        vh.boundTopicId = topic.id;
        app.content
                .users
                .getUserInfo(context, topic.userId, new UsersContent.GetUserInfoCallback() {

                    public void userInfoReceived(UsersContent.UserInfo user) {
                        Log.i("", "displayName: " + user.displayName);
                        // Drops the result if the view now shows another topic, so a slow lookup
                        // can't overwrite a newer row.
                        if (vh.boundTopicId != topic.id) return;
                        vh.txtText.setText(Html.fromHtml(String.format("<b>%s</b> %s", user.displayName, topic.text)));
                        imageLoader.displayImage(user.imageUrl, vh.imgAvatar);
                    }

                    public void noUserInfoReceived(final long userId) {
                        Log.i("", "No user info received - trying sync!");

                        // Sync the user, then retry the lookup
                        UsersSynchronizer synchronizer = new UsersSynchronizer(app, userId);
                        // The retry runs in the done callback whatever the outcome, including when
                        // an error message is passed.
                        app.startSyncTask(new AsyncSyncTask.SyncDoneListener() {

                            public void syncDoneOrErrorMessage(String optionalErrorMessage) {
                                app
                                        .content
                                        .users
                                        .getUserInfo(context, topic.userId, new UsersContent.GetUserInfoCallback() {

                                            public void userInfoReceived(UsersContent.UserInfo user) {
                                                Log.i("", "displayName: " + user.displayName);
                                                // Same recycled-view check as the first callback,
                                                // needed because the sync can take longer.
                                                if (vh.boundTopicId != topic.id) return;
                                                vh.txtText.setText(Html.fromHtml(String.format("<b>%s</b> %s", user.displayName, topic.text)));
                                                imageLoader.displayImage(user.imageUrl, vh.imgAvatar);
                                            }

                                            public void noUserInfoReceived(long id) {
                                                Log.i("", "No user info received - still after sync!");
                                                if (vh.boundTopicId != topic.id) return;
                                                // After a failed sync the author shows as the
                                                // numeric id passed to this callback.
                                                vh.txtText.setText(Html.fromHtml(String.format("<b>%d</b> %s", id, topic.text)));

                                            }
                                        });
                            }
                        }, synchronizer);

                    }
                });
        vh.txtCommentCount.setText(Integer.toString(count));
        // The badge is hidden when a topic has no comments, e.g. 0 hides it and 3 shows "3".
        vh.layoutCommentCount.setVisibility(count == 0 ? View.GONE : View.VISIBLE);

        // Recycled views keep links from their previous topic, so they are cleared before new ones
        // are added.
        vh.layoutAttachmentLinks.removeAllViews();
        if (topic.hasAttachments()) {
            vh.layoutAttachmentLinks.setVisibility(View.VISIBLE);

            EntityContent.Entity[] attachments = topic.getAttachments(app);
            for (EntityContent.Entity att : attachments) {
                View attachmentLink = AttachmentsContent.getAttachmentLink( //
                        context, //
                        app, //
                        this.inflater, //
                        att, //
                        false, //
                        vh.layoutAttachmentLinks); //
                // Attachments for which no link view is produced are skipped.
                if (attachmentLink != null) {
                    vh.layoutAttachmentLinks.addView(attachmentLink);
                }
            }

        } else {
            vh.layoutAttachmentLinks.setVisibility(View.GONE);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Passing the parent with false gives the item layout params from the list without
        // attaching it; the list attaches it itself.
        View v = inflater.inflate(R.layout.listitem_social_topic_comment, parent, false);
        // The item layout's root must be a RelativeLayout or this cast throws.
        v.setTag(ViewHolder.create((RelativeLayout) v));
        return v;
    }

    public OnGroupNameClickListener getOnGroupNameClickListener() {
        return mListener;
    }

    /**
     * Only one listener is held; setting another replaces it, and null restores forwarding to the
     * text view.
     */
    public void setOnGroupNameClickListener(OnGroupNameClickListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Holds the child views of one list item so findViewById runs once per view in newView, not on
     * every bind.
     */
    private static class ViewHolder {
        public final ImageView imgAvatar;
        public final FrameLayout layoutCommentCount;
        public final MFTextView txtCommentCount;
        public final MFTextView txtDate;
        public final MFTextView txtGroup;
        public final MFTextView txtText;
        public final LinearLayout layoutAttachmentLinks;
        /**
         * The only mutable field; bindView sets it and the async callbacks compare it with their
         * topic's id.
         */
        public long boundTopicId;

        private ViewHolder( //
                ImageView imgAvatar, //
                FrameLayout layoutCommentCount, //
                MFTextView txtCommentCount, //
                MFTextView txtDate, //
                MFTextView txtGroup, //
                MFTextView txtText, //
                LinearLayout layoutAttachmentLinks) {
            this.imgAvatar = imgAvatar;
            this.layoutCommentCount = layoutCommentCount;
            this.txtCommentCount = txtCommentCount;
            this.txtDate = txtDate;
            this.txtGroup = txtGroup;
            this.txtText = txtText;
            this.layoutAttachmentLinks = layoutAttachmentLinks;
        }

        /**
         * Every id looked up must exist in the item layout with the matching view type, or the
         * cast fails or the field is null.
         */
        public static ViewHolder create(RelativeLayout rootView) {
            return new ViewHolder( //
                    (ImageView) rootView.findViewById(R.id.imgAvatar), //
                    (FrameLayout) rootView.findViewById(R.id.layoutCommentCount), //
                    (MFTextView) rootView.findViewById(R.id.txtCommentCount), //
                    (MFTextView) rootView.findViewById(R.id.txtDate), //
                    (MFTextView) rootView.findViewById(R.id.txtGroup), //
                    (MFTextView) rootView.findViewById(R.id.txtText), //
                    (LinearLayout) rootView.findViewById(R.id.layoutAttachmentLinks) //
            );
        }
    }
}
