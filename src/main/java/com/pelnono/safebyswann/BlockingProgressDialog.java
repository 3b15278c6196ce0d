/*
 * Shows a progress dialog that cannot be dismissed on its own: it uses a spinner when no total is
 * given and a horizontal bar otherwise. The back key and the optional Cancel button both go to the
 * host activity's handleProgressCancel with the stored cancel action. The constructor shows the
 * dialog, and updateProgress later changes its title, maximum and progress.
 */
package com.pelnono.safebyswann;

import android.app.ProgressDialog;
import android.os.Message;
import android.view.View;
import android.widget.Button;

public class BlockingProgressDialog extends ProgressDialog implements View.OnClickListener
{
	static final String TAG = "securehome";

	wrapper activity;
	String cancelAction;

	public BlockingProgressDialog(wrapper activity, String title, int total, String cancelAction)
	{
		super(activity);

		this.activity = activity;
		this.cancelAction = cancelAction;

		// Cancel is offered only for a non-null, non-empty action string.
		boolean canCancel = this.cancelAction != null && this.cancelAction.length() > 0;

		if (title != null && title.length() > 0)
			setTitle(title);

		setIndeterminate(total <= 0);
		setProgressStyle(total <= 0 ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);

		// Nothing dismisses the dialog by itself; the back key is routed to onBackPressed, which
		// hands the cancel action to the activity.
		setCancelable(false);
		if (canCancel)
		{
			setButton(ProgressDialog.BUTTON_NEGATIVE, activity.getText(android.R.string.cancel),
					Message.obtain(activity.handler, 16384));
		}

		if (total > 0)
		{
			setProgress(0);
			setMax(total);
		}

		show();

		// The button exists only after show(). Setting this listener replaces the dialog's own
		// button handling, so a tap calls onClick instead of closing the dialog.
		if (canCancel)
		{
			Button button = getButton(ProgressDialog.BUTTON_NEGATIVE);
			if (button != null)
				button.setOnClickListener(this);
		}
	}


	public void updateProgress(String title, int completed, int total)
	{
		boolean isIndeterminate = isIndeterminate();

		if (title != null && title.length() > 0)
			setTitle(title);

		// The maximum changes only for a positive total on a bar-style dialog. For example,
		// updateProgress(null, 3, 10) on a bar sets the maximum to 10 and the progress to 3.
		if (total != 0 && (isIndeterminate == (total < 0)) && total > 0)
			setMax(total);

		// Progress is ignored for an indeterminate dialog
		if (completed >= 0 && !isIndeterminate)
			setProgress(completed);
	}


	@Override
	public void onBackPressed()
	{
		activity.handleProgressCancel(cancelAction);
	}


	public void onClick(View v)
	{
		activity.handleProgressCancel(cancelAction);
	}
}
