/*
 * Names the card types and, when the class loads, fills a private table from hex strings to three
 * of them.
 */
package com.mideria.smartcard;

import java.util.HashMap;
import java.util.Map;

public class CardTypes
{
	public static enum CardType
	{
		UNKNOWN_TYPE, 
		GEM_SIM_PIV, 
		GEM_MICROSD_PIV, 
		GD_MICROSD_PKI,
		OBERTHUR_SIM_PIV_APPLET_TYPE,
		GEM_UKR_PIV
	}

	/**
	 * HashMap keys are case-sensitive, so a lookup must use the exact uppercase hex form.
	 */
	private static Map<String, CardType> typesByAtr = new HashMap<String, CardTypes.CardType>();

	static
	{
		typesByAtr.put("3B9F96C00A3FC7A08031E073FE211B65D001740E", CardType.GEM_SIM_PIV);
		typesByAtr.put("3B9F96C00A3FC7A08031E073FE211F65D001900F3B810FE7", CardType.GEM_UKR_PIV);
		typesByAtr.put("3B9F97803FC7A08031E073FE211F64082101008290006C", CardType.OBERTHUR_SIM_PIV_APPLET_TYPE);
	}

}
