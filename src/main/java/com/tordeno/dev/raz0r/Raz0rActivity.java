/*
 * Base activity that hosts a native game: it loads the native library named by libraryName, shows
 * a GameView and forwards lifecycle, key, touch and low-memory events to native methods. The
 * active flag follows window focus. While it is false, runnables meant for the GL thread wait in
 * pendingEvents and are flushed in order once focus returns. It also owns the SoundManager,
 * releasing and resuming audio with focus, and one preferences editor used by saveAppPreferences.
 * libraryName must be set before onCreate calls initialize.
 */
package com.tordeno.dev.raz0r;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class Raz0rActivity extends Activity
{
	private static final String RAZ0R_LOG_TAG = "raz0r";
	/**
	 * True after onCreate and while the window has focus; decides whether events are queued or
	 * sent to the GL view, and whether touches are handled.
	 */
	private boolean active = false;
    /**
     * Set once after initialize; until then key presses get default handling.
     */
    private boolean gameReady = false;
    /**
     * Static cache, so the reflective lookup of apply runs at most once per process.
     */
    private static Method applyMethod = null;
    
    private SoundManager soundManager = null;
    /**
     * Holds Runnables in arrival order; removing index 0 when flushing keeps them first-in
     * first-out.
     */
    private ArrayList pendingEvents = new ArrayList();
    
    protected SharedPreferences preferences = null;
    protected SharedPreferences.Editor preferencesEditor = null;
    
    protected boolean started = false;
    protected GameView glView = null;
	protected String libraryName = null;
    
    protected final native int gameStart	 	(boolean emulated, int width, int height);
    protected final native boolean gameProcess	();
    protected final native void gameDestroy		();
    protected final native void gamePaused		();
    protected final native void gameSetGfxContextLost		();
    protected final native void gameSetGfxContextRestored	();
    protected final native void gameOnLowMemory	();
    
    protected final native void gameSetTouchEvent(int id, int event, int x, int y);
    protected final native void gameSetHWButtonEvent(int key);
	
    /** Initialize parameters */
    @SuppressWarnings({ "deprecation" })
	protected void initialize() 
    {	      	
		ApplicationInfo appInfo = getApplication().getApplicationInfo();
		String appPath = appInfo.dataDir;
		String appPkgName = appInfo.packageName;
		
		Log.v(RAZ0R_LOG_TAG, "Appdir = " + appPath);
		Log.v(RAZ0R_LOG_TAG, "PkgName " + appPkgName);
		Log.v(RAZ0R_LOG_TAG, "PkgAssetDir " + getPackageResourcePath());
		
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		
		Log.v(RAZ0R_LOG_TAG, "Width: " + metrics.widthPixels + ", Height: " + metrics.heightPixels);
		
		try {
			// A failed load, including UnsatisfiedLinkError, is only logged and initialization
			// continues.
			System.loadLibrary(libraryName);
		} catch (Exception | UnsatisfiedLinkError ex) {
			Log.e(RAZ0R_LOG_TAG, "Error Loading lib provided");
		}

		soundManager = new SoundManager(this);
		// Mode 0 is private to the app; the single editor is kept and reused by
		// saveAppPreferences.
		preferences = getPreferences(0);		
		preferencesEditor  = preferences.edit(); 
		
		showGameView();
    }
    
    /** Queues an event on the GL thread, or holds it until the activity is active */
    public final void runOnGlThread(Runnable event) {
        // Events flushed from onWindowFocusChanged arrive after active is set, so they go straight
        // to the GL queue.
        if (!active) {
            pendingEvents.add(event);
        } else {
        	glView.queueEvent(event);        
        }
    }
    
    /** Activity calls */
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {        	
        // Window features must be requested before any content view is set, and initialize sets
        // one.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        
        super.onCreate(savedInstanceState);    
        initialize();
        
        // Set only after initialize, so they are never true while glView or soundManager is still
        // unset.
        active   = true;
        gameReady = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The subclass hook runs first, then audio is released, and the native side is destroyed
        // last.
        onPreDestroy();
		soundManager.releasePlayer();        
		soundManager = null;
        gameDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!gameReady)
        	return super.onKeyDown(keyCode, event);

        // BACK and MENU are forwarded to the game and consumed; any other key gets default
        // handling.
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
            {
                gameSetHWButtonEvent(KeyEvent.KEYCODE_BACK);
            }
            break;
            case KeyEvent.KEYCODE_MENU:
            {
                gameSetHWButtonEvent(KeyEvent.KEYCODE_MENU);
            }
            break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public void onLowMemory()
    {
    	gameOnLowMemory();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	if (glView == null || !active)
    		return false;
    	
    	// getAction is the same for every pointer; the loop gives each pointer its own id and
    	// position.
    	for (int i = 0, pointerCount = event.getPointerCount(); i < pointerCount; ++i)
        {
        	int x = (int)event.getX(i);
        	int y = (int)event.getY(i);
        	int ev = event.getAction();
        	int pointerId = event.getPointerId(i);
        	
        	// These cases forward the unmasked action value for every pointer.
        	switch (ev & MotionEvent.ACTION_MASK)
            {
                case MotionEvent.ACTION_DOWN: 
                case MotionEvent.ACTION_UP: 
                case MotionEvent.ACTION_CANCEL: 
                	gameSetTouchEvent(pointerId, ev, x, y);
                	break;  
                	
                case MotionEvent.ACTION_MOVE:
                	gameSetTouchEvent(pointerId, ev, x, y);
                	break;	 
                	
                // For example, action 0x0105 is POINTER_DOWN (5) with pointer index (0x0105 &
                // 0xff00) >> 8 = 1, so only pointer 1 is reported, with event 5.
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_UP:
                	// Report the pointer that went down or up, once, at its own position
                	if (i == (ev & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                		gameSetTouchEvent(pointerId, ev & MotionEvent.ACTION_MASK, x, y);
                    break;
            }
        }        
    	// Consumes the event once the view exists and the window is active.
    	return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // On gaining focus: sound resumes from any saved position, the GL view resumes and queued
        // runnables are flushed, but only when glView exists.
        if ( hasWindowFocus ) 
        {    
            active = true;
            soundManager.resumeIfPaused();
            
            if (glView != null) 
            {	  
        		glView.onResume();

                while (!pendingEvents.isEmpty()) 
                	runOnGlThread ( (Runnable)pendingEvents.remove(0)); 
            }
        } 
        else 
        {   
            // On losing focus: the sound player is released with its position saved, the GL view
            // pauses and the game is told it is paused.
            active = false;
            soundManager.releaseSoundPlayer(); 
                        
            if (glView != null) 
            	glView.onPause();
            
            gamePaused();
        }
    }
    
    /* GAME VIEW */
    
    protected void showGameView() {
    	setContentView(getGameView());
    }

    /**
     * Created lazily, so every caller shares one view.
     */
    protected final GameView getGameView() {
    	if (glView == null) 
    		glView = new GameView(this);
        return glView;
    }
    
    /**
     * Hook for subclasses, called from onDestroy before audio and native teardown.
     */
    protected void onPreDestroy() {
    }
    
    /* HELPERS */
    
    public final void saveAppPreferences() {
    	
        // apply is looked up by reflection; a missing method or failed invoke is only logged. The
        // finally block calls commit in every case, including after apply succeeds.
        if (preferencesEditor != null) {
            try {
                if (applyMethod == null)
                    applyMethod = SharedPreferences.Editor.class.getMethod("apply");
                applyMethod.invoke(preferencesEditor);
            } catch (Exception e) {
                Log.v("Activity", "saveAppPreferences: editor doesn't support 'apply()', using 'commit()' instead");
            } finally {
            	preferencesEditor.commit();
            }
        }
    }    
}
