/*
 * Plays a sound file named by the single argument and returns one null value at once, without
 * waiting for playback or reporting whether a file was found. invoke tries the name as given, then
 * the file search path of an embedded connection or the resources cache of a remote one.
 * playSoundFile starts a MediaPlayer for whatever file was found.
 */
package com.torberex.gma.client.controllers.functioncalls.standard;

import android.media.MediaPlayer;
import android.net.Uri;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.cache.AbstractCacheManager;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.vm.connection.AbstractDvmConnection;
import com.torberex.gma.vm.connection.EmbeddedDvmConnection;
import com.torberex.gma.vm.connection.RemoteDvmConnection;

import java.io.File;
import java.util.Iterator;

public class PlaySound extends AbstractFunctionCall
{
	@Override
	public void invoke(Object[] args) throws RuntimeException
	{
		Log.v("public void invoke(args='", args, "')");
		
		if (args.length != 1) {
			throwIllegalArgumentException(Arg.ONE);
		}
		
		String fileName = (String)args[0];
		
		AbstractClientActivity activity = (AbstractClientActivity)getCurrentActivity();
		AbstractDvmConnection dvmConnection = activity.getDvmConnection();
		
		File soundFile = null;
		soundFile = new File(fileName);
		// A path that exists as given is played without any lookup.
		if (soundFile.exists()){
			playSoundFile(activity, soundFile);
		} else {
			// Not found as given, let's check in the FileSearchPath
			if(dvmConnection instanceof EmbeddedDvmConnection) {
				Iterator<String> iterator = dvmConnection.getFileSearchPath().iterator();
				// Search path entries are tried in order and only the first match plays; if none
				// matches, nothing plays.
				while (iterator.hasNext()) {
					String path = iterator.next();
					soundFile = new File(path, fileName);
					if(soundFile.exists()) {
						playSoundFile(activity, soundFile);
						break;
					}
				}
			} else if(dvmConnection instanceof RemoteDvmConnection) {
				// With a remote connection the file is requested from the resources cache and
				// plays only when the response is OK.
				AbstractCacheManager.Response response = activity.getCurrentApplication().getResourcesCacheManager().askForResource(((AbstractClientActivity) getCurrentActivity()).getDvmConnection(), fileName);
				if (response.isOK())
					playSoundFile(activity, response.getFile());
			}
		}
		returnValues(new Object[] { null });
	}

	private void playSoundFile(AbstractClientActivity activity, File soundFile) {
		Log.v("public void playSoundFile(activity='", activity, "', soundFile='", soundFile, "')");
		
		if (soundFile.exists()) {
			Uri uri = Uri.parse("file://"+soundFile.getAbsolutePath());
			// MediaPlayer.create returns null when the file cannot be prepared, and then nothing
			// plays.
			MediaPlayer mp = MediaPlayer.create(activity, uri);
			if (mp != null) {
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					@Override
					public void onCompletion(MediaPlayer mp)
					{
						Log.v("public void onCompletion(mp='", mp, "')");
						
						// The player is released when playback ends so it holds no resources after
						// the sound.
						mp.release();
					}
				});
				activity.getCurrentApplication().addMediaPlayer(mp);
				try {
					mp.start();
				} catch (IllegalStateException e) {
					// The player cannot start in its current state; ignored
				}
			}
		}
	}
}
