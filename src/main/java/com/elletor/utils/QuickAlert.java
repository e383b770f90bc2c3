/*
 * Builds and shows an alert dialog from a title, a message and QuickAlertButton objects, and keeps
 * the shown dialog so dismiss can cancel it later. Each button's type picks the neutral, negative
 * or positive slot. A click closes the dialog and then runs that button's listener.
 */
package com.elletor.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class QuickAlert extends AlertDialog.Builder {	
	private AlertDialog mDialog;
	
	public QuickAlert(Context context) {
		super(context);
	}
	
	public void createNeutralMessage(String title, String message) {
		// Uses one neutral "Ok" button with no listener, so a click only closes the dialog.
		createMessage(title, message, new QuickAlertButton("Ok"));
	}
	
	public void createMessage(String title, String message, QuickAlertButton... buttons) {
		if(title != null) {
			this.setTitle(title);
		}
		
		if(message != null) {
			this.setMessage(message);
		}
		
		// Each slot holds one button, so a later button of the same type replaces an earlier one.
		for(int i = 0; i < buttons.length; i++) {
			final QuickAlertButton button = buttons[i];
			
			//Type of button
			switch(button.getType())
			{
			case NEUTRAL:
				this.setNeutralButton(button.getName(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						if(button.getOnQuickAlertButtonSelected() != null)
							button.executeListener();
					}
				});
				break;
			case NEGATIVE:
				this.setNegativeButton(button.getName(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						if(button.getOnQuickAlertButtonSelected() != null)
							button.executeListener();
					}
				});
				break;
			case POSITIVE:
				this.setPositiveButton(button.getName(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						if(button.getOnQuickAlertButtonSelected() != null)
							button.executeListener();
					}
				});
				break;
			}
		}
		
		// The dialog is created and shown here, so dismiss does nothing until createMessage has
		// run.
		mDialog = this.create();
		mDialog.show();
	}
	
	public void dismiss() {
		if(mDialog != null)
			mDialog.cancel();
	}
}
