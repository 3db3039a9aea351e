package com.mideria.card;

import com.mideria.util.StringUtils2;

/**
 * A filled rectangle drawn beneath images and text. The renderer passes its colour through
 * ColorUtil.toPaintColor.
 */
public class CardPanelElement
{
	private int x;
	
	private int y;
	
	private int width;
	
	private int height;
	
	private int backgroundColour;
	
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
	
	public final int getBackgroundColour()
	{
		return backgroundColour;
	}
	

	/**
	 * Converts the attributes of the panel to XML.
	 *
	 * @return	An XML string.
	 */
	public final String toMarkup()
	{
		// Values are written as plain numbers in the order x, y, width, height, colour.
		return StringUtils2.format("<CardPanelElement> <X>{0}</X> <Y>{1}</Y> <Width>{2}</Width> <Height>{3}</Height>" +
				" <BackgroundColour>{4}</BackgroundColour> </CardPanelElement>",
				new Object[]{this.x, this.y, this.width, this.height, this.getBackgroundColour()});
	}
	
	
	/**
	 * Converts the attributes of the panel to XML.
	 * This method is equivalent to calling toMarkup().
	 *
	 * @return	An XML string.
	 */
	@Override
	public String toString()
	{
		return this.toMarkup();
	}
	
}
