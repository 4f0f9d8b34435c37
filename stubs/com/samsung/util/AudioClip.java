/*
 * Stand-in for the phone's sound device (vendor API com.samsung.util). It plays nothing: it
 * prints a line when a clip starts, so a run shows what the game asked of the phone.
 */
package com.samsung.util;

public class AudioClip
{
    private int type;
    private int length;

    public AudioClip(int type, byte[] data, int offset, int length)
    {
        this.type = type;
        this.length = length;
    }

    /**
     * Only prints; the real clip plays.
     */
    public void play(int loop, int volume)
    {
        System.out.println("AudioClip: play type " + type + ", " + length + " bytes, loop " + loop + ", volume " + volume);
    }

    public void stop()
    {
    }
}
