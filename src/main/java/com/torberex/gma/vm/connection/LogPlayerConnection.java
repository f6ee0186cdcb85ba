/*
 * Replays a recorded log file as if it were a live runtime connection. setHandler starts a
 * background thread that reads the file line by line and takes the payload of each line that
 * contains "Receiving VM". It decodes the payload and posts it to the handler as an AUI message,
 * then pauses for one second. The first payload is also parsed as VM meta, and a message with what
 * 1001 is posted before its AUI message. The outgoing methods only log, and the connection
 * registers itself with the connectivity service as soon as it is constructed.
 */
package com.torberex.gma.vm.connection;

import android.os.Handler;
import android.os.Message;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.monitor.debug.DebugService;
import com.torberex.gma.vm.DvmChunk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class LogPlayerConnection extends AbstractDvmConnection
{
	private       Handler      mHandler;
	private final File mLogFile;
	
	public LogPlayerConnection( final ConnectivityService service, final File logFile ) throws IllegalCharsetNameException, UnsupportedCharsetException
	{
		// The connection id is the current time in milliseconds.
		super( service, System.currentTimeMillis() );
		Log.v( "public LogPlayerConnection(service='", service, "', file='", logFile, "')" );
		
		mLogFile = logFile;
		
		// register the connection to the ConnectivityService
		getConnectivityService().onNewDvmConnection( this );
	}
	
	@Override
	public void onAfterConnectionOrders()
	{
		Log.v( "public void onAfterConnectionOrders()");
	}
	
	@Override
	public void setHandler( Handler handler )
	{
		Log.v( "public void setHandler(handler='", handler, "')" );
		
		mHandler = handler;
		// Every call starts a new reader thread, so a second call replays the file again.
		dispatchEvents();
	}
	
	@Override
	public void interrupt()
	{
		Log.v( "public void interrupt()" );
	}
	
	@Override
	public boolean isIdle()
	{
		return true;
	}
	
	// async read of the log file
	private void dispatchEvents()
	{
		final Thread thread = new Thread( new Runnable() {
			@Override
			public void run()
			{
				try ( final FileInputStream inputStreamReader = new FileInputStream( mLogFile );
					  final BufferedReader bufferedReader     = new BufferedReader( new InputStreamReader( inputStreamReader, StandardCharsets.UTF_8 ) ) ) {
					
					String aui;
					while ( ( aui = bufferedReader.readLine() ) != null )
					{
						if (aui.contains("Receiving VM")) {
							String auiArg;
							// an escaped trailing "\n" in the log line is turned back into a real newline character
							if ( aui.endsWith("\\n") )
							{
								// The start offset skips the marker, its colon and one more
								// character. A line ending "Receiving VM: abc\n" therefore yields
								// "abc" followed by a newline, because the final two characters,
								// backslash and 'n', are dropped.
								auiArg = new String( ( aui.substring(aui.indexOf("Receiving VM") + "Receiving VM:".length() + 1, aui.length() - 2) + '\n' ).getBytes( StandardCharsets.UTF_8), StandardCharsets.UTF_8);
							}
							else
							{
								auiArg = new String(aui.substring(aui.indexOf("Receiving VM") + "Receiving VM:".length() + 1).getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
							}
							
							// The order matters. Literal '%' and '+' are escaped first so
							// URLDecoder keeps them, and only then does each "\x" become '%', so
							// "a+b\x41" becomes "a%2Bb%41" and decodes to "a+bA".
							auiArg = auiArg.replace("%", "%25").replace("+", "%2B").replaceAll("\\\\x", "%");
							// A malformed escape makes decode throw IllegalArgumentException. The
							// outer catch handles it, which ends the whole replay.
							auiArg = URLDecoder.decode(auiArg, "UTF-8");
							
							// Only the first payload is parsed as VM meta; after that getVMMeta()
							// is no longer null.
							if ( getVMMeta() == null )
							{
								parseVMMeta( auiArg );
								mHandler.sendMessage( Message.obtain( null, 1001 ) );
							}
							
							if ( DebugService.isRunning() )
							{
								DebugService.getInstance().appendLog( auiArg );
							}
							
							// The message's what is the AUI chunk type byte, and its obj is the
							// decoded text.
							mHandler.sendMessage( Message.obtain( null, DvmChunk.Type.AUI.getByte(), auiArg ) );
							
							try {
								// If the sleep is interrupted, the trace is printed and playback
								// continues with the next line.
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
				catch (Exception e)
				{
					// Any error while reading or decoding stops the replay thread once it has been
					// logged.
					Log.e(e);
				}
			}
		});
		
		thread.start();
	}
	
	@Override
	public String buildClientMetaString( final HashMap<String, Object> hashMapExtras )
	{
		Log.v( "public String buildClientMetaString()" );
		
		// A replay sends nothing to a runtime, so the client meta is empty and the write methods
		// below only log.
		return "";
	}

	@Override
	public void writeClientMeta( HashMap<String, Object> hashMapExtras )
	{
		Log.v( "public void writeClientMeta(extraOptions='", hashMapExtras, "')" );
	}

	@Override
	public void writeMetaFileTransfer()
	{
		Log.v( "public void writeMetaFileTransfer()" );
	}

	@Override
	public void writeAui( String aui, boolean isUserActivity )
	{
		Log.v( "public void writeAui(aui='", aui, "', isUserActivity='", isUserActivity, "')" );
	}

	/**
	 * There is no search path and no web component URIs, and the base URIs are fixed.
	 */
	@Override
	public List<String> getFileSearchPath()
	{
		return Collections.emptyList();
	}

	@Override
	public List<String> getWebComponentUris()
	{
		return Collections.emptyList();
	}

	@Override
	public String getApplicationURBaseUri()
	{
        return "gbc://localhost";
	}

	@Override
	public String getRenderingBaseUri()
    {
        return "gbc://";
	}

	@Override
	public void onRuntimeStatusChanged( AbstractNode.RuntimeStatus runtimeStatus )
	{
		Log.v( "public void onRuntimeStatusChanged(runtimeStatus='", runtimeStatus, "')" );
	}
}
