/*
 * Converts between card layout markup and Card2 objects, and writes cards back out as XML.
 * makeCard strips the layout down to its inner block, collects every layoutelement tag and every
 * imagedata block in document order, and passes both lists to buildCard. buildCard fills a
 * CardModel and pairs image elements with image data by position. Text elements go through
 * parseTextElement and parseFont, which read equals-pairs and a colon-pair style string. cardToXml
 * works the other way, joining geometry, chip, element markup from elementsXml and the storage
 * attributes.
 */
package com.mideria.card;

import android.text.Html;

import com.mideria.util.Logger;
import com.mideria.util.StringUtils2;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class CardConverter
{
	
	
	/**
	 * Parses a single layout element and returns the parsed content as a CardTextElement object,
	 * or null if it isn't a text element.
	 */
	static CardTextElement parseTextElement(String text)
	{
		// Stays null unless type, x and y are all present and the type contains "text".
		// CardModel.addTextElement drops that null.
		CardTextElement result = null;
		
		text = text.trim();
		
		Hashtable<String, String> hash = StringUtils2.parseEqualsPairs(text);
		
		if(!hash.isEmpty())
		{
			if(hash.containsKey("type"))
			{
				if(hash.containsKey("x"))
				{
					if(hash.containsKey("y"))
					{
						String strType		= hash.get("type");
						String strLabel		= hash.get("textlabel");
						String strX			= hash.get("x");
						String strY			= hash.get("y");
						String strWidth		= hash.get("width");
						
						// An element without width makes Integer.parseInt throw
						// NumberFormatException, because width is read here unconditionally. x and
						// y must also be decimal.
						int elemX = Integer.parseInt(strX);
						int elemY = Integer.parseInt(strY);
						int elemWidth = Integer.parseInt(strWidth);
						
						// This method is also called for Autotext - then parse the style attribute for font information.
						if(StringUtils2.contains(strType.toLowerCase(), "autotext") || StringUtils2.contains(strType.toLowerCase(), "text"))
						{
							// The style is assumed to contain font information and other key elements.
							String style = hash.get("style");
								
							// Parse the item of interest within the style.
							Hashtable<String, String> h = StringUtils2.parseColonPairs(style);
							
							// 1 = left, 2 = centre, 3 = right.
							int alignment = 1;
							
							// Matching is a substring test, so "center", "centre" and "right" are
							// also found inside longer values. Any other value leaves the
							// alignment at left (1).
							if(h.containsKey("TEXT-ALIGN"))
							{
								String align = h.get("TEXT-ALIGN");
								if(StringUtils2.contains(align, "centre") || StringUtils2.contains(align, "center"))
								{
									alignment = 2;
								}
								else if(StringUtils2.contains(align, "right"))
								{
									alignment = 3;
								}
							}
							
							// The same style string is parsed again here for size, weight and
							// colour.
							CardFont font = CardConverter.parseFont(style);
							
							// HTML tags and entities are stripped from the label before it becomes
							// the displayed text.
							result = new CardTextElement(CardConverter.stripHtml(strLabel), elemX, elemY, font, alignment);
							result.setWidth(elemWidth);
						}
					}
				}
			}
		}
		
		return result;
	}

	
	
	/**
	 * Attempts to build a Card2 object from the supplied XML.
	 *
	 * @param xml		Input XML that presents card attributes.
	 * @param width		Width to build the card with.
	 * @param height	Height to build the card with.
	 */
	public static Card2 makeCard(String xml, int width, int height)
	{
		Logger.verbose("+CardUtil.makeFromCardLayoutText");
		
		Card2 ce = new CardModel(width, height);
		
		// Each unwrap keeps only the content between the first opening tag and the first closing
		// tag. When a tag is absent the contains check fails and xml is left unchanged.
		if(StringUtils2.contains(xml, "<cardLayout>"))
			xml = TagUtil.getTagContent(xml, "cardLayout");
			
		if(StringUtils2.contains(xml, "<layout>"))
			xml = TagUtil.getTagContent(xml, "layout");
		
		// 4 is the fallback when there is no orientation tag or the tag parses to zero or less. It
		// ends up as card orientation 1.
		int orientation = 4;
		
		if(StringUtils2.contains(xml, "<orientation>"))
		{
			// A non-numeric orientation makes Integer.parseInt throw.
			int o = IntParser.parseInt(TagUtil.getTagContent(xml, "orientation"));
			if(o > 0)
				orientation = o;
		}
		
		List element_tags = new ArrayList();
				
		// <layoutElement>
		int i = xml.indexOf("<layoutelement");
		if(i >= 0)
		{
			int n = xml.indexOf(">", i);
			// Each opening tag is stored whole, from "<layoutelement" through the next ">", e.g.
			// "<layoutelement type=text x=5 y=9 width=80 />". The search resumes after that ">"
			// and stops when no further tag or closing bracket is found. The search is
			// case-sensitive.
			while(i >= 0 && n > i)
			{
				element_tags.add(xml.substring(i, n + 1));
				i = xml.indexOf("<layoutelement", n);
				n = xml.indexOf(">", i);
			}
		}
		
		List image_tags = new ArrayList();
		
		// <imageData>
		i = xml.indexOf("<imagedata");
		if(i >= 0)
		{
			String closetag = "</imagedata>";
			int n = xml.indexOf(closetag, i);
			// Unlike layout elements, each imagedata block is kept with its body and closing tag,
			// so buildCard can cut the encoded payload out of it.
			while(i >= 0 && n > i)
			{
				image_tags.add(xml.substring(i, n + closetag.length()));
				i = xml.indexOf("<imagedata", n);
				n = xml.indexOf(closetag, i);
			}
		}
		
		// The two lists keep markup order, so the nth image-type element receives the nth
		// imagedata block.
		ce = buildCard(element_tags, image_tags, width, height);
		
		// Layout orientations 1 and 3 map to card orientation 2, which CardRenderer draws with
		// width and height swapped. Every other value maps to 1.
		if(orientation == 1 || orientation == 3)
			ce.setOrientation(2);
		else
			ce.setOrientation(1);
		
		return ce;
	}
	
	
	
	/**
	 * Elements lacking type, x or y are skipped. image_tags is consumed from the front as image
	 * elements are met, so the caller's list shrinks in step. An image element with no block left
	 * is dropped.
	 */
	private static Card2 buildCard(List element_tags, List image_tags, int width, int height)
	{
		CardModel ce = new CardModel(width, height);
		
		String elem;
		int i;
		int n = element_tags.size();

		for(i = 0; i < n; i++)
		{
			elem = element_tags.get(i).toString().trim();
			
			Hashtable<String, String> hash = StringUtils2.parseEqualsPairs(elem);
			if(!hash.isEmpty())
			{
				if(hash.containsKey("type"))
				{
					if(hash.containsKey("x"))
					{
						if(hash.containsKey("y"))
						{
							String strType		= hash.get("type");
								
							// 1 = autotext, 2 = text, 3 = user image, 4 = image, 0 = anything else.
							int viscap = 0;
							
							// Test order matters: "autotext" contains "text" and "userimage"
							// contains "image", so the longer names are checked first. Any other
							// type is ignored.
							if(StringUtils2.contains(strType.toLowerCase(), "autotext"))
								viscap = 1;
							else
							if(StringUtils2.contains(strType.toLowerCase(), "text"))
								viscap = 2;
							else
							if(StringUtils2.contains(strType.toLowerCase(), "userimage"))
								viscap = 3;
							else
							if(StringUtils2.contains(strType.toLowerCase(), "image"))
								viscap = 4;
							
							if(viscap == 1 || viscap == 2)
							{
								// The raw tag is passed on and parsed a second time by
								// parseTextElement.
								ce.addTextElement(parseTextElement(elem));
							}
							else if(viscap == 3 || viscap == 4)
							{
								String strX			= hash.get("x");
								String strY			= hash.get("y");
								String strWidth		= hash.get("width");
								String strHeight	= hash.get("height");
								
								// Image elements need all four geometry values, otherwise
								// Integer.parseInt throws.
								int elemX = Integer.parseInt(strX);
								int elemY = Integer.parseInt(strY);
								int elemWidth = Integer.parseInt(strWidth);
								int elemHeight = Integer.parseInt(strHeight);
								
								if(image_tags.size() > 0)
								{
									// The block is removed even when its payload turns out blank,
									// so later image elements still line up with later blocks.
									String element_data = image_tags.get(0).toString();
									image_tags.remove(0);
									
									// Strip off the tags.
									int p = element_data.indexOf(">");
									// Keeps the text between the first ">" and the next "<", i.e.
									// the payload of "<imagedata ...>payload</imagedata>".
									element_data = element_data.substring(p + 1);
									p = element_data.indexOf("<");
									element_data = element_data.substring(0, p);
									
									if(StringUtils2.isNotBlank(element_data))
									{
										byte[] raw = null;
										// Android's Base64.decode throws IllegalArgumentException
										// on malformed input, and that exception is not caught
										// here.
										raw = android.util.Base64.decode(element_data, android.util.Base64.DEFAULT);
										
										if(raw != null)
										{
											CardImageElement cie = new CardImageElement(raw, elemX, elemY, elemWidth, elemHeight);
											// proportional is true only when the tag text contains
											// "nostretch". Otherwise the renderer stretches the
											// image to fill its element box.
											cie.setProportional(StringUtils2.contains(elem, "nostretch"));
											ce.addImageElement(cie);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		return ce;
	}
	
	

	/**
	 * Converts the Card2 to XML format.
	 *
	 * @param	card	Card2 object to serialize.
	 * @return	XML formatted representation.
	 */
	public static String cardToXml(Card2 card)
	{
		// Wraps the body in a Card element. cardBodyXml builds the content.
		return TagUtil.wrapInTag(cardBodyXml(card), "Card");
	}
	
	
	/**
	 * Parses a string that contains the font description marked up in HTML-style.
	 */
	static CardFont parseFont(String style)
	{
		// Parse the item of interest within the style.
		Hashtable<String, String> h = StringUtils2.parseColonPairs(style);
		
		// These defaults give a normal style and the DEFAULT_COLOUR marker, which CardRenderer
		// replaces with the card's default text colour.
		int fontStyle = CardFont.STYLE_NORMAL;
		int color = CardFont.DEFAULT_COLOUR;
		int fontSize = -1;

		// Weight and colour are read only inside this branch. A style with no FONT-SIZE therefore
		// yields the default font, whatever else it sets.
		if(h.containsKey("FONT-SIZE"))
		{
			String fs = h.get("FONT-SIZE");
			int t = StringUtils2.parseDigits(fs);
			// Without "pt" the digits are taken as pixels. With it, 12pt gives (12*250+36)/72 =
			// 3036/72, truncated to 42.
			double fontsize = t;
			
			// Convert a point size to pixels (250 per 72 points), rounding to the nearest.
			if(fs.contains("pt") == true)
				fontsize = (int)((t * 250 + 36.0) / 72.0);
			
			if(h.containsKey("FONT-WEIGHT"))
			{
				if(StringUtils2.contains(h.get("FONT-WEIGHT"), "bold"))
					fontStyle = CardFont.STYLE_BOLD;
			}
			
			if(h.containsKey("COLOR"))
			{
				String c = h.get("COLOR");
				if(c.startsWith("#"))
				{
					c = c.substring(1).trim();
					// The hex digits after "#" become the colour, e.g. "#ff0000" gives 16711680. A
					// value beyond the int range makes parseInt throw.
					color = Integer.parseInt(c, 16);
		        	byte a = (byte) ((color & 0xff000000) >> 24);
		        	byte r = (byte) ((color & 0x00ff0000) >> 16);
		        	byte g = (byte) ((color & 0x0000ff00) >> 8);
		        	byte b = (byte) ((color & 0x000000ff) >> 0);
				}
				else
				{
					// A colour not written as "#hex" becomes 0, not DEFAULT_COLOUR.
					color = 0;
				}
			}
			
			fontSize = (int)fontsize;
		}

		// A size of zero or less, including a missing FONT-SIZE, gives the default CardFont of
		// size 10.
		CardFont font = (fontSize <= 0 ? new CardFont() : new CardFont(fontSize, fontStyle, color));
		
		return font;
	}
	
	
	/**
	 * Builds the body XML of a card: its geometry, elements and stored attributes.
	 */
	public static String cardBodyXml(Card2 card)
	{
		// The ID written is always this fixed value.
		String id = "123";
		
		String elements = elementsXml(card);
		StringBuffer storage = new StringBuffer();
		
		
		// Each storage key becomes an element name wrapping its value's toString. Hashtable gives
		// no fixed key order.
		Enumeration keys = card.getStorage().keys();
		while(keys.hasMoreElements())
		{
			String key = keys.nextElement().toString();
			
			storage.append(TagUtil.wrapInTag(card.getAttribute(key).toString(), key));
		}
		
		String storage2 = TagUtil.wrapInTag(storage.toString(), "CardStorage");
		
		String geometry = StringUtils2.format("<Width>{0}</Width> <Height>{1}</Height>",
								new Object[] {
												card.getWidth(), 
												card.getHeight()
											});
		String scale = StringUtils2.format("<Scaled>{0}</Scaled>",
							new Object[] {card.isScaled() ? "true" : "false"});
		
		// Chip markup is emitted only when hasChip is true, and getChip must then return non-null.
		String chip = card.hasChip() ? 	StringUtils2.format("<ChipVisible>true</ChipVisible><Chip>{0}</Chip>", new Object[] {card.getChip().toMarkup()}) : "";
		
		// The pieces are joined with single spaces in a fixed order: ID, geometry, scale, default
		// colour, chip, elements, storage.
		String text = StringUtils2.format("<ID>{0}</ID> {1} {2} <DefaultTextColour>{3}</DefaultTextColour> {4} {5} {6}",
												new Object[] {
														id,
														geometry,
														scale,
														card.getDefaultTextColour(),
														chip,
														elements,
														storage2});
		return text;
	}


	/**
	 * Concatenates element markup by kind in panel, text, image order. All three wrappers are
	 * always emitted, and a wrapper is left empty when its list is empty.
	 */
	private static String elementsXml(Card2 card)
	{
		StringBuffer p = new StringBuffer();
		StringBuffer t = new StringBuffer();
		StringBuffer i = new StringBuffer();
		
		List panels = card.getPanelElements();
		Iterator ip = panels.iterator();
		while(ip.hasNext())
		{
			CardPanelElement pi = (CardPanelElement)ip.next();
			p.append(pi.toMarkup());
		}
		
		List texts = card.getTextElements();
		Iterator it = texts.iterator();
		while(it.hasNext())
		{
			CardTextElement te = (CardTextElement)it.next();
			t.append(te.toMarkup());
		}
		
		List images = card.getImageElements();
		Iterator ii = images.iterator();
		while(ii.hasNext())
		{
			CardImageElement ie = (CardImageElement)ii.next();
			i.append(ie.toMarkup());
		}
		
		String panelxml = StringUtils2.format("<PanelElements>{0}</PanelElements> <TextElements>{1}</TextElements> <ImageElements>{2}</ImageElements>",
											new Object[] {p, t, i});
		
		return panelxml;
	}

	
	/**
	 * Returns null for null. Otherwise Html.fromHtml drops tags and decodes entities, e.g.
	 * "<b>A&amp;B</b>" becomes "A&B".
	 */
	public static String stripHtml(String strHtml)
	{
		String s = strHtml;

		if (strHtml != null)
			s = Html.fromHtml(strHtml).toString();

		return s;
	}						

}
