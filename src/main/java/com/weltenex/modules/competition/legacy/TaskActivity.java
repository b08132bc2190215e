/*
 * Shows the current competition task and lets the user accept it, reject it or, once accepted,
 * pick an answer from a spinner and save it. onCreate binds the views, asks the task content for
 * the current TaskItem and renders it through updateActivity, which is the one place that decides
 * which controls are visible for the item's status. A button click sends a new status code through
 * changeTaskStatus and then starts a TaskSynchronizer sync. The content layer answers through
 * taskStatusChanged, which shows a confirmation dialog and renders the returned item. The taskItem
 * field holds the item last rendered, and every click sends that item.
 */
package com.weltenex.modules.competition.legacy;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.HelpContent.HelpTextType;
import com.weltenex.content.competition.legacy.TaskContent.ChangeTaskStatusCallback;
import com.weltenex.content.competition.legacy.TaskContent.GetCurrentTaskItemCallback;
import com.weltenex.content.competition.legacy.TaskContent.TaskItem;
import com.weltenex.content.competition.legacy.TaskContent.TaskItemChoice;
import com.weltenex.content.competition.legacy.TaskContent.TaskStatus;
import com.weltenex.content.sync.AsyncSyncTask.SyncDoneListener;
import com.weltenex.content.sync.userdata.TaskSynchronizer;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.dialogs.MFDialog;

