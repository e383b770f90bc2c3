/*
 * Replacement of the backport Switch (org.jraf.android.backport.switchwidget.Switch, a copy of the
 * Android 4 Switch for older devices), which cannot be had here: it hands everything on to
 * android.widget.Switch, which every Android the app now runs on has.
 */
package org.jraf.android.backport.switchwidget;

import android.content.Context;
import android.util.AttributeSet;

public class Switch extends android.widget.Switch {

	public Switch(Context context) {
		super(context);
	}

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Switch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
