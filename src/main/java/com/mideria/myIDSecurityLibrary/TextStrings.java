package com.mideria.myIDSecurityLibrary;

/**
 * Fixed texts of the security library dialogs, looked up by number.
 */
final class TextStrings
{
    static String getText(int id)
    {
        switch (id)
        {
            case 1: return "Expires";
            case 2: return "OK";
            case 3: return "Cancel";
            case 4: return "Insert your credential";
            case 6: return "Edit credential name";
            case 7: return "Name";
            case 8: return "Default name";
            default: return "";
        }
    }
}
