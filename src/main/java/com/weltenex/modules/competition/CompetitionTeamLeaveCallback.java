/*
 * Handles the result of a join or leave request made from a team row. On success it refreshes the
 * owning adapter and then the adapter's data-changed hook. On failure it shows the server's error
 * text in a short toast.
 */
package com.weltenex.modules.competition;

import android.widget.Toast;

import com.weltenex.content.competition.CompetitionContent;
import com.weltenex.webservice.WebserviceCallError;

class CompetitionTeamLeaveCallback implements CompetitionContent.OnJoinLeaveCompetitionCallback {
    final CompetitionTeamLeaveClickListener clickListener;

    CompetitionTeamLeaveCallback(CompetitionTeamLeaveClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onJoinLeaveCompetitionComplete() {
        clickListener.adapter.notifyDataSetChanged();
        // The hook may be absent; the adapter refresh above runs either way.
        if(clickListener.adapter.datachangedCallback!=null) {
            clickListener.adapter.datachangedCallback.dataChanged();
        }
    }

    @Override
    public void onError(WebserviceCallError error) {
        Toast.makeText(clickListener.adapter.context, "Server fejl: "+error.getErrorMessage(), Toast.LENGTH_SHORT).show();
    }
}
