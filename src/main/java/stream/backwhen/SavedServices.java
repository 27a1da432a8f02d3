/*
 * Opens the provider picker and tries to reconnect a chosen server from a stored sign-in. open()
 * starts ProviderActivity with the choose-service extra. From MainActivity it starts it for a
 * result, so that returning() can restart MainActivity when the pick is cancelled. choose() clears
 * the form and then works on one background thread: it finds a sealed login for the server,
 * authenticates, and posts the outcome to the UI thread. There, a revision check drops results
 * that a newer choice has replaced.
 */
package stream.backwhen;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class SavedServices
{
	private static final int PICK_SERVICE=8401;
	/**
	 * A single thread runs restore attempts one after another, in the order they were requested.
	 */
	private static final ExecutorService AUTH=Executors.newSingleThreadExecutor();
	static boolean switching(Activity activity){return activity.getIntent().getBooleanExtra("ace_retro.choose_service",false);}
	static void open(Activity activity)
	{
		Intent picker=new Intent(activity,ProviderActivity.class).putExtra("ace_retro.choose_service",true);
		if(activity instanceof MainActivity)activity.startActivityForResult(picker,PICK_SERVICE);
		else activity.startActivity(picker);
	}
	public static void returning(Activity activity,int request,int result)
	{
		// Only a cancelled pick from this picker request restarts MainActivity. The activity is
		// already finishing in some cases, and those are left alone.
		if(request==PICK_SERVICE&&result==Activity.RESULT_CANCELED&&!activity.isFinishing())
		{
			activity.startActivity(new Intent(activity,MainActivity.class));
			activity.finish();
		}
	}
	static void choose(ProviderActivity activity,String server,EditText username,EditText password,Button connect)
	{
		activity.serviceInvalidate();
		// The revision is read after invalidation, so any later choose() or other invalidation
		// makes this attempt's UI update return early.
		int revision=activity.serviceRevision();
		username.setText("");password.setText("");connect.setEnabled(false);activity.serviceStatus("Checking saved sign-in…");
		AUTH.execute(()->{
			SharedPreferences prefs=activity.getSharedPreferences("provider_session",Activity.MODE_PRIVATE);
			String activeStored=prefs.getString("sealed_login","");
			ProviderVault.Saved saved=forServer(activity,activeStored,server);
			// The active login is tried first. If it does not match this server, each
			// "saved_account:" string entry is tried, and the first that matches wins.
			if(saved==null)for(var entry:prefs.getAll().entrySet())
				if(!entry.getKey().startsWith("saved_account:")||!(entry.getValue() instanceof String value))continue;
				else
				{
					activeStored=value;
					saved=forServer(activity,activeStored,server);
					if(saved!=null)break;
				}
			RetroProviderSession restored=null;
			// Any authentication failure leaves restored null, so the form falls back to prefilled
			// credentials.
			if(saved!=null)try{restored=activity.authenticate(saved,revision);}catch(Exception ignored){}
			ProviderVault.Saved found=saved;
			String nextStored=activeStored;
			RetroProviderSession ready=restored;
			activity.runOnUiThread(()->{
				if(activity.isFinishing()||activity.isDestroyed()||activity.serviceRevision()!=revision)return;
				if(ready!=null)
				{
					// The entry that worked becomes the active login, which is tried first next
					// time.
					prefs.edit().putString("sealed_login",nextStored).apply();
					StartupScreen.serviceName(activity,activity.serviceSelectedName());
					RetroProviderSession.activate(ready);
					activity.serviceOpenGuide();
				}
				else
				{
					// When a saved login was found but could not reconnect, its credentials are
					// prefilled for a manual retry.
					if(found!=null){username.setText(found.username);password.setText(found.password);}
					connect.setEnabled(true);activity.serviceStatus(found==null?"":"Couldn’t reconnect. Select Sign in to retry.");username.requestFocus();
				}
			});
		});
	}
	private static ProviderVault.Saved forServer(Activity activity,String stored,String server)
	{
		if(stored.isEmpty())return null;
		try
		{
			ProviderVault.Saved saved=ProviderVault.readSealed(activity,stored);
			return saved!=null&&trim(saved.server).equals(trim(server))?saved:null;
		}
		catch(Exception ignored){return null;}
	}
	private static String trim(String value){return value.trim().replaceFirst("/+$","");}
}
