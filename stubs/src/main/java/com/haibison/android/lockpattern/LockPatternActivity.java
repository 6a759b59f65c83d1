// Stand-in for the lockpattern library's com.haibison.android.lockpattern.LockPatternActivity (no
// registry serves the library): a small screen of nine dots that the user taps in order. Creating
// saves the pattern (when auto-save is on) and answers RESULT_OK with it in EXTRA_PATTERN;
// comparing answers RESULT_OK when it matches the one in EXTRA_PATTERN, or else the saved one,
// and RESULT_FAILED when not. In stealth mode tapped dots are not marked. Written for this
// project from its callers.
package com.haibison.android.lockpattern;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.haibison.android.lockpattern.util.Settings;

import java.util.Arrays;

public class LockPatternActivity extends Activity {

    public static final String ACTION_CREATE_PATTERN = "com.haibison.android.lockpattern.create_pattern";
    public static final String ACTION_COMPARE_PATTERN = "com.haibison.android.lockpattern.compare_pattern";
    public static final String EXTRA_PATTERN = "com.haibison.android.lockpattern.pattern";
    public static final int RESULT_FAILED = RESULT_FIRST_USER;

    private final StringBuilder pattern = new StringBuilder();
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final boolean creating = !ACTION_COMPARE_PATTERN.equals(getIntent().getAction());
        final boolean stealth = Settings.Display.isStealthMode(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        message = new TextView(this);
        message.setText(creating ? "Tap the dots of your new pattern in order" : "Tap the dots of your pattern in order");
        layout.addView(message);

        GridLayout dots = new GridLayout(this);
        dots.setColumnCount(3);
        for (int i = 0; i < 9; i++) {
            final char dot = (char) ('1' + i);
            final Button button = new Button(this);
            button.setText("\u25cb");
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (pattern.indexOf(String.valueOf(dot)) < 0) {
                        pattern.append(dot);
                        if (!stealth) {
                            button.setText("\u25cf");
                        }
                    }
                }
            });
            dots.addView(button);
        }
        layout.addView(dots);

        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        layout.addView(cancel);

        Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishPattern(creating);
            }
        });
        layout.addView(done);
        setContentView(layout);
    }

    private void finishPattern(boolean creating) {
        // One tapped dot is accepted here; the library's screen asks for a minimum number of dots,
        // four by default.
        if (pattern.length() == 0) {
            message.setText("Tap at least one dot");
            return;
        }
        char[] entered = pattern.toString().toCharArray();
        // Creating ends after a single entry in this stub; the library asks the user to draw the
        // pattern a second time to confirm it.
        if (creating) {
            if (Settings.Security.isAutoSavePattern(this)) {
                Settings.Security.setPattern(this, entered);
            }
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATTERN, entered));
        } else {
            char[] expected = getIntent().getCharArrayExtra(EXTRA_PATTERN);
            if (expected == null) {
                expected = Settings.Security.getPattern(this);
            }
            // One wrong entry ends the screen with RESULT_FAILED here; the library first lets the
            // user retry, up to five times by default.
            setResult(Arrays.equals(entered, expected) ? RESULT_OK : RESULT_FAILED);
        }
        finish();
    }
}
