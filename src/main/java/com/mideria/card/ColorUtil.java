package com.mideria.card;

/**
 * Converts card layout colours for android.graphics.Paint.
 */
class ColorUtil {
	/**
	 * Layout colours given as "#RRGGBB" have no alpha byte; they are made opaque. Colours that
	 * carry an alpha byte are used as they are.
	 */
	static int toPaintColor(int colour) {
		if ((colour & 0xff000000) == 0) {
			return colour | 0xff000000;
		}
		return colour;
	}
}
