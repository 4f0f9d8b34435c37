/*
 * Stand-in for the phone's backlight (vendor API com.samsung.util). It prints a line when the
 * light is switched, so a run shows what the game asked of the phone.
 */
package com.samsung.util;

public class LCDLight
{
    public static boolean isSupported()
    {
        return true;
    }

    public static void on(int ms)
    {
        System.out.println("LCDLight: on for " + ms + " ms");
    }

    public static void off()
    {
        System.out.println("LCDLight: off");
    }
}
