/*
 * Plays one streamed audio source through a single MediaPlayer and tracks the player's phase in a
 * PlaybackState. The public control methods post their work to the activity's UI thread through
 * runOnUiThread. The release methods run directly and are called by the activity on focus loss and
 * destroy. Releasing during playback saves the position and the PAUSED state, so that
 * resumeIfPaused can build a new player and onPrepared can seek back to resumePosition.
 */
package com.tordeno.dev.raz0r;

import android.media.MediaPlayer;

public class SoundManager implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener
{
	/**
	 * Used only to post work with runOnUiThread.
	 */
	private Raz0rActivity activity = null;
	
	private MediaPlayer player = null;
	
	/**
	 * Compared case-insensitively in playStream to decide whether the saved position still
	 * applies.
	 */
	private String currentSource = null;
	
	/**
	 * Position in milliseconds that onPrepared seeks to; 0 for a new source.
	 */
	private int resumePosition = 0;
	
	private boolean looping = false;
	
	private float volume = 1.0f;
	
	enum PlaybackState
	{
		MPS_IDLE,			// Current player is idle
		MPS_PREPARED,		// Player is ready to start playback
		MPS_STARTED,		// Player is currently playing
		MPS_PAUSED,			// Player was paused
		MPS_STOPPED,		// Player was stopped
		MPS_ENDED,			// Player has ended playback and is ready to release instance
		MPS_ERROR			// MediaPlayer could not perform requested operation
	}
	
	private PlaybackState state;
	
    public SoundManager(Raz0rActivity _activity)
    {
    	activity = _activity;
    	
    	resumePosition = 0;
    	
    	volume = 1.0f;
   	
    	player = null;
    	
        // Not null, so equalsIgnoreCase in playStream always has a receiver.
        state = PlaybackState.MPS_STOPPED;	
        
        currentSource = "";
    }
    
    public final void releasePlayer()
    {
    	if (player != null)
    	{
	    	// Playing: the position is saved and the state becomes PAUSED. Already PAUSED: the
	    	// earlier saved position is kept. Otherwise the position resets to 0 and the state
	    	// becomes ENDED. The player is then always reset, released and dropped.
	    	if (isStreamPlaying()) 
	        {
	        	resumePosition = player.getCurrentPosition();
	        	state = PlaybackState.MPS_PAUSED;
	        }    
	        else if (state != PlaybackState.MPS_PAUSED)  
	        { 
	        	resumePosition = 0; 
	        	state = PlaybackState.MPS_ENDED;
	        }        
	        
	        player.reset();
	        player.release();
	        player = null;
    	}
    }
    
    /**
     * Same steps as releasePlayer; the activity calls this one on focus loss and releasePlayer on
     * destroy.
     */
    public final void releaseSoundPlayer() 
    {
    	if (player != null)
    	{
	    	if (isStreamPlaying()) 
	        {
	        	resumePosition = player.getCurrentPosition();
	        	state = PlaybackState.MPS_PAUSED;
	        }    
	        else if (state != PlaybackState.MPS_PAUSED)  
	        { 
	        	resumePosition = 0; 
	        	state = PlaybackState.MPS_ENDED;
	        }        
	        
	        player.reset();
	        player.release();
	        player = null;
    	}
    }
    
    public final void resumeIfPaused() 
    {     
    	// Rebuilds playback of the same source with its looping flag; onPrepared restores the
    	// saved position.
    	if (state == PlaybackState.MPS_PAUSED) 
        	playStream(currentSource, looping);  
    }
        
    public boolean isStreamPlaying()
    {
    	// ERROR skips asking a failed player whether it is playing.
    	if (player == null || state == PlaybackState.MPS_ERROR) 
    		return false;

    	return player.isPlaying();
    }
    
    public boolean onError(MediaPlayer mp, int what, int extra) 
    {
		// Returns false, reporting the error as not handled.
		state = PlaybackState.MPS_ERROR;
		return false;	
    }
    
    public void onPrepared(MediaPlayer mp) 
    {
		// Seeks before starting, so a restarted source continues from the saved position.
		mp.seekTo(resumePosition);      
		mp.setVolume(volume, volume);
		mp.start();
		state = PlaybackState.MPS_STARTED;
    }
    
    public void pauseStream()
    {    
    	activity.runOnUiThread(new Runnable() {
            public final void run() {           
            	if (player != null && player.isPlaying())
            	{
            		player.pause();
            		// Read after pausing, so the saved position matches where playback stopped.
            		resumePosition = player.getCurrentPosition();
            		state = PlaybackState.MPS_PAUSED;
            	}
            }
        });   
    }
    
    public void playStream(final String source, final boolean loops) {
    	activity.runOnUiThread(new Runnable() {
            public final void run() { 
                // A new player starts IDLE and needs no reset; a reused one is reset to idle,
                // which setDataSource requires.
                if (player == null) 
                {
                	player = new MediaPlayer();
                	player.setOnPreparedListener(SoundManager.this);
                	player.setOnErrorListener(SoundManager.this);
                	state = PlaybackState.MPS_IDLE;
                }
                
                if (state != PlaybackState.MPS_IDLE)
                	player.reset();

                try 
                {                	
	                // For example, after a release at 42000 ms, replaying the same path seeks to
	                // 42000; a different path starts at 0.
	                if (!currentSource.equalsIgnoreCase(source)) 
	                {
	                	currentSource = source;
	                    resumePosition = 0;
	                }            
	                looping = loops;
 
	                player.setDataSource(source);
	                player.setLooping(loops);
	                player.setVolume(volume, volume);
	                player.prepareAsync();
	                // Means preparation has been requested; onPrepared moves the state to STARTED
	                // when it completes.
	                state = PlaybackState.MPS_PREPARED;      
                }
	            catch (Exception e) 
	            {
	            	// Any failure from setDataSource or preparation leaves the state as ERROR.
	            	state = PlaybackState.MPS_ERROR;
				}
            }
        });
    }
    
    public void resumeStream() 
    {
    	activity.runOnUiThread(new Runnable() {
            public final void run() { 
                // Works only on a live, paused player; after a release the player is null, and
                // resumeIfPaused rebuilds it instead.
                if (player != null && state == PlaybackState.MPS_PAUSED)
                {    
                	state = PlaybackState.MPS_STARTED;
                    player.setVolume(volume, volume);
                    player.start();      
                }
            }
        });
    }
    
    public void setStreamVolume(final float _volume) {
    	activity.runOnUiThread(new Runnable() {
            public final void run() { 
            	// The volume is always stored; if nothing is playing it is applied at the next
            	// prepare or resume.
            	volume = _volume;
            	
	            if (player != null && player.isPlaying())
	            	player.setVolume(volume, volume);
            }
        });
    } 	
    
    public void stopStream() {
    	activity.runOnUiThread(new Runnable() {
            public final void run() { 
                if (player != null) {
                    if (player.isPlaying())
                    	player.stop();
                    player.reset();
                    player.release();
                    player = null;
                    // STOPPED, not PAUSED, so resumeIfPaused will not restart this stream.
                    state = PlaybackState.MPS_STOPPED;
                }
            }
        });
    }
}
