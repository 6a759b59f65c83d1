package com.evberel.enums;

/**
 * The unit of positions. The client computes in PDF points, 72 to the inch (see helper/Calculate),
 * named "points" as DeviceInformation writes it.
 */
public enum PositionUnit {
	points
}
