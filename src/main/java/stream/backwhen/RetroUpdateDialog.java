/*
 * Builds small dialogs for the update flow: a non-cancelable checking spinner, a download progress
 * bar, confirm and notice prompts, and a programme reminder. Each static factory builds the dialog
 * with a title and a monospace message in a body from ServiceAccess, adds its own controls to that
 * body, then calls display(). display() shows the window, sizes it and focuses the first button.
 * Only downloading() creates the progress bar and percent label, so setProgress() changes nothing
 * on the other dialogs.
 */
package stream.backwhen;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

final class RetroUpdateDialog extends Dialog
{
	private final Activity activity;
	private final LinearLayout body;
	private ProgressBar progress;
	private TextView percent;

	/**
	 * The body sits inside a ScrollView so that long messages can scroll. Factories append their
	 * controls to body after this constructor returns and before display(), because display()
	 * looks through body's children for a button to focus.
	 */
	private RetroUpdateDialog(Activity activity,String titleText,String messageText)
	{
		super(activity);
		this.activity=activity;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		body=ServiceAccess.body(activity);
		ServiceAccess.title(body,titleText,23,0xFFFFD46B);
		TextView message=new TextView(activity);
		message.setText(messageText);
		message.setTextSize(17f);
		message.setTextColor(0xFFD7E2FA);
		message.setTypeface(Typeface.MONOSPACE);
		message.setPadding(0,12,0,16);
		body.addView(message,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		ScrollView scroll=new ScrollView(activity);
		scroll.addView(body);
		setContentView(scroll);
	}

	private void display()
	{
		show();
		// The window is sized after show(). Example at density 2 on a 1080px-wide screen: margin
		// is 64, the cap is 1120, and the width is min(1120, 1016) = 1016.
		if(getWindow()!=null)
		{
			getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			int margin=Math.round(32f*activity.getResources().getDisplayMetrics().density);
			int width=Math.min(Math.round(560f*activity.getResources().getDisplayMetrics().density),activity.getResources().getDisplayMetrics().widthPixels-margin);
			getWindow().setLayout(width,WindowManager.LayoutParams.WRAP_CONTENT);
		}
		// Focus goes to the first Button child only; waiting() adds no button, so nothing there
		// takes focus.
		for(int index=0;index<body.getChildCount();index++)
			if(body.getChildAt(index) instanceof Button)
			{
				body.getChildAt(index).requestFocus();
				break;
			}
	}

	static RetroUpdateDialog waiting(Activity activity)
	{
		RetroUpdateDialog dialog=new RetroUpdateDialog(activity,"Update app","Checking for an app update…");
		ProgressBar spinner=new ProgressBar(activity);
		spinner.setIndeterminateTintList(ColorStateList.valueOf(0xFFFFD46B));
		dialog.body.addView(spinner,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		// This dialog cannot be cancelled by the user, so the caller must keep the returned dialog
		// and dismiss it.
		dialog.setCancelable(false);
		dialog.display();
		return dialog;
	}

	static RetroUpdateDialog downloading(Activity activity)
	{
		RetroUpdateDialog dialog=new RetroUpdateDialog(activity,"Downloading update","Keep the app open while the update downloads.");
		dialog.progress=new ProgressBar(activity,null,android.R.attr.progressBarStyleHorizontal);
		dialog.progress.setMax(100);
		dialog.progress.setProgressTintList(ColorStateList.valueOf(0xFFFFD46B));
		dialog.progress.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF23345C));
		dialog.body.addView(dialog.progress,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,24));
		dialog.percent=new TextView(activity);
		dialog.percent.setText("0%");
		dialog.percent.setTextColor(0xFFFFD46B);
		dialog.percent.setTextSize(18f);
		dialog.percent.setGravity(Gravity.CENTER);
		dialog.percent.setTypeface(Typeface.MONOSPACE);
		dialog.body.addView(dialog.percent,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		// Cancel calls cancel() rather than dismiss(), so any cancel listener the caller sets on
		// the returned dialog also fires.
		ServiceAccess.button(dialog.body,"Cancel",dialog::cancel);
		dialog.setCancelable(true);
		dialog.display();
		return dialog;
	}

	/**
	 * Expects a value from 0 to 100 to match setMax(100); for example, 42 fills the bar to 42 and
	 * shows "42%".
	 */
	void setProgress(int value)
	{
		if(progress!=null)progress.setProgress(value);
		if(percent!=null)percent.setText(value+"%");
	}

	static void confirm(Activity activity,String titleText,String messageText,String actionText,Runnable action)
	{
		RetroUpdateDialog dialog=new RetroUpdateDialog(activity,titleText,messageText);
		// The dialog is dismissed before the action runs, so an action that opens another dialog
		// does not stack it over this one.
		ServiceAccess.button(dialog.body,actionText,()->{dialog.dismiss();action.run();});
		ServiceAccess.button(dialog.body,"Cancel",dialog::dismiss);
		dialog.display();
	}

	static void notice(Activity activity,String messageText)
	{
		RetroUpdateDialog dialog=new RetroUpdateDialog(activity,"Update app",messageText);
		ServiceAccess.button(dialog.body,"OK",dialog::dismiss);
		dialog.display();
	}

	static void message(Activity activity,String titleText,String messageText)
	{
		RetroUpdateDialog dialog=new RetroUpdateDialog(activity,titleText,messageText);
		ServiceAccess.button(dialog.body,"OK",dialog::dismiss);
		dialog.display();
	}

	static Dialog reminder(Activity activity,String messageText,Runnable acknowledge)
	{
		RetroUpdateDialog dialog=new RetroUpdateDialog(activity,"Programme starting soon",messageText);
		ServiceAccess.button(dialog.body,"OK",dialog::dismiss);
		// acknowledge is bound to dismissal rather than to the OK button, so it also runs when the
		// dialog is closed any other way, such as with the back key.
		dialog.setOnDismissListener(finished->acknowledge.run());
		dialog.display();
		return dialog;
	}
}
