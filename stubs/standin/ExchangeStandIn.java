// Stands in for the exchange's ad server (api.prod.mwx.ext.cyreno.com), which is not here: the ad
// endpoint Banner and Native call, startsession, the trackers its answers name (all on the same
// StandInServer, so each hit is counted) and the OM service script.
// Point the library at it: Banner.setHostname( server.url( AD ) ),
// Native.setHostname( server.url( "/ads/adserver" ) ), MWXSettings.startSession( context, server.url( "" ) ),
// MWX2OMManager.OM_JS_URL = server.url( OM_JS ).
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public final class ExchangeStandIn
{
	public static final String AD = "/ads/adserver/m/ad";
	public static final String START_SESSION = "/ads/adserver/startsession";
	public static final String OM_JS = "/omsdk/omsdk-v1.js";
	public static final String IMPRESSION = "/mwx/imp";
	public static final String CLICK = "/mwx/click";
	public static final String FAIL = "/mwx/fail";
	public static final String TRACKER = "/mwx/tracker";
	public static final String LANDING = "/mwx/landing";
	public static final String ICON = "/mwx/icon.png";
	public static final String NATIVE_IMPRESSION = "/mwx/native/imp";
	public static final String NATIVE_CLICK = "/mwx/native/click";
	public static final String PRIVACY = "/mwx/privacy";

	/** Ad unit id answered with the failure header "X-Adtype: clear" and no body (no fill). */
	public static final String NO_FILL = "nofill";
	/** Ad unit id whose answer turns OM viewability on ("X-MWX-Enable-Om-Viewability: 1"). */
	public static final String OM = "om";

	private static final byte[] ICON_PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==" );

	private ExchangeStandIn() {}

	/** Trackers and the landing page need no handler: the server's default answers 200 and counts them. */
	public static void register( StandInServer server )
	{
		server.handle( AD, ex -> ad( server, ex ) );
		server.handle( START_SESSION, ex -> {
			drain( ex );
			ex.getResponseHeaders().add( "Content-Type", "application/json" );
			StandInServer.send( ex, 200, "{}".getBytes( StandardCharsets.UTF_8 ) );
		} );
		server.handle( OM_JS, ex -> {
			drain( ex );
			ex.getResponseHeaders().add( "Content-Type", "application/javascript" );
			StandInServer.send( ex, 200, "/* stand-in OM SDK service script */\nvar omidStandIn = true;\n".getBytes( StandardCharsets.UTF_8 ) );
		} );
		server.handle( ICON, ex -> {
			drain( ex );
			ex.getResponseHeaders().add( "Content-Type", "image/png" );
			StandInServer.send( ex, 200, ICON_PNG );
		} );
	}

	/** An HTML MRAID creative, or native JSON when the keywords ask for native assets, as Native's do. */
	static void ad( StandInServer server, HttpExchange ex ) throws IOException
	{
		drain( ex );
		Map<String, String> query = query( ex.getRequestURI().getRawQuery() );
		String id = query.getOrDefault( "id", "" );
		Headers h = ex.getResponseHeaders();
		if ( id.equals( NO_FILL ) )
		{
			h.add( "X-Adtype", "clear" );
			StandInServer.send( ex, 200, new byte[ 0 ] );
			return;
		}
		h.add( "X-Imptracker", server.url( IMPRESSION + "?id=" + id ) );
		h.add( "X-Clickthrough", server.url( CLICK + "?id=" + id ) );
		h.add( "X-MWX-Tracker", server.url( TRACKER + "?id=" + id ) );
		h.add( "X-Failurl", server.url( FAIL + "?id=" + id ) );
		h.add( "X-AdTimeout", "10" );
		h.add( "X-CreativeId", "standin-" + id );
		h.add( "MWX-Native-Browser-Click", "0" );
		h.add( "X-Precacherequired", "0" );
		h.add( "X-MWX-Enable-Om-Viewability", id.equals( OM ) ? "1" : "0" );
		if ( id.equals( OM ) )
			h.add( "X-MWX-Om-Vendor-Values", "{\"vendorKey\":\"standin\",\"vendorURL\":\"" + server.url( "/omsdk/validation-verification.js" ) + "\"}" );

		String body;
		if ( query.getOrDefault( "q", "" ).contains( "assets=" ) )
		{
			h.add( "X-Adtype", "json" );
			h.add( "Content-Type", "application/json" );
			body = "{\"title\":\"Stand-in native\",\"text\":\"Main text of the stand-in native ad\",\"ctatext\":\"Install\","
					+ "\"iconimage\":\"" + server.url( ICON ) + "\","
					+ "\"clk\":\"" + server.url( LANDING + "?id=" + id ) + "\","
					+ "\"clktracker\":\"" + server.url( NATIVE_CLICK + "?id=" + id ) + "\","
					+ "\"imptracker\":[\"" + server.url( NATIVE_IMPRESSION + "?id=" + id ) + "\"],"
					+ "\"privacyclkurl\":\"" + server.url( PRIVACY ) + "\"}";
		}
		else
		{
			h.add( "X-Adtype", "html" );
			h.add( "Content-Type", "text/html; charset=utf-8" );
			body = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
					+ "<script src=\"mraid.js\"></script></head><body style=\"margin:0\">"
					+ "<div id=\"ad\" style=\"width:100%;height:50px;background:#2a6;color:#fff;font:16px sans-serif;"
					+ "display:flex;align-items:center;justify-content:space-between\">"
					+ "<span>Stand-in ad " + id + "</span><span id=\"expand\">[+]</span></div>"
					+ "<script>(function () {"
					+ "function start() {"
					+ " document.getElementById('ad').onclick = function () { mraid.open('" + server.url( LANDING + "?id=" + id ) + "'); };"
					+ " document.getElementById('expand').onclick = function (e) { e.stopPropagation();"
					+ "  if (mraid.getState() === 'expanded') mraid.close(); else mraid.expand(); };"
					+ " mraid.addEventListener('stateChange', function (state) {"
					+ "  document.getElementById('expand').textContent = state === 'expanded' ? '[x]' : '[+]'; });"
					+ "}"
					+ "if (mraid.getState() === 'loading') mraid.addEventListener('ready', start); else start();"
					+ "})();</script></body></html>";
		}
		StandInServer.send( ex, 200, body.getBytes( StandardCharsets.UTF_8 ) );
	}

	static Map<String, String> query( String rawQuery )
	{
		Map<String, String> params = new HashMap<>();
		if ( rawQuery == null )
			return params;
		for ( String pair : rawQuery.split( "&" ) )
		{
			int eq = pair.indexOf( '=' );
			String key = URLDecoder.decode( eq < 0 ? pair : pair.substring( 0, eq ), StandardCharsets.UTF_8 );
			String value = eq < 0 ? "" : URLDecoder.decode( pair.substring( eq + 1 ), StandardCharsets.UTF_8 );
			params.put( key, value );
		}
		return params;
	}

	static void drain( HttpExchange ex ) throws IOException
	{
		try ( InputStream in = ex.getRequestBody() ) { in.readAllBytes(); }
	}
}
