/*
 * Declares a popup-style selection window API with buttons, grouped action sets, description text
 * and show/dismiss calls. Every constructor and method body throws a RuntimeException with the
 * message "Stub!", so no path through these types does any work at run time. The class implements
 * the touch, click, item-click, checked-change and key callback interfaces, so one instance can be
 * registered as each of those listeners. Its show, fakeDismiss and dismiss methods are
 * synchronized on the instance, so they cannot run at the same time on the same window. ActionSet
 * is an inner class, so creating one needs an enclosing window instance.
 */
package com.htc.quickselection;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

public class HtcQuickSelectionWindow implements View.OnTouchListener, View.OnClickListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, KeyEvent.Callback {
    public HtcQuickSelectionWindow(Context context){throw new RuntimeException("Stub!");}

    public void addActionSet(ActionSet set){throw new RuntimeException("Stub!");}

    public void addButton(java.lang.Object id, android.graphics.drawable.Drawable icon, View.OnClickListener listener, String description){throw new RuntimeException("Stub!");}

    public void ShowDescription(String description){throw new RuntimeException("Stub!");}

    public void showDescriptionWithProgress(String description, boolean showProgress){throw new RuntimeException("Stub!");}

    public void HideDescription(){throw new RuntimeException("Stub!");}

    public void reset(){throw new RuntimeException("Stub!");}

    public boolean isShowing(){throw new RuntimeException("Stub!");}

    /**
     * Both show overloads, fakeDismiss and dismiss hold the window's monitor, so a call to any of
     * them waits for another of them already running on the same instance.
     */
    public synchronized void show(View anchor, Rect rect){throw new RuntimeException("Stub!");}

    public synchronized void show(View anchor, Rect rect, boolean flag){throw new RuntimeException("Stub!");}

    public synchronized void fakeDismiss(){throw new RuntimeException("Stub!");}

    public synchronized void dismiss(){throw new RuntimeException("Stub!");}

    public void onClick(View view){throw new RuntimeException("Stub!");}

    public void onItemClick(AdapterView<?> parent, View view, int position, long id){throw new RuntimeException("Stub!");}

    public void onCheckedChanged(CompoundButton button, boolean isChecked){throw new RuntimeException("Stub!");}

    public boolean onKeyDown(int keyCode, KeyEvent event){throw new RuntimeException("Stub!");}

    public boolean onKeyLongPress(int keyCode, KeyEvent event){throw new RuntimeException("Stub!");}

    public boolean onKeyMultiple(int keyCode, int count, KeyEvent event){throw new RuntimeException("Stub!");}

    public boolean onKeyUp(int keyCode, KeyEvent event){throw new RuntimeException("Stub!");}

    public boolean onTouch(View view, MotionEvent event){throw new RuntimeException("Stub!");}

    public void setOutsideTouchListener(OutsideTouchListener listener){throw new RuntimeException("Stub!");}

    /**
     * Has a single abstract method, so a lambda or method reference can be passed to
     * setOutsideTouchListener.
     */
    public interface OutsideTouchListener {
        public void onOutsideTouched(MotionEvent event);
    }

    /**
     * Not static: it is constructed as window.new ActionSet(), which ties each set to the window
     * instance that creates it.
     */
    public class ActionSet {
        public ActionSet(){throw new RuntimeException("Stub!");}

        public ActionSet(int size){throw new RuntimeException("Stub!");}

        public void setIcon(android.graphics.drawable.Drawable icon){throw new RuntimeException("Stub!");}

        public android.graphics.drawable.Drawable getIcon(){throw new RuntimeException("Stub!");}

        /**
         * The id is typed as Object, so any object may serve as an action key, and removeAction
         * takes its key the same way.
         */
        public boolean AddAction(java.lang.Object id, String description, View.OnClickListener listener){throw new RuntimeException("Stub!");}

        public boolean removeAction(java.lang.Object id){throw new RuntimeException("Stub!");}

        public HtcQuickSelectionWindow.Action getAction(int index){throw new RuntimeException("Stub!");}

        public int count(){throw new RuntimeException("Stub!");}
    }

    private class Action {
        Action(){throw new RuntimeException("Stub!");}

        public java.lang.Object getID(){throw new RuntimeException("Stub!");}

        public String getDescription(){throw new RuntimeException("Stub!");}

        public View.OnClickListener getListener(){throw new RuntimeException("Stub!");}
    }
}
