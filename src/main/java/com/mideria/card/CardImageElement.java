/*
 * Holds one image placed on a card: raw bytes wrapped in CardImageData, a position, a box size and
 * a proportional flag. CardConverter creates these from decoded imagedata blocks and CardRenderer
 * draws them. toMarkup writes them back out using whatever ImageEncoder is set in the shared
 * static field.
 */
package com.mideria.card;

import com.mideria.util.StringUtils2;

public class CardImageElement
{
	private int x;
	private int y;
	
	private int width;
	private int height;
	
	// 1 = left aligned.
	private int alignment = 1;
	/**
	 * Defaults to true. CardRenderer scales a proportional image by one factor on both axes and
	 * stretches a non-proportional one to the full box.
	 */
	private boolean proportional = true;
	
	private final CardImageData imageData;
	
	/**
	 * Shared by all instances. While it is null, toMarkup writes an empty Image element.
	 */
	public static ImageEncoder imageEncoder = null;
	
	public CardImageElement(byte[] imageData, int x, int y, int w, int h)
	{
		// CardImageData keeps this array reference as given, so later changes to the caller's
		// array show through.
		this.imageData = new CardImageData(imageData);
		
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
	}
	
	public final CardImageData getImageData()
	{
		return this.imageData;
	}
	
	public final void setProportional(boolean isProportional)
	{
		proportional = isProportional;
	}
	
	public final int getX()
	{
		return x;
	}
	
	public final int getY()
	{
		return y;
	}
	
	public final int getWidth()
	{
		return width;
	}
	
	public final int getHeight()
	{
		return height;
	}
	
	public final boolean isProportional()
	{
		return proportional;
	}
	
	
	public final String toMarkup()
	{
		String imageText;
		
		// Alignment is always 1 here, since no method changes it.
		String geometry = StringUtils2.format("<X>{0}</X>" +
											" <Y>{1}</Y>" +
											" <Width>{2}</Width>" +
											" <Height>{3}</Height>" +
											"<Alignment>{4}</Alignment>",
										new Object[]{x, y, getWidth(), getHeight(), this.alignment});
		
		if (imageEncoder != null)
			imageText = imageEncoder.encode(this.imageData.getData());
		else
			imageText = "";
		
		String text = StringUtils2.format("<CardImageElement> {0}" + " <Proportional>{1}</Proportional>" + " <Image>{2}</Image> </CardImageElement>",
										new Object[]{geometry, BoolFormatter.format(proportional), imageText});
		return text;
	}
	
	
	/**
	 * Converts the attributes of the image to XML.
	 * This method is equivalent to calling toMarkup().
	 *
	 * @return	An XML string.
	 */
	@Override
	public final String toString()
	{
		return this.toMarkup();
	}
}
