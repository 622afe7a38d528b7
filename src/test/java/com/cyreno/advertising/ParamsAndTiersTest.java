/*
 * Checks the order AdParams2 loads from: the web URL first, then the cache saved by an earlier web
 * load, then the bundled assets file. Also checks how tiers in the parameters are kept or dropped
 * by country, device model, level and type rules. load builds an AdParams2 for a URL and calls
 * onResume, and the test reads status and values straight afterwards.
 */
package com.cyreno.advertising;

import static org.junit.Assert.*;

import android.os.Build;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parameters' fall-backs and the rules that build the tiers from them. */
@RunWith( RobolectricTestRunner.class )
public class ParamsAndTiersTest
{
	@Rule
	public final GameHarness game = new GameHarness();

	AdParams2 load( String url )
	{
		AdParams2 params = new AdParams2( game.activity, url, true );
		params.onResume();
		return params;
	}

	void serve( String name, String body ) throws Exception
	{
		Files.write( new File( game.folder, name ).toPath(), body.getBytes( StandardCharsets.UTF_8 ) );
	}

	@Test
	public void parametersFallBackFromWebToCacheToBundledFile() throws Exception
	{
		serve( "p.json", "{\"Params\": {\"MinAdTime\": \"12\", \"InternalCreative\": 7}}" );
		AdParams2 web = load( game.server.url( "/p.json" ) );
		assertEquals( "Web", web.status );
		assertEquals( 12, web.getInt( "MinAdTime", 0 ) );
		assertEquals( "7", web.getString( "InternalCreative", null ) );   // a number read as text

		// The missing file falls back to the cache, which still holds the 12 saved by the previous
		// load, so the order of these loads matters.
		AdParams2 cached = load( game.server.url( "/missing.json" ) );
		assertEquals( "Cache", cached.status );
		assertEquals( 12, cached.getInt( "MinAdTime", 0 ) );

		serve( "bad.json", "{\"Params\": {" );
		// A body that fails to parse is expected to give Local, with the bundled MinAdTime of 30,
		// not the cached 12.
		AdParams2 malformed = load( game.server.url( "/bad.json" ) );
		assertEquals( "Local", malformed.status );
		assertEquals( 30, malformed.getInt( "MinAdTime", 0 ) );

		// Once the cache is cleared, a failed web load can only fall back to the bundled file.
		AdParams2.clearCache( game.activity );
		AdParams2 bundled = load( game.server.url( "/missing.json" ) );
		assertEquals( "Local", bundled.status );
		assertEquals( 30, bundled.getInt( "MinAdTime", 0 ) );

		assertEquals( "Local", load( "assets://adparams.json" ).status );
	}

	/**
	 * Builds a minimal rewarded tier with priority 1 and a single admob_rv source at weight 100,
	 * plus the one rule key under test.
	 */
	JSONObject rewardedTier( String name, String key, Object value ) throws Exception
	{
		return new JSONObject().put( "name", name ).put( "priority", 1 ).put( "rewarded", 1 ).put( key, value )
				.put( "sources", new JSONArray().put( new JSONObject().put( "name", "admob_rv" ).put( "weight", 100 ) ) );
	}

	@Test
	public void tiersFollowCountryDeviceAndLevelRules() throws Exception
	{
		// The locale's own country is used so that the ingeo and exgeo rules match wherever the
		// test runs; "ZZ" is simply a code other than that one.
		String country = Locale.getDefault().getCountry();
		JSONObject params = game.bundledParams();
		// Placing the current country in group G2 makes the MinAdTime-G2 value of "45" apply,
		// which getMinTime reports as 45000 ms.
		params.getJSONObject( "Params" ).put( "G2", new JSONArray().put( country ) ).put( "MinAdTime-G2", "45" );
		params.put( "Tiers", new JSONArray()
				.put( rewardedTier( "ingeo", "ingeo", new JSONArray().put( country ) ) )
				.put( rewardedTier( "ingeo_other", "ingeo", new JSONArray().put( "ZZ" ) ) )
				.put( rewardedTier( "exgeo", "exgeo", new JSONArray().put( country ) ) )
				.put( rewardedTier( "indevice", "indevice", new JSONArray().put( Build.MODEL ) ) )
				.put( rewardedTier( "exdevice", "exdevice", new JSONArray().put( Build.MODEL ) ) )
				.put( rewardedTier( "level", "level", 11 ) )
				.put( rewardedTier( "minlevel", "minlevel", 5 ) )
				.put( rewardedTier( "two_types", "banner", 1 ) )
				.put( rewardedTier( "no_priority", "priority", "x" ) ) );
		UnityAdControl ads = game.start( params, "tiers.json" );
		// Of the nine tiers, only ingeo and indevice are kept, in their given order. The
		// other-country, excluded-country, excluded-device and two level tiers are dropped, as are
		// the tier that is both rewarded and banner and the tier whose priority is not a number.
		assertEquals( Arrays.asList( "ingeo", "indevice" ), ads.getRewardedTierNames() );
		assertEquals( 45000, ads.getMinTime() );
	}
}
