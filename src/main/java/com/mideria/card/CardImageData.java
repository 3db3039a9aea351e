package com.mideria.card;

/**
 * Simple containing class for transferring or storing encoded image data.
 * 
 * The data held within the object is in the binary image bytes format
 * that would normally be present within a card image.
 */
public class CardImageData
{
	/**
	 * Holds the contents of an image.
	 */
	private byte[] data = null;
	
	
	/**
	 * Constructor.
	 * 
	 * @param imageData The raw image bytes.
	 */
	@Deprecated
	public CardImageData(byte[] imageData)
	{
		// Stores the caller's array reference, not a copy, so later changes to that array show up
		// here. Null is accepted and counts as empty.
		this.data = imageData;
	}
	
	/**
	 * Returns the original binary content of the image.
	 * 
	 * Because the method returns the reference held within the object,
	 * calling code can change the object's internal state by editing the buffer.
	 * 
	 * @return The image contents, which may be null.
	 */
	@Deprecated
	public byte[] getData()
	{
		return this.data;
	}
	
	
	/**
	 * Determines whether the data object holds a non-null array containing at least one item.
	 * 
	 * @return True if the array is null or empty, false otherwise.
	 */
	@Deprecated
	public boolean isEmpty()
	{
		// The renderer skips an image element when this returns true.
		return (this.data == null || this.data.length <= 0);
	}
}
