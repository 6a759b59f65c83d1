package com.evberel.enums;

/**
 * Enumeration of different touch image view states.
 */
public enum TouchImageViewState
{
    /**
     * Do nothing on touch event.
     */
    NONE,
    /**
     * Scrolls the image, if it is zoomed in.
     */
    DRAG,
    /**
     * Pinch to zoom in or out.
     */
    ZOOM
}
