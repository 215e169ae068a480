/*
 * Keeps an activity's system bars hidden for full-screen display, steered by the hideUI flag that
 * its methods and the background re-hide threads share. hideSystemUI sets the flag and hides the
 * bars, showSystemUI clears it and brings them back, and onResume and onWindowFocusChanged reapply
 * the hidden state when called while the flag is set. On API 16 and later, on devices with no
 * hardware back key, it uses system UI visibility flags on the decor view; otherwise it sets the
 * window's FLAG_FULLSCREEN.
 */
package com.sytera.jrplugins;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

public class ImmersiveController {
	
	private Activity mainActivity;
	/**
	 * Starts true so that onResume and onWindowFocusChanged hide the bars even before hideSystemUI
	 * has been called.
	 */
	private boolean hideUI = true;

	public ImmersiveController (Activity activity) {
		Log.d("ImmersiveController", "created");
		this.mainActivity = activity;
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void onWindowFocusChanged (boolean hasFocus) {
		Log.d("ImmersiveController", "window focus changed, hideUI: " + hideUI);
		if (hideUI) {
			// Only with no hardware back key, on API 16 or later, are the decor-view flags used;
			// otherwise the else branch hides just the status bar through FLAG_FULLSCREEN.
			boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !hasBackKey){
	            // IMMERSIVE_STICKY here, unlike onResume and hideSystemUI: a swipe shows the bars
	            // only briefly and they hide again by themselves.
	            mainActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN |View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	            }else{
	            mainActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void onResume () {
		Log.d("ImmersiveController", "on resume, hideUI: " + hideUI);
		// Any exception while applying the flags is swallowed, so the resume carries on with the
		// bars as they were.
		try{
		if (hideUI) {
			boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !hasBackKey){
	            mainActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN |View.SYSTEM_UI_FLAG_IMMERSIVE);
	            }else{
	            mainActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);}
		}
		}
		catch(Exception e) {
			
		}
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void hideSystemUI () {
		// Set before the listener is installed, since both the listener and the delayed task check
		// it.
		hideUI = true;
		Log.d("ImmersiveController", "hideSystemUI, hideUI: " + hideUI);
		 boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !hasBackKey){
        	 System.out.println("here in full");
        	 mainActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN |View.SYSTEM_UI_FLAG_IMMERSIVE);
        	 // Registered on every hideSystemUI call, replacing the previous listener. Each
        	 // visibility change starts a thread that re-hides the bars after 2 seconds, unless
        	 // showSystemUI has cleared hideUI by then.
        	 mainActivity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
        	        @Override
        	        public void onSystemUiVisibilityChange(int visibility) {
        	            // hide the system bars again two seconds after they change
        	        	if(hideUI == true) {
        	        		// The wait runs off the UI thread so the sleep does not block it; the
        	        		// flag itself is only read on the UI thread, in this callback and in
        	        		// the posted task.
        	        		Thread t = new Thread(new Runnable() {
        	                public void run()
        	                    {
        	                    	try {
        	                    		Thread.sleep(2000);
        	        	        	} catch(Exception e) {}
        	                    // View visibility calls must run on the UI thread, hence the hop
        	                    // back through runOnUiThread after the sleep.
        	                    mainActivity.runOnUiThread(new Runnable()
        	                        {
        	                        public void run()
        	                            {
        	                        	try {
        	                        		if (hideUI) mainActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN |View.SYSTEM_UI_FLAG_IMMERSIVE);
        	        	        	} catch(Exception e) {}
        	                            }
        	                        });
        	                    }
        	                }); 
        	        		t.start();
        	        	}
        	        }    
        	 });
         }
         else {
        	 mainActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
         }
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void showSystemUI () {
		// Clearing this stops any re-hide task still sleeping from hiding the bars when it wakes,
		// and keeps the listener from starting new ones.
		hideUI = false;
		Log.d("ImmersiveController", "showSystemUI, hideUI: " + hideUI);
		 boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !hasBackKey){
        	 Log.d("ImmersiveController", "SDK VALID");
             // The layout flags stay set while the hide flags are dropped, so content keeps its
             // full-screen layout and the bars draw over it instead of resizing it.
             mainActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
         }
         else {
        	 mainActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
         }
	}

}
