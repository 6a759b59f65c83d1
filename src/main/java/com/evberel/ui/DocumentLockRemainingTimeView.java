/*
 * Compound view that inflates a layout holding a single text field and shows a remaining lock time
 * in it as HH:MM:SS. Callers pass milliseconds to setRemainingTime, which splits them into hours,
 * minutes and seconds and writes the formatted text. If the text field cannot be found, updates
 * are skipped.
 */
package com.evberel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evberel.signature_sdk.R;

public class DocumentLockRemainingTimeView extends RelativeLayout
{
    /**
     * Unit sizes used to split milliseconds; millisPerHour is 3,600,000 and fits in an int.
     */
    private final int millisPerSecond = 1000;
    private final int millisPerMinute = 60 * millisPerSecond;
    private final int millisPerHour = 60 * millisPerMinute;
    private long remainingTime = 0;
    private TextView timeText;
    
    public DocumentLockRemainingTimeView(final Context context)
    {
        super(context);
        initView();
    }
    
    public DocumentLockRemainingTimeView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }
    
    public DocumentLockRemainingTimeView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        initView();
    }
    
    /**
     * Each of the three constructors ends here, so the child layout is inflated once per instance
     * and attached directly to this RelativeLayout.
     */
    private void initView()
    {
        final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.lock_time_remaining_layout, this, true);
        try
        {
            // If the lookup fails, timeText stays null and setRemainingTime only stores the value.
            timeText = (TextView)findViewById(R.id.document_lock_remaining_time_value);
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Example: 3,725,000 ms gives hours 1, minutes (3,725,000 − 3,600,000) / 60,000 = 2 and
     * seconds (125,000 − 120,000) / 1,000 = 5, shown as "01:02:05". For non-negative input,
     * minutes and seconds stay below 60 and so fit the byte casts. Hours is a long and is padded
     * to at least two digits, so 100 hours prints three.
     */
    public void setRemainingTime(final long timeInMillis)
    {
        // Compute hours, minutes and seconds
        remainingTime = timeInMillis;
        final long hours = remainingTime / millisPerHour;
        final byte minutes = (byte)((remainingTime - (hours * millisPerHour)) / millisPerMinute);
        final byte seconds = (byte)((remainingTime - ((hours * millisPerHour) + (minutes * millisPerMinute))) / millisPerSecond);
        final String remainingTimeText = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        if (timeText != null)
        {
            timeText.setText(remainingTimeText);
        }
    }
}
