/*
 * A TextView whose three constructors each call init after the superclass has applied the XML
 * attributes. By then getTypeface reflects the declared style, which init reads to pick the bold,
 * italic or regular asset font from Consts.
 */
package com.vallezo.auvergnetrip.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.vallezo.auvergnetrip.data.Consts;

public class FontTextView extends TextView
{
	public FontTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(this, context);
	}
	
	public FontTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(this, context);
	}

	public FontTextView(Context context)
	{
		super(context);
		init(this, context);
	}

	/**
	 * Any failure to load the asset font is printed and swallowed, leaving the default typeface in
	 * place. FontEditText shares this rule.
	 */
	static void init(TextView view, Context context)
	{
		try
		{
			// getStyle is matched exactly, so a bold-italic view (style 3, neither BOLD nor
			// ITALIC) falls to the regular font, as does a view with a null typeface.
			Typeface typeface = view.getTypeface();
			if(typeface != null && typeface.getStyle() == Typeface.BOLD)
				view.setTypeface(Typeface.createFromAsset(context.getAssets(), Consts.FONT_PATH_BOLD));
			else if(typeface != null && typeface.getStyle() == Typeface.ITALIC)
				view.setTypeface(Typeface.createFromAsset(context.getAssets(), Consts.FONT_PATH_ITALIC));
			else
				view.setTypeface(Typeface.createFromAsset(context.getAssets(), Consts.FONT_PATH));
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
}
