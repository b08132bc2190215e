/*
 * Handles the outcome of a team join started by CompetitionTeamJoinClickListener, reaching the
 * list adapter through that listener: success redraws the rows, failure shows the server's message
 * as a short toast.
 */
package com.weltenex.modules.competition;

import android.widget.Toast;

import com.weltenex.content.competition.CompetitionContent;
import com.weltenex.webservice.WebserviceCallError;

class CompetitionTeamJoinCallback implements CompetitionContent.OnJoinLeaveCompetitionCallback {
    final CompetitionTeamJoinClickListener clickListener;

    CompetitionTeamJoinCallback(CompetitionTeamJoinClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onJoinLeaveCompetitionComplete() {
        clickListener.adapter.notifyDataSetChanged();
        // The data-changed callback is optional, so it is notified only when one was set.
        if(clickListener.adapter.datachangedCallback!=null) {
            clickListener.adapter.datachangedCallback.dataChanged();
        }
    }

    @Override
    public void onError(WebserviceCallError error) {
        Toast.makeText(clickListener.adapter.context, "Server fejl: "+error.getErrorMessage(), Toast.LENGTH_SHORT).show();
    }
}
