/*
 * Fills one team member row once the user info arrives: it writes the member's display name, using
 * the "me" format string when the id equals the app's getUserId_2 value, then loads the avatar
 * into the row's icon. The adapter supplies the app and context, the ViewHolder the views; the
 * row's progress indicator stays visible until loading ends.
 */
package com.weltenex.modules.competition;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.weltenex.R;
import com.weltenex.content.UsersContent;

class CompetitionTeamMemberInfoCallback implements UsersContent.GetUserInfoCallback {
    final CompetitionViewTeamsFragment.CompetitionTeamAdapter adapter;
    final CompetitionViewTeamsFragment.CompetitionTeamAdapter.ViewHolder vh;

    CompetitionTeamMemberInfoCallback(CompetitionViewTeamsFragment.CompetitionTeamAdapter adapter, CompetitionViewTeamsFragment.CompetitionTeamAdapter.ViewHolder vh) {
        this.adapter = adapter;
        this.vh = vh;
    }

    @Override
    public void userInfoReceived(UsersContent.UserInfo userInfo) {
        if (userInfo.id == adapter.app.getUserId_2()) {
            vh.txtMemberName.setText(adapter.context.getString(R.string.competition_view_team_member_me_format, userInfo.displayName));
        } else {
            vh.txtMemberName.setText(userInfo.displayName);
        }
        // All three outcomes of the image load end the same way: the progress indicator is hidden
        // and the icon made visible, so a row never stays in its loading state.
        ImageLoader.getInstance().displayImage(userInfo.imageUrl, vh.imgIcon, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                vh.progress.setVisibility(View.GONE);
                vh.imgIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                vh.progress.setVisibility(View.GONE);
                vh.imgIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                vh.progress.setVisibility(View.GONE);
                vh.imgIcon.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void noUserInfoReceived(long userId) {
        // Without user info only the progress indicator is hidden; the name and icon are left as
        // they were.
        vh.progress.setVisibility(View.GONE);
    }
}
