package com.cyreno.advertising;

import android.app.Activity;

/**
 * The game's side of the library: the Activity that ads are shown over, and where the MWX id goes
 * once the id service answers.
 */
public interface MWActivity
{
	/**
	 * The controller takes its Activity from this.
	 */
	Activity getActivity();

	/**
	 * Receives the id the id service returned.
	 */
	void onMWIDReceived( String mwxid );
}
