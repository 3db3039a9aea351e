package com.mideria.cardlayout;

/**
 * Feature switches for the card display, set from the debug options when the framework starts.
 */
public class CardLayoutFlags {
    public static boolean extraLogging = false;
    public static boolean sdEnabled = false;
    public static boolean cardDeleteEnabled = false;
    public static boolean listEnabled = false;

    public static boolean menuOptionOne = false;
    public static boolean menuOptionTwo = false;
    public static boolean menuOptionThree = false;
    public static boolean menuOptionFour = false;
    public static boolean menuOptionFive = false;
    public static boolean menuOptionSix = false;
    public static boolean menuOptionSeven = false;
}
