/*
 * Plays a sound from a local path, a web URL or a file supplied through the VM connection, and
 * returns a single null either at once or when playback ends. invoke resolves the name in that
 * order, and both playSoundFile overloads end in the Uri one, which creates a MediaPlayer,
 * registers it with the application and starts it. The needToWait field is shared with the
 * completion listener and decides whether the return happens in invoke or in that listener.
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
import com.torberex.gma.vm.connection.HttpDvmConnection;
import com.torberex.gma.vm.connection.RemoteDvmConnection;

import java.io.File;

public class PlaySound extends AbstractFunctionCall {

	/**
	 * Kept between calls on the same instance and only overwritten when a second argument is
	 * given: 1 means wait for the end of playback, any other integer means return immediately.
	 */
	boolean needToWait = true;
	
	@Override
	public void invoke(Object[] args) throws RuntimeException {
		Log.v("public void invoke(args='", args, "')");
		
		if(args.length < 1){
			throwIllegalArgumentException(Arg.ONE);
		}

		String fileName = (String) args[0];
		if(args.length > 1){
			this.needToWait = (((Integer)args[1]).intValue() == 1) ? true : false;
		}
		
		AbstractClientActivity activity = (AbstractClientActivity) getCurrentActivity();
		AbstractDvmConnection dvmConnection = activity.getDvmConnection();

		File soundFile = null;

		//File path

		soundFile = new File(fileName);

		if ( soundFile.exists() ) {
			playSoundFile(activity, soundFile);
		} else {

			Uri soundUri = Uri.parse(fileName);

			// URL or Gas
			if ((soundUri.getScheme() != null) && soundUri.getScheme().contains("http") && !fileName.contains("ua/ft")) {
				playSoundFile(activity, soundUri);
			} else {

				// File name
				if( dvmConnection instanceof EmbeddedDvmConnection){
					boolean found = false;
					for (String path : dvmConnection.getFileSearchPath()) {
						soundFile = new File(path, fileName);
						if (soundFile.exists()) {
							playSoundFile(activity, soundFile);
							found = true;
							break;
						}
					}
					if (!found) {
						raiseError("No file was found with the return content path");
					}
				} else if ( (dvmConnection instanceof RemoteDvmConnection) || (dvmConnection instanceof HttpDvmConnection) ){
					// Remote and HTTP connections fetch the file through the resources cache
					// manager instead.
					AbstractCacheManager.Response response = activity.getCurrentApplication().getResourcesCacheManager().askForResource(((AbstractClientActivity) getCurrentActivity()).getDvmConnection(), fileName);
					if(response.isOK()) {
						playSoundFile(activity, response.getFile());
					}else{
						raiseError("No file was found with the return content URI");
					}
				} else {
					raiseError("Unexpected behaviour with dvmConnection");
				}

			}
		}

		if(! this.needToWait){
			returnValues(new Object[] {null});
		}
	}
	
	private void playSoundFile(AbstractClientActivity activity, Uri uri) {
		Log.v("private void playSoundFile(activity='", activity, "', uri='", uri, "')");
		MediaPlayer mediaPlayer = MediaPlayer.create(activity, uri);
		
		if (mediaPlayer != null){

			// The player is released when playback finishes; in waiting mode this is where the
			// call returns.
			mediaPlayer.setOnCompletionListener(mp -> {
				Log.v("public void onCompletion(mp='", mp, "')");
				mp.release();
				if (this.needToWait) {
					returnValues(new Object[]{null});
				}		

			});

			activity.getCurrentApplication().addMediaPlayer(mediaPlayer);

			try {
				mediaPlayer.start();
			} catch (IllegalStateException e){
				raiseError("Called in an invalid state");
			}

		} else {
			raiseError("Media player couldn't be created, check the validity of your filepath or url");
		}
	}
	
	private void playSoundFile(AbstractClientActivity activity, File soundFile) {
		Log.v("public void playSoundFile(activity='", activity, "', soundFile='", soundFile, "')");

		if (soundFile.exists()) {
			Uri uri = Uri.parse("file://" + soundFile.getAbsolutePath());
			playSoundFile(activity, uri);
		} else {
			raiseError("No file was found with the return content URI");
		}
	}
}
