package com.mideria.card;

import com.mideria.util.StringUtils2;

/**
 * This is a 'parsing' implementation limited to an extremely specific domain of problems
 * that is unlikely ever to reuse 'outside the box' and so shouldn't trouble maintainers or need
 * replacing by an enterprise XML parser. It's here purely for convenience.
 */
public class TagUtil
{

	/**
	 * Turns a tag name into an opening tag.
	 */
	public static String normalizeOpenTag(String tag)
	{
		// "x" becomes "<x>", and a value already starting with "<" keeps its start. An empty or
		// blank tag throws StringIndexOutOfBoundsException.
		String trimmed = tag.trim();
	
		if(trimmed.charAt(0) != '<')
			trimmed = "<" + trimmed;
		if(trimmed.charAt(trimmed.length() - 1) != '>')
			trimmed = trimmed + ">";
		return trimmed;
	}


	/**
	 * Returns the text between the first opening tag and the first closing tag, or "" if either is
	 * missing or they are out of order. Only an exact opening tag matches, so a tag with
	 * attributes isn't found.
	 */
	public static String getTagContent(String markup, String tag)
	{
		String result = "";
		if(markup != null)
		{
			if(markup.trim() != "")
			{
				if(tag != null)
				{
					String opentag = normalizeOpenTag(tag);
					String closetag = normalizeCloseTag(tag);
					int n = markup.indexOf(opentag);
					int n2 = markup.indexOf(closetag);
					if(n >= 0 && n2 > 0 && n2 > n)
					{
						result = markup.substring(n + opentag.length(), n2);
					}
				}
			}
		}
		
		return result;
	}


	/**
	 * Turns a tag name into a closing tag.
	 */
	public static String normalizeCloseTag(String tag)
	{
		// "x" and "<x>" both become "</x>". A value already starting with "</" keeps its start.
		String trimmed = tag.trim();
		
		if(trimmed.charAt(0) != '<')
			trimmed = "</" + trimmed;
		else if(!trimmed.startsWith("</"))
			trimmed = "</" + trimmed.substring(1);
		if(trimmed.charAt(trimmed.length() - 1) != '>')
			trimmed = trimmed + ">";
			
		return trimmed;
	}


	/**
	 * Wraps the content in opening and closing tags.
	 */
	public static String wrapInTag(String content, String tag)
	{
		String template = "{0}{1}{2}";
		// Null content gives an empty element.
		return StringUtils2.format(template, new Object[]{normalizeOpenTag(tag), (content == null ? "" : content), normalizeCloseTag(tag)});
	}
}
