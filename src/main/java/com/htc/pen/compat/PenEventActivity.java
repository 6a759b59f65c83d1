/*
 * Routes pen input to one registered view and keeps the pen flags in PenEvent in step with key
 * presses. onResume enables pen events and, if the pen class loads, installs this activity as the
 * pen handler through reflection. dispatchPenEvent then shifts each event by the gap between
 * screen height and view height before handing it to the view. When the class is missing, key
 * presses stand in for pen state, and on older releases menu-style keys suspend pen events while
 * they are held.
 */
package com.htc.pen.compat;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PenEventActivity extends Activity{
	
	private int screen_height;
	private static final int KEYCODE_FUNC1 = 209;
	private View view;
    private boolean legacyPenSupport;
    /**
     * Set only when the pen class cannot be loaded, and copied into PenEvent in onResume.
     */
    private boolean noPenSupport;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// The first back press is consumed here and never reaches the superclass.
    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBackPressed();
			return true;
		} 
    	switch(keyCode){
		case KeyEvent.KEYCODE_M:
    	case KeyEvent.KEYCODE_SCROLL_LOCK:
    	case KEYCODE_FUNC1:
	    	// Repeats are ignored, so a held key suspends pen events only once.
	    	if (event.getRepeatCount() == 0) {
	    		onPenMenuDown();
				}
	        break; 
    	case KeyEvent.KEYCODE_1:
    		// Button keys count only while P or Q holds the pen flag, but onKeyUp clears them
    		// unconditionally.
    		if (PenEvent.isPenEvent()) {
    			PenEvent.setPenButton1(true);
    		}
    		break;
    	case KeyEvent.KEYCODE_2:
    		if (PenEvent.isPenEvent()) {
    			PenEvent.setPenButton2(true);
    		}
    		break;
    	case KeyEvent.KEYCODE_P:
    	case KeyEvent.KEYCODE_Q:
	    	PenEvent.setPenEvent(true);
	    	break;
    	default:
    		break;
    	}
    	return super.onKeyDown(keyCode, event);
	}
    public void onPenMenuDown() {
		// Only releases up to GINGERBREAD_MR1 toggle here; the private enablePenEvent further
		// limits the reflective call to releases below HONEYCOMB.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			enablePenEvent(this, false); 
		}
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch(keyCode){
		case KeyEvent.KEYCODE_M:
		case KeyEvent.KEYCODE_SCROLL_LOCK:
		case KEYCODE_FUNC1:
			if (event.getRepeatCount() == 0) {
			    onPenMenuUp();
			    }
	        break; 
		case KeyEvent.KEYCODE_1:
    		PenEvent.setPenButton1(false);
    		break;
    	case KeyEvent.KEYCODE_2:
    		PenEvent.setPenButton2(false);
    		break;
    	case KeyEvent.KEYCODE_P:
    	case KeyEvent.KEYCODE_Q:
	    	PenEvent.setPenEvent(false);
	    	break;
	    default:
	    	break;
		}
		return super.onKeyUp(keyCode, event);
	}
	public void onPenMenuUp() {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			enablePenEvent(this, true);
		}
	}
    public void registerView(View sview) {
    	view = sview;
        }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-read after rotation because onPenEventReceived subtracts the view height from this
        // value.
        getScreenHeight();
    }
    public void getScreenHeight(){
        Display display = getWindowManager().getDefaultDisplay();
        screen_height = display.getHeight();
    } 
    
    @Override
    public void onCreate(Bundle savedInstanceState) {	
    	super.onCreate(savedInstanceState);
    	getScreenHeight();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Runs first so that a failed class lookup has already set noPenSupport before the check
        // below.
        enablePenEvent(this, true);
        if ( ! noPenSupport ){
            legacyPenSupport = setPenEventHandler(this); 
        }
        else {
        	PenEvent.setNoPenSupported(noPenSupport);
        }
    }
    
    public boolean onPenEventReceived(MotionEvent event) {
    	// Without a registered view the event is still reported as handled.
    	if(view==null) return true;
    	// Example: a screen of 800 and a view of 760 give an offset of 40, so a pen at y 500 is
    	// delivered at y 460; the event is modified in place.
    	float diff = this.screen_height- this.view.getHeight(); 	
    	float newY = event.getY() - diff; // take off offset below screen
    	event.setLocation(event.getX(),	newY);
    	this.view.dispatchTouchEvent(event);
    	return true;
    		}
    
    /**
     * Returns true only after the handler call succeeds; a missing method or a failed call returns
     * false without marking pen support absent.
     */
    private boolean setPenEventHandler(Activity mActivity){
    	Class<?> myClass = null;
    	try {
    		myClass = Class.forName("com.htc.pen.PenEvent");
    	} catch (ClassNotFoundException e) {
    		noPenSupport = true;
    		return false;
    	}
    	
        Method method = null;
        try {
        method = myClass.getMethod("setPenEventHandler", Activity.class, boolean.class);
        } catch (NoSuchMethodException e) {
            return false;
        }   
        if(method!=null)
            try {
                method.invoke(null, mActivity,true);
            } catch (InvocationTargetException e) {
                return false;
            } catch (IllegalAccessException e) {
                return false;
            } 
        return true;
    }
    private void enablePenEvent(Activity mActivity, boolean enable){
    	Class<?> myClass = null;
    	try {
    	    myClass = Class.forName("com.htc.pen.PenEvent");
    	} catch (ClassNotFoundException e) {
    	    noPenSupport=true;
    	    return;
    	}
        
    	// On HONEYCOMB and later the class is still probed, so noPenSupport can still be set, but
    	// no method is invoked.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        Method method = null;
        try {
        method = myClass.getMethod("enablePenEvent", Activity.class, boolean.class);
        if (null == method) return;
        } catch (NoSuchMethodException e) {
            return;
        }
        try {
            method.invoke(null, mActivity,enable);
        } catch (InvocationTargetException e) {
            return;
        } catch (IllegalAccessException e) {
            return;
        } 
    	}
        return;
    }
    
    public boolean dispatchPenEvent(MotionEvent event) {
    	return onPenEventReceived(event);
    }
    
    public boolean isLegacyPenSupport(){
    	return this.legacyPenSupport;
    }
    
    public boolean isNoPenSupport(){
    	return this.noPenSupport;
    }


}
