package com.mideria.card;

/**
 * Writes booleans in the card layout XML.
 */
class BoolFormatter {
	static String format(boolean value) {
		return value ? "true" : "false";
	}
}
