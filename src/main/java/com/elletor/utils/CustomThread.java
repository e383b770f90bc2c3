/*
 * Runs a task on a new thread while a progress dialog is shown. When message 0 reaches the public
 * static handler, it closes the dialog and passes message.obj to the callback on the caller's
 * thread. The dialog and handler are static, so each call replaces the ones from the call before.
 */
package com.elletor.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.elletor.R;

public class CustomThread {
	/**
	 * Static fields: a second run before the first finishes closes the first run's dialog before
	 * showing its own, so no dialog is left open.
	 */
	private static ProgressDialog progress;
	
	public static Handler handler;
	
	public static void run(final Context context, final Runnable run, final Callback callback, boolean displayProgress, boolean cancelable) {
		try {
			dismiss();
			// displayProgress is passed as the dialog's indeterminate flag.
			progress = ProgressDialog.show(context, context.getString(R.string.please_wait), context.getString(R.string.loading), displayProgress, cancelable);
			
			// The handler is bound to the calling thread's Looper, so run needs a thread that has
			// one; any message code other than 0 is ignored.
			handler  = new Handler() {
				    @Override
				    public void handleMessage(Message message) {
				        super.handleMessage(message);
				        
				        switch (message.what) {
				        case 0:
				        	dismiss();
				        	if(callback != null)
				        		callback.run(message.obj);
				        	break;
				        }
				    }
				};
			
			Thread thread = new Thread(run);
			
			thread.start();
		} catch (Exception e) {
			dismiss();
		}
	}
	
	public static void run(Context context, Runnable run, Callback callback) {
		run(context, run, callback, true, false);
	}
	
	private static void dismiss() {
		try {
			// This throws while no dialog has been shown yet, and the exception is swallowed.
			progress.dismiss();
		} catch(Exception ex) {}
	}
}
