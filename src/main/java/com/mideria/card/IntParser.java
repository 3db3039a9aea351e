package com.mideria.card;

/**
 * A simple wrapper around Integer.parseInt().
 */
public class IntParser
{
	/**
	 * Converts a string into a number of type int.
	 * 
	 * @param s	String that represents a number.
	 * @return	The number.
	 */
	public static int parseInt(String s)
	{
		// Throws NumberFormatException on null, empty or non-numeric input.
		return Integer.parseInt(s);
	}
}
