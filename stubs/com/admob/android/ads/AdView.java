package com.admob.android.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the ad service's banner view, which this project does not hold. It is a plain,
 * empty View that keeps what it is told, with only the members HyperJGX calls. It fetches no ads,
 * so its listener is never called.
 */
public class AdView extends View
{
	private int iPrimaryTextColor = 0;
	private int iSecondaryTextColor = 0;
	private int iRequestInterval = 0;
	private SimpleAdListener oAdListener = null;

	public AdView(Context context)
	{
		super(context);
	}

	public void setPrimaryTextColor(int color)
	{
		iPrimaryTextColor = color;
	}

	public void setSecondaryTextColor(int color)
	{
		iSecondaryTextColor = color;
	}

	public void setRequestInterval(int seconds)
	{
		iRequestInterval = seconds;
	}

	public void setAdListener(SimpleAdListener listener)
	{
		oAdListener = listener;
	}
}
