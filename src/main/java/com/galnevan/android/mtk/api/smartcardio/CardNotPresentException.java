package com.galnevan.android.mtk.api.smartcardio;

/**
 * Thrown when a connection to a card is requested but no card is present in the reader.
 */
public class CardNotPresentException extends CardException {

    private static final long serialVersionUID = 1L;

    public CardNotPresentException(String message, Throwable cause, int errorCode) {
        super(message, cause, errorCode);
    }
}
