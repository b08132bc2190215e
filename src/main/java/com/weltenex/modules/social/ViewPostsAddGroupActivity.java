/*
 * Creates a social group from a single name field. Save trims the name and shows a dialog when it
 * is empty; otherwise it asks group content to create the group. On success the new id is added to
 * the stored group filter and the activity finishes; on error the user is informed and the screen
 * stays open.
 */
package com.weltenex.modules.social;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.social.GroupsContent;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFEditText;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.dialogs.MFDialog;
import com.weltenex.webservice.WebserviceCallError;

import java.util.Set;

public class ViewPostsAddGroupActivity extends MFActivity implements View.OnClickListener {

	private MFTextView txtLabelTeamDescription;
	private MFEditText edtName;
	private MFButton btnSave;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_social_view_posts_add_group);
		
		findViews();
        // The description text is formatted with the application name.
        txtLabelTeamDescription.setText(getString(R.string.social_view_posts_add_group_text_1_format, getString(R.string.app_name)));
	}

	private void findViews() {
		txtLabelTeamDescription = (MFTextView) findViewById(R.id.txtLabelTeamDescription);
		edtName = (MFEditText) findViewById(R.id.edtName);
		btnSave = (MFButton) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);
	}
	
	@Override
	public String getNameForStatistics() {
		return "Opret ny gruppe";
	}
	
	@Override
	public void onClick(View v) {
		if (v == btnSave) {
			btnSaveClicked();
		}
	}
	
	private void btnSaveClicked() {
		String name = edtName.getText().toString().trim();
		// A whitespace-only name counts as empty because it was trimmed first.
		if (TextUtils.isEmpty(name)) {
			MFDialog.showOKDialog(this, R.string.social_groups_new_empty_group_name);
		} else {
			app.content.social.groups.createGroup(this, name, false, new GroupsContent.GroupOperationCallback() {
				public void operationCompleted(long group_id) {
					groupCreated(group_id);
				}
				public void error(WebserviceCallError error) {
					app.informUserOfError(ViewPostsAddGroupActivity.this, error);
				}
			});
		}
	}
	
	private void groupCreated(long group_id) {
		// Adding the new id to the filtered set and storing it back makes the new group part of
		// the post filter.
		Set<Long> groupIds = app.content.social.groups.getFilteredGroupIds();
		groupIds.add(group_id);
		app.content.social.groups.setFilteredGroupIds(groupIds);
		finish();
	}
	
}
