package com.mideria.card;

import com.mideria.util.StringUtils2;

/**
 * Represents a single text item and its attributes as it would appear on the card.
 */
public class CardTextElement
{
	/**
	 * The X position of the text.
	 */
	private int x;
	
	/**
	 * The Y position of the string.
	 */
	private int y;
	
	/**
	 * The width of text.
	 */
	private int width = 0;
	
	/**
	 * The alignment: 1 left, 2 centre, 3 right.
	 */
	private final int alignment;

	/**
	 * Indicates the font to display the text with.
	 */
	private final CardFont font;
	
	/**
	 * Stores the text.
	 */
	private final String text;
	
	
	/**
	 * A constructor that accepts the key attributes required to create an instance of this class.
	 * 
	 * @param text			The text to display.
	 * @param x				The X position.
	 * @param y				The Y position.
	 * @param font			The font specification.
	 * @param alignment		The alignment specification.
	 */
	public CardTextElement(String text, int x, int y, CardFont font, int alignment)
	{
		// Nothing is validated here. CardModel.addTextElement drops elements whose text is blank.
		this.text = text;
		this.x = x;
		this.y = y;
		this.font = font;
		this.alignment = alignment;
	}
	
	/**
	 * @return The text to display.
	 */
	public final String getText()
	{
		return text;
	}
	
	/**
	 * The renderer uses this as the wrapping width of the text layout. It stays 0 until set, and
	 * the converter sets it from the width attribute.
	 */
	public final void setWidth(int width)
	{
		this.width = width;
	}
	
	public final CardFont getFont()
	{
		return font;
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
	
	/**
	 * Values other than 2 and 3 render left aligned.
	 */
	public final int getAlignment()
	{
		return alignment;
	}
	
	/**
	 * Text is inserted with XML special characters escaped, followed by the geometry and then the font's markup.
	 */
	public final String toMarkup()
	{
		String summary;
		
		String geometry = StringUtils2.format("<X>{0}</X>" + " <Y>{1}</Y>" + " <Width>{2}</Width>" + " <Alignment>{3}</Alignment>",
				new Object[]{x, y, width, alignment});
				 summary = StringUtils2.format("<CardTextElement> <Text>{0}</Text> {1} {2} </CardTextElement>",
				new Object[]{escapeXml(this.text), geometry, this.getFont().toMarkup()});
		return summary;
	}

	private static String escapeXml(String s)
	{
		if (s == null)
		{
			return null;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	
	@Override
	public final String toString()
	{
		return this.toMarkup();
	}
}
