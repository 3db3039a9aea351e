package com.mideria;

import android.graphics.Bitmap;

/**
 * One displayable identity badge: its name, description and the rendered card image.
 */
public class BadgeData {
    public String Name;
    public String Description;
    public Bitmap Badge;
}
