package com.mideria.card;

import com.mideria.util.StringUtils2;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * Represents a data-structure masquerading as an object.
 */
public class CardModel implements Card2
{
	private final int width;
	
	private final int height;
	
	/**
	 * Stays 3 until setOrientation is called. The renderer swaps width and height only for 2.
	 */
	private int orientation = 3;
	
	/**
	 * Text whose font colour is DEFAULT_COLOUR is drawn in this colour.
	 */
	private int defaultTextColour = 0;
	
	/**
	 * Starts true, so the renderer resizes each image to its element size.
	 */
	private boolean scaled = true;
	
	private boolean chipForced = false;
	
	/**
	 * A list of all of the panel elements associated with the card.
	 */
	private List<CardPanelElement> panelElements = new ArrayList<CardPanelElement>();

	/**
	 * <p>
	 * A list of all of the text elements associated with the card.
	 */
	private List<CardTextElement> textElements = new ArrayList<CardTextElement>();

	/**
	 * <p>
	 * A list of imageElement objects associated with the card.
	 */
	private List<CardImageElement> imageElements = new ArrayList<CardImageElement>();

	/**
	 * <p>
	 * Represents a series of card-specific parameters.
	 */
	private Hashtable storage = new Hashtable();
	
	private Date createdDate = null;
	
	/**
	 * Starts false, so hasChip() is false and the serialized card has no chip section.
	 */
	private boolean	chipVisible = false;
	
	private CardImageElement chip = null;
	
	
	/**
	 * A constructor that creates an instance of the object, with the specified size.
	 * 
	 * @param width		Width of card to create, in pixels.
	 * @param height	Height of card to create, in pixels.
	 */
	public CardModel(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
	
	
	@Override
	public Object getAttribute(String key)
	{
		// Returns null when the key isn't stored.
		return this.storage.get(key);
	}
	
	@Override
	public final List<CardPanelElement>	getPanelElements()
	{
		// Returns the live list, not a copy, so callers that change it change the card.
		return this.panelElements;
	}
	
	@Override
	public final void setOrientation(int orientation)
	{
		this.orientation = orientation;
	}

	public final void addImageElement(CardImageElement item)
	{
		// Null items and items with null data are dropped. An empty array is kept, and the
		// renderer then skips it.
		if (item != null && item.getImageData() != null)
		{
			imageElements.add(item);
		}
	}

	public final void addTextElement(CardTextElement item)
	{
		// Elements with blank text are dropped here.
		if(item != null && StringUtils2.isNotBlank(item.getText()))
		{
			textElements.add(item);
		}
	}

	@Override
	public final List<CardImageElement> getImageElements()
	{
		return this.imageElements;
	}

	
	@Override
	public final List<CardTextElement> getTextElements()
	{
		return this.textElements;
	}
	
	
	@Override
	public final int getWidth()
	{
		return this.width;
	}
	
	
	@Override
	public final int getHeight()
	{
		return this.height;
	}
	
	
	@Override
	public final int getDefaultTextColour()
	{
		return this.defaultTextColour;
	}
	

	
	
	@Override
	public final int getOrientation()
	{
		return this.orientation;
	}
	
	
	@Override
	public final boolean isScaled()
	{
		return this.scaled;
	}
	
	
	
	@Override
	public final boolean hasChip()
	{
		return this.chipVisible;
	}
	
	
	@Override
	public final CardImageElement getChip()
	{
		return this.chip;
	}
	
	
	/**
	 * Gets the complete set of ad-hoc attributes added to the card. This list doesn't include
	 * the specific named items accessible through this class.
	 * 
	 * @see		getAttribute(String) to retrieve a specific value based on a key.
	 */
	@Override
	public Hashtable getStorage()
	{
		return this.storage;
	}
	
	
	/**
	 * Shows what the assembled card object looks like as XML.
	 */
	public String toMarkup()
	{
		return CardConverter.cardToXml(this);
	}
	
	
	/**
	 * Provides the contents of the card as markup.
	 * <p>
	 * This is an alias for toMarkup().
	 */
	@Override
	public String toString()
	{
		return this.toMarkup();
	}
	
}
