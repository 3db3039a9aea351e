package com.mideria.card;

import com.mideria.util.StringUtils2;

/**
 * Class to represent a Font within the Card design.
 * <p>
 * This should be treated as an immutable value. Changing the state of a card font should
 * be accomplished by creating a new instance.
 */
public class CardFont
{
	/**
	 * Style constant for normal font style.
	 */
	public static int STYLE_NORMAL = 1;
	
	/**
	 * Style constant for bold font style.
	 */
	public static int STYLE_BOLD = 2;
	
	/**
	 * Style constant for italic font style.
	 */
	public static int STYLE_ITALIC = 3;
	
	/**
	 * Default font size.
	 */
	public static int DEFAULT_SIZE = 10;

	/**
	 * Default colour of the text.
	 */
	public static int DEFAULT_COLOUR = -1;

	/**
	 * Size of the font.
	 */
	private final int size;
	
	/**
	 * Style of the font. Values determined by the STYLE_X constant values.
	 */
	private final int style;
	
	/**
	 * Colour of the font.
	 */
	private final int colour;
	
	/**
	 * Constructor that generates the default instance of the CardFont class.
	 */
	public CardFont()
	{
		// The default font is size 10, normal style, and the card's default text colour.
		this.size = DEFAULT_SIZE;
		this.style = STYLE_NORMAL;
		this.colour = DEFAULT_COLOUR;
	}

	/**
	 * Constructor that generates a CardFont object with the supplied attributes.
	 */
	public CardFont(int size, int style, int colour)
	{
		// No range checks: any size, style or colour is stored as given. The renderer compares the
		// colour with DEFAULT_COLOUR to decide whether to use the card's default.
		this.size = size;
		this.style = style;
		this.colour = colour;
	}
	
	/**
	 * True only for STYLE_BOLD. STYLE_ITALIC is stored and written to markup but gets no separate
	 * rendering.
	 */
	public final boolean isBold()
	{
		return this.style == STYLE_BOLD;
	}
	
	/**
	 * Retrieves the font size.
	 *
	 * @return	The size of the font.
	 */
	public final int getSize()
	{
		return this.size;
	}
	
	
	/**
	 * Retrieves the colour of the font.
	 */
	public final int getColour()
	{
		return this.colour;
	}
	
	
	/**
	 * Converts the attributes of the font to XML.
	 *
	 * @return	An XML string.
	 */
	public final String toMarkup()
	{
		// Fields are written as plain numbers in the order size, style, colour.
		return StringUtils2.format("<CardFont><Size>{0}</Size><Style>{1}</Style><Colour>{2}</Colour></CardFont>", new Object[]{this.size, this.style, this.colour});
	}
	
	
	/**
	 * Converts the attributes of the font to XML.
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
