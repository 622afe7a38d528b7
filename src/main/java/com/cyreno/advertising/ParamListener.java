package com.cyreno.advertising;

/**
 * Told by AdParams2 when a load of the ad parameters has finished.
 */
public interface ParamListener
{
	void paramsChanged();
}
