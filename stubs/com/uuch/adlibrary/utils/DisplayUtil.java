// Replacement for the promotion-dialog library's screen sizes (no registry serves the library).
package com.uuch.adlibrary.utils;

public class DisplayUtil {
    public static float screenWidthDip;
    public static float screenHightDip;
}
