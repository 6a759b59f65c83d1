/*
 * Classifies pen motion events and pen buttons either through the platform pen class, reached by
 * reflection, or through static flags that key handlers set when that class cannot be loaded.
 * enablePenEvent and hasPenEvent probe for the class and set the shared noPenSupport flag when
 * loading fails. From then on, isPenEvent(MotionEvent) and PenButton read the key-driven flags
 * instead of event fields.
 */
package com.htc.pen.compat;

import android.app.Activity;
import android.view.MotionEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection-based access to the HTC pen API, with a key-driven fallback
 * for devices where that API is not available.
 *
 */
public class PenEvent {

    public static final int SOURCE_PEN_TOUCHSCREEN = 16386;

    public static final int PEN_ACTION_DOWN = 30;
    public static final int PEN_ACTION_UP = 31;
    public static final int PEN_ACTION_MOVE = 32;

    public static final int PEN_BUTTON_NONE = 40;
    public static final int PEN_BUTTON1 = 41;
    public static final int PEN_BUTTON2 = 42;

    public static final int PEN_MOVE_BUTTON1_DOWN = 261;
    public static final int PEN_MOVE_BUTTON1_UP = 262;
    public static final int PEN_MOVE_BUTTON2_DOWN = 517;
    public static final int PEN_MOVE_BUTTON2_UP = 518;

    /**
     * Shared by all callers; once it is set true, the event-based checks below defer to the
     * key-driven flags.
     */
    static private boolean noPenSupport = false;

    static public boolean isPenEvent(MotionEvent event){
        if(noPenSupport) {
            return isPenEvent();
        }
         // Masks the source bits so the check passes only when every bit of SOURCE_PEN_TOUCHSCREEN
         // is present, whatever other source bits the event carries.
         return ((event.getSource() & SOURCE_PEN_TOUCHSCREEN) == SOURCE_PEN_TOUCHSCREEN);
    }

    /**
     * A missing class marks pen support as absent; a missing method or a failing call just returns
     * with no state change.
     */
    static public void enablePenEvent(Activity mActivity, boolean enable){
        Class<?> myClass = null;
        try {
            myClass = Class.forName("com.htc.pen.PenEvent");
        } catch (ClassNotFoundException e) {
        	noPenSupport=true;
            return;
        }
        
        Method method = null;
        try {
        method = myClass.getMethod("enablePenEvent", Activity.class, boolean.class);
        
            if(null==method) return;
        } catch (NoSuchMethodException e) {
            return;
        }
        
        try {
            method.invoke(null, mActivity,enable);
        } catch (InvocationTargetException e) {
            ;
        } catch (IllegalAccessException e) {
            ;
        } 
        return;
    }
    
    /**
     * Returns false unless the pen class's hasPenEvent can be found and invoked without error.
     */
    static public boolean hasPenEvent(Activity mActivity){
        Class<?> myClass = null;
        try {
            myClass = Class.forName("com.htc.pen.PenEvent");
        } catch (ClassNotFoundException e) {
        	setNoPenSupported(true);
        	return false;
        }
        Method method = null;
        boolean ret = false;
        try {
        method = myClass.getMethod("hasPenEvent", Activity.class);
        } catch (NoSuchMethodException e) {
            ;
        }   
        if(method!=null)
            try {
                ret = ((Boolean)method.invoke(null, mActivity)).booleanValue();     
            } catch (InvocationTargetException e) {
                ;
            } catch (IllegalAccessException e) {
                ;
            } 
        return ret;

    }

    static public void setNoPenSupported(boolean b){
    	noPenSupport = b;
    }
    /**
     * Offsets the raw action into the PEN_ACTION range, so an action of 0 gives 30, 1 gives 31 and
     * 2 gives 32.
     */
    static public int PenAction(MotionEvent event){
        return event.getAction() + PEN_ACTION_DOWN;
    }
    
    /**
     * In fallback mode button 1 wins when both flags are set; otherwise the meta state is offset,
     * so 0 gives 40 and 1 gives 41.
     */
    static public int PenButton(MotionEvent event){
    	if( noPenSupport ) {
            if( isPenButton1(  )) return PenEvent.PEN_BUTTON1;
   			if( isPenButton2(  )) return PenEvent.PEN_BUTTON2;
   		}
        return event.getMetaState() + PenEvent.PEN_BUTTON_NONE;
    }    
    
    /**
     * Written by the activity's key handlers and read by isPenEvent and PenButton on the fallback
     * path.
     */
    static private boolean isPenEvent = false;
    static public void setPenEvent(boolean b){ isPenEvent = b; }
	static public boolean isPenEvent(){ return isPenEvent; }
    static private boolean isPenButton1 = false;
    static public void setPenButton1(boolean b){ isPenButton1 = b; }
	public static boolean isPenButton1(){ return isPenButton1; }

    static private boolean isPenButton2 = false;
    static public void setPenButton2(boolean b){ isPenButton2 = b; }
    static public boolean isPenButton2(){ return isPenButton2; }


}
