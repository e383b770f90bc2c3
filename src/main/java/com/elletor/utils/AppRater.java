/*
 * Decides on each app start whether to ask the user to rate the app, and shows a three-button
 * dialog when it should. appLaunched reads and updates a launch count and a first-launch time in
 * the default shared preferences, then calls showRateDialog once either threshold is met. The
 * "rate now" and "never" buttons write a flag that makes every later appLaunched return at once.
 * The thresholds, name and package are static, so building an instance sets them for every caller.
 */
package com.elletor.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.elletor.R;

public class AppRater
{
	private static int DAYS_UNTIL_PROMPT = 3;	//Nbr de jours avant l'affichage
	private static int LAUNCH_UNTIL_PROMPT = 3;	//Nbr de lancement avant l'affichage
	private static String APP_PACKAGE_NAME = "";
	private static String APP_NAME = "";
	
	public AppRater(String app_name, String app_package_name, int days_before_ask, int nbr_launch_before_ask)
	{
		APP_NAME = app_name;
		APP_PACKAGE_NAME = app_package_name;
		DAYS_UNTIL_PROMPT = days_before_ask;
		LAUNCH_UNTIL_PROMPT = nbr_launch_before_ask;
	}
	
	public void appLaunched(final Context context) 
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("dontShowAgain", false)) { return ; }
        
        SharedPreferences.Editor editor = prefs.edit();
        
        // Increment launch counter
        long launch_count = prefs.getLong("launchCount", 0) + 1;
        editor.putLong("launchCount", launch_count);
        
        // Get date of first launch
        long date_firstLaunch = prefs.getLong("dateFirstLaunch", 0);
        // A stored 0 means no launch was recorded yet, so this run is taken as the first launch.
        if (date_firstLaunch == 0) 
        {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("dateFirstLaunch", date_firstLaunch);
        }
        
        // Prompt after enough launches or after n days
        if (launch_count >= LAUNCH_UNTIL_PROMPT
                || System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000)) 
        {
            // Either test is enough. With 3 days, the time limit is 3 * 24 * 60 * 60 * 1000 =
            // 259,200,000 ms after the first launch, and the 24L keeps the product in long so
            // large day counts do not overflow int.
            showRateDialog(context, editor);
        }
        
        // This line is reached as soon as the dialog is shown, since show does not wait for a
        // click, so the new count is saved now; a later click commits the same editor again.
        editor.commit();
    }   
    
    private void showRateDialog(final Context context, final SharedPreferences.Editor editor) 
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
        String msg = context.getString(R.string.enjoy) + " " + APP_NAME + context.getString(R.string.please_rate);
        builder.setMessage(msg);
        builder.setTitle(context.getString(R.string.rate) + " " + APP_NAME);
        builder.setIcon(context.getApplicationInfo().icon);
        // Back cannot close the dialog, so only one of its three buttons does.
        builder.setCancelable(false);
        
        builder.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() 
		{
        	@Override
        	public void onClick(DialogInterface dialog, int which) 
        	{
        		editor.putBoolean("dontShowAgain", true);
        		editor.commit();
        		// The flag is committed before the Play Store page is opened, so the prompt stays
        		// off even if the activity fails to start.
        		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + APP_PACKAGE_NAME)));
        		dialog.dismiss();
        	}
        });
        
        builder.setNeutralButton(R.string.later, new DialogInterface.OnClickListener() 
		{
        	@Override
        	public void onClick(DialogInterface dialog, int which) 
        	{
        		// Nothing is written, so whichever test opened the dialog still passes and the
        		// dialog returns on the next launch.
        		dialog.dismiss();
        	}
        });
        
        builder.setNegativeButton(R.string.never, new DialogInterface.OnClickListener() 
		{
        	@Override
        	public void onClick(DialogInterface dialog, int which) 
        	{
        		if (editor != null)
                {
                	// This sets the same flag as rating now, so appLaunched stops prompting from
                	// then on.
                	editor.putBoolean("dontShowAgain", true);
                    editor.commit();
                }
                dialog.dismiss();
        	}
		});
        
        builder.show();
    }
}
