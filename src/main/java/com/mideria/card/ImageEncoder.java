package com.mideria.card;

/**
 * Supplies an interface to a class that can turn an array of bytes into 
 * a string, used to write image data into card markup.
 */
public interface ImageEncoder
{
	/**
	 * The result goes between the Image tags unchanged. CardImageElement passes its stored bytes.
	 */
	public String encode(byte[] data);
}
