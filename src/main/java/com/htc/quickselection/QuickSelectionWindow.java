/*
 * Declares a second selection window with the same listener interfaces and show/dismiss calls as
 * HtcQuickSelectionWindow, but without action sets, description text or fakeDismiss. Every
 * constructor and method body throws a RuntimeException with the message "Stub!", so any call
 * fails at once. Both show overloads and dismiss are synchronized on the instance.
 */
package com.htc.quickselection;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.EventLog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

public class QuickSelectionWindow implements View.OnTouchListener, View.OnClickListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, KeyEvent.Callback {
    public QuickSelectionWindow(Context context){throw new RuntimeException("Stub!");}

    /**
     * The last parameter is a list rather than a description string.
     */
    public void addButton(java.lang.Object id, android.graphics.drawable.Drawable icon, View.OnClickListener listener, java.util.List<?> list){throw new RuntimeException("Stub!");}

    public void reset(){throw new RuntimeException("Stub!");}

    public boolean isShowing(){throw new RuntimeException("Stub!");}

    /**
     * The boolean overload differs only by its extra flag, and neither overload reads its
     * arguments before throwing.
     */
    public synchronized void show(View anchor, Rect rect){throw new RuntimeException("Stub!");}

    public synchronized void show(View anchor, Rect rect, boolean flag){throw new RuntimeException("Stub!");}

    public synchronized void dismiss(){throw new RuntimeException("Stub!");}

    public void onClick(View view){throw new RuntimeException("Stub!");}

    public void onItemClick(AdapterView<?> parent, View view, int position, long id){throw new RuntimeException("Stub!");}

    public void onCheckedChanged(CompoundButton button, boolean isChecked){throw new RuntimeException("Stub!");}

    public boolean onKeyDown(int keyCode, KeyEvent event){throw new RuntimeException("Stub!");}

    public boolean onKeyLongPress(int keyCode, KeyEvent event){throw new RuntimeException("Stub!");}

    public boolean onKeyMultiple(int keyCode, int count, KeyEvent event){throw new RuntimeException("Stub!");}

    public boolean onKeyUp(int keyCode, KeyEvent event){throw new RuntimeException("Stub!");}

    /**
     * Callers get a RuntimeException here rather than the consumed-or-not boolean that the
     * OnTouchListener contract returns.
     */
    public boolean onTouch(View view, MotionEvent event){throw new RuntimeException("Stub!");}
}
