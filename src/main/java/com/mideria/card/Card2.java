package com.mideria.card;

import java.util.Hashtable;
import java.util.List;

/**
 * The Card2 interface describes a card: its geometry, elements and stored attributes.
 */
public interface Card2
{

	
	/**
	 * <p>Retrieves the value of an ad-hoc attribute associated with the card. This
	 * method should only be used when the specific method for the attribute you
	 * require does not exist.
	 * 
	 * @param key
	 */
	public Object getAttribute(String key);

	/**
	 * Returns a list of panel items associated with the card object.
	 * 
	 * @return	The panel items.
	 */
	public List<CardPanelElement> getPanelElements();

	/**
	 * Sets the orientation of the card.
	 * 
	 * @param orientation	The orientation of the card.
	 */
	public void setOrientation(int orientation);

	/**
	 * @return	The image items.
	 */
	public List<CardImageElement> getImageElements();

	/**
	 * @return	The text items.
	 */
	public List<CardTextElement> getTextElements();
	
	/**
	 * Gets the width of the card, in pixels.
	 * 
	 * @return	The width, in pixels.
	 */
	public int getWidth();
	
	/**
	 * Gets the height of the card, in pixels.
	 * 
	 * @return	The height, in pixels.
	 */
	public int getHeight();
	
	/**
	 * Gets the default colour of the card's text.
	 * 
	 * @return	The default text colour.
	 */
	public int getDefaultTextColour();
	
	/**
	 * Gets the orientation of the card.
	 * 
	 * @return	The card orientation.
	 */
	public int getOrientation();
	
	/**
	 * Gets a value indicating whether the design of the card was marked as a scaled card.
	 */
	public boolean isScaled();
	
	
	/**
	 * Gets a value indicating whether a chip should be encoded with the card.
	 * 
	 * @return	Indicates the presence of the chip.
	 */
	public boolean hasChip();
	
	/**
	 * Returns the chip image. CardConverter calls this only when hasChip() is true, then writes
	 * the result's toMarkup() inside the Chip tag, so it must not be null in that case.
	 */
	public CardImageElement getChip();


	/**
	 * @return	The ad-hoc attributes of the card.
	 */
	public Hashtable getStorage();
	
}
