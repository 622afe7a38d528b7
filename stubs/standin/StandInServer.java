// Stand-in for the servers this library talks to and that are not here (the ad-parameters host, the
// exchange's ad server, the id service, trackers): one JDK HTTP server on loopback, port from a setting.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer
{
	public final HttpServer server;
	/** Files served as they are (ad-parameters files, creatives), by their name under this folder. */
	public final File folder;
	/** Requests seen, by path (trackers, impression links, ...). */
	public final Map<String, Integer> hits = new ConcurrentHashMap<>();

	/** port 0 takes a free one; the example reads it from -Dport. */
	public StandInServer( int port, File folder ) throws IOException
	{
		this.folder = folder;
		server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
		server.createContext( "/", this::files );
		handle( "/api/mw-id", this::mwID );
		server.start();
	}

	public String url( String path )
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public int hits( String path )
	{
		return hits.getOrDefault( path, 0 );
	}

	public void stop()
	{
		server.stop( 0 );
	}

	/** Adds a handler; each request to it is counted like the others. */
	public void handle( String path, HttpHandler handler )
	{
		server.createContext( path, ex -> { count( ex ); handler.handle( ex ); } );
	}

	/** The id service: the same posted identifiers always get the same id. */
	void mwID( HttpExchange ex ) throws IOException
	{
		byte[] body = ex.getRequestBody().readAllBytes();
		try {
			JSONArray ids = new JSONObject( new String( body, StandardCharsets.UTF_8 ) ).getJSONArray( "identifiers" );
			String id = UUID.nameUUIDFromBytes( ids.toString().getBytes( StandardCharsets.UTF_8 ) ).toString();
			send( ex, 200, new JSONObject().put( "cyrenoId", id ).toString().getBytes( StandardCharsets.UTF_8 ) );
		} catch ( Exception e ) {
			send( ex, 400, new byte[ 0 ] );
		}
	}

	/** A file of the folder when there is one; a missing file name is a 404, anything else (trackers, links) an empty 200. */
	void files( HttpExchange ex ) throws IOException
	{
		count( ex );
		File f = new File( folder, ex.getRequestURI().getPath() );
		if ( f.isFile() )
			send( ex, 200, Files.readAllBytes( f.toPath() ) );
		else
			send( ex, f.getName().contains( "." ) ? 404 : 200, new byte[ 0 ] );
	}

	void count( HttpExchange ex )
	{
		hits.merge( ex.getRequestURI().getPath(), 1, Integer::sum );
	}

	public static void send( HttpExchange ex, int code, byte[] body ) throws IOException
	{
		ex.sendResponseHeaders( code, body.length == 0 ? -1 : body.length );
		try ( OutputStream out = ex.getResponseBody() ) { out.write( body ); }
	}
}
