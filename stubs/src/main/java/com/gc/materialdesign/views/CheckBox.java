// Stand-in for the MaterialDesign library's com.gc.materialdesign.views.CheckBox (no registry
// serves it): a check box view that tells an OnCheckListener when it is checked or unchecked.
// Written for this project from its callers.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class CheckBox extends android.widget.CheckBox {

    public interface OnCheckListener {
        void onCheck(CheckBox view, boolean check);
    }

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOncheckListener(final OnCheckListener onCheckListener) {
        setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                onCheckListener.onCheck(CheckBox.this, isChecked);
            }
        });
    }
}
