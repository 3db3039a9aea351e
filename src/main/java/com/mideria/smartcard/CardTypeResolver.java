/*
 * Reports the card type an implementation has determined.
 */
package com.mideria.smartcard;

public interface CardTypeResolver
{
	CardTypes.CardType getCardType();
}
