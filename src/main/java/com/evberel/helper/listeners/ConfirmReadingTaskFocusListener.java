/*
 * Notifies an implementer when a confirm-reading task rectangle gains or loses focus.
 */
package com.evberel.helper.listeners;

import com.evberel.signature.ReadingTaskRectangle;

public interface ConfirmReadingTaskFocusListener {
    void onConfirmReadingTaskGotFocus(ReadingTaskRectangle focusedTask);
    void onConfirmReadingTaskLostFocus(ReadingTaskRectangle unfocusedTask);
}
