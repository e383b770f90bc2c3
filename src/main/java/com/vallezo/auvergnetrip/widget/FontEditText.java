/*
 * An EditText whose three constructors each hand the view to FontTextView.init, so it gets the
 * same asset font chosen from its bold, italic or regular style.
 */
package com.vallezo.auvergnetrip.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class FontEditText extends EditText
{
	public FontEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		FontTextView.init(this, context);
	}
	
	public FontEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		FontTextView.init(this, context);
	}

	public FontEditText(Context context)
	{
		super(context);
		FontTextView.init(this, context);
	}
}
