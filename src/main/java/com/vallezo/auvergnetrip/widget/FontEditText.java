package com.vallezo.auvergnetrip.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.vallezo.auvergnetrip.data.Consts;

public class FontEditText extends EditText
{
	public FontEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}
	
	public FontEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public FontEditText(Context context)
	{
		super(context);
		init(context);
	}

	/**
	 * Any failure to load the asset font is printed and swallowed, leaving the default typeface in
	 * place.
	 */
	private void init(Context context)
	{
		try
		{
			// The style read here comes from the XML attributes already applied by super, so init
			// must run after the super call.
			if(getTypeface() != null && getTypeface().getStyle() == Typeface.BOLD)
				setTypeface(Typeface.createFromAsset(context.getAssets(), Consts.FONT_PATH_BOLD));
			else if(getTypeface() != null && getTypeface().getStyle() == Typeface.ITALIC)
				setTypeface(Typeface.createFromAsset(context.getAssets(), Consts.FONT_PATH_ITALIC));
			else
				setTypeface(Typeface.createFromAsset(context.getAssets(), Consts.FONT_PATH));
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
}
