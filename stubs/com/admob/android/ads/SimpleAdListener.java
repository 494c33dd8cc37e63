package com.admob.android.ads;

/**
 * Stand-in for the ad service's listener base class, which this project does not hold: the four
 * callbacks HyperJGX overrides, each doing nothing.
 */
public class SimpleAdListener
{
	public void onFailedToReceiveAd(AdView adView)
	{
	}

	public void onFailedToReceiveRefreshedAd(AdView adView)
	{
	}

	public void onReceiveAd(AdView adView)
	{
	}

	public void onReceiveRefreshedAd(AdView adView)
	{
	}
}
