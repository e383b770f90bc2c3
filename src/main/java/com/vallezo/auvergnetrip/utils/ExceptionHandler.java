/*
 * Prints the given exception's stack trace and does nothing else.
 */
package com.vallezo.auvergnetrip.utils;

import android.content.Context;

public class ExceptionHandler
{
	public static void handleException(Context context, Exception e)
	{
		e.printStackTrace();
	}
}
