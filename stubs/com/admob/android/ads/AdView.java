package com.admob.android.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the ad service's banner view, which this project does not hold: a plain, empty View
 * with only the members HyperJGX calls. It fetches no ads, so it has nothing to colour or refresh,
 * and its listener is never called.
 */
public class AdView extends View
{
	public AdView(Context context)
	{
		super(context);
	}

	public void setPrimaryTextColor(int color)
	{
	}

	public void setSecondaryTextColor(int color)
	{
	}

	public void setRequestInterval(int seconds)
	{
	}

	public void setAdListener(SimpleAdListener listener)
	{
	}
}