public class TaskActivity extends MFActivity implements View.OnClickListener, ChangeTaskStatusCallback {
	private MFTextView txtTitle;
	private MFTextView txtIntro;
	private MFTextView txtQuestion;
	private MFTextView txtLabelChoice;
	private MFTextView txtChoice;
	private MFButton btnAccept;
	private MFButton btnReject;
	private MFButton btnGem;
	private View buttonContainer;
	private Spinner spinnerChoice;
	private ArrayAdapter<TaskItemChoice> adapterChoice;
	/**
	 * Item last passed to updateActivity; it is null until a rendered item arrives, since onCreate
	 * ends by rendering null.
	 */
	private TaskItem taskItem;	

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_legacy_competition_task);
        actionBarSetTitle(R.string.competition_task);
        
        // Views must be bound before refreshContent or updateActivity touch them.
        initializeViews();
        refreshContent();
        
        app.content.setActivityVisited(this.getClass());
        
        // Rendering null hides every status-specific control and clears taskItem.
        updateActivity(null);
    }
    
    private void initializeViews() {
    	txtTitle = (MFTextView)findViewById(R.id.txtTitle);
    	txtIntro = (MFTextView)findViewById(R.id.txtIntro);
    	txtQuestion = (MFTextView)findViewById(R.id.txtQuestion);
    	txtLabelChoice = (MFTextView)findViewById(R.id.txtLabelChoice);
    	txtChoice = (MFTextView)findViewById(R.id.txtChoice);
    	btnAccept = (MFButton)findViewById(R.id.btnAccept);
    	btnReject = (MFButton)findViewById(R.id.btnReject);
    	btnGem = (MFButton)findViewById(R.id.btnGem);
    	buttonContainer = findViewById(R.id.buttonContainer);    	
    	spinnerChoice = (Spinner)findViewById(R.id.spinnerChoice);
    	
    	btnAccept.setOnClickListener(this);
    	btnReject.setOnClickListener(this);
    	btnGem.setOnClickListener(this);
    }

	@Override
	public void onClick(View v) {
		// Accept and reject send fixed status codes. The save button (btnGem) sends the id of the
		// chosen answer, because answer ids double as status codes, which updateActivity relies on
		// when it matches status.statusCode against choice ids.
		int id = v.getId();
		if (id == btnAccept.getId())
			app.content.competition.task.changeTaskStatus(this, taskItem, TaskStatus.Accepted.statusCode, this);
		else if (id == btnReject.getId())
			app.content.competition.task.changeTaskStatus(this, taskItem, TaskStatus.Rejected.statusCode, this);
		else if(id == btnGem.getId()) {
			// adapterChoice is only built when an Accepted item is rendered, the only state in
			// which btnGem is visible and enabled.
			int newStatusCode = adapterChoice.getItem(spinnerChoice.getSelectedItemPosition()).id;
			app.content.competition.task.changeTaskStatus(this, taskItem, newStatusCode, this);
		}
		// Runs right after the status change request on every click; the empty listener ignores
		// both success and error messages.
		app.startSyncTask(new SyncDoneListener() {
			@Override
			public void syncDoneOrErrorMessage(String optionalErrorMessage) {				
			}
		}, new TaskSynchronizer(app));
	}

	@Override
	public String getNameForStatistics() {
		return "Konkurrence: Ugens opgave";
	}
	
	@Override
	public void taskStatusChanged(TaskItem newItem) {
		app.logDebug("TaskStatusChanged: %s", newItem.status.toString());
		
		// Any other status gets no dialog but is still rendered below.
		switch (newItem.status) {
			case Accepted:
				MFDialog.showOKDialog(this, R.string.competition_task_you_have_accepted);
				break;
			case Rejected:
				MFDialog.showOKDialog(this, R.string.competition_task_you_have_rejected);
				break;
			case NotCompleted:
			case PartiallyCompleted:
			case Completed:
				MFDialog.showOKDialog(this, R.string.competition_task_answer_saved);
				break;
			default:
				break;
		}			
		
		updateActivity(newItem);
	}

	private void refreshContent() {
		app.content.competition.task.getCurrentTaskItem(TaskActivity.this, new GetCurrentTaskItemCallback() {
			@Override
			public void getCurrentTaskItemCompleted(TaskItem item) {
				updateActivity(item);
			}
		});
	}
		
	private void updateActivity(TaskItem newItem) {
		taskItem = newItem;
		// Every status-specific control is reset first, so each case below only has to turn on its
		// own controls.
		buttonContainer.setVisibility(View.GONE);
		spinnerChoice.setVisibility(View.GONE);
		spinnerChoice.setEnabled(false);
		btnGem.setVisibility(View.GONE);
		btnGem.setEnabled(false);
		txtLabelChoice.setVisibility(View.GONE);
		txtChoice.setVisibility(View.GONE);
		if (taskItem != null) {
			actionBarSetSubtitle(taskItem.title);
			txtTitle.setText(taskItem.title);
			txtIntro.setText(taskItem.intro);
			txtQuestion.setText(taskItem.question);

			if (taskItem.status == TaskStatus.NoTask) {
				// Ingen besked skal vises!				
			} else {
				// Statuses with no case here leave only the title, intro and question shown.
				switch (taskItem.status) {
					case Accepted:						
						btnGem.setVisibility(View.VISIBLE);
						btnGem.setEnabled(true);
						//fill spinner
						TaskItemChoice[] items = taskItem.choices.toArray(new TaskItemChoice[]{});			
						adapterChoice = new ArrayAdapter<TaskItemChoice>(this, R.layout.spinneritem_simple, R.id.txt, items);
						adapterChoice.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
						spinnerChoice.setAdapter(adapterChoice);
						spinnerChoice.setVisibility(View.VISIBLE);
						spinnerChoice.setEnabled(true);
						break;
					case AwaitingResponse:
						buttonContainer.setVisibility(View.VISIBLE);
						break;						
					case Rejected:
						txtLabelChoice.setVisibility(View.VISIBLE);
						txtChoice.setVisibility(View.VISIBLE);
						txtChoice.setText(R.string.competition_task_rejected);
						break;
					case NotCompleted:
					case PartiallyCompleted:
					case Completed:						
						txtLabelChoice.setVisibility(View.VISIBLE);
						txtChoice.setVisibility(View.VISIBLE);
						// Picks the choice whose id equals the status code; with status code 5,
						// the text of the choice with id 5 is shown. With no match, txtChoice
						// keeps whatever text it had before.
						for (TaskItemChoice item : taskItem.choices)
							if (item.id == taskItem.status.statusCode)
								txtChoice.setText(item.text);
						break;
				}
			}
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.help, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The help item opens the challenge help text; other items go to the base class.
		if (item.getItemId() == R.id.help) {
			app.content.help.ShowHelpText( this,  HelpTextType.ChallengeViewController);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
}
