/*
 * Holds one highlighted frequency band: its limits, ARGB color parts, level and label placement,
 * copyable field by field and serializable. Colors pack into one int with alpha in the top byte,
 * then red, green and blue, and the fade color scales the three channels by one factor shared by
 * all bands.
 */
package com.talnelia.ssa.lib.renderers.data;

import java.io.Serializable;

public class FrequencyBand implements Serializable {
    public int id;
    public String title;
    public long startFrequency = 0L;
    public long stopFrequency = 0L;
    public int alpha = 255;
    public int red = 255;
    public int green = 0;
    public int blue = 0;

    public int level;
    public boolean labelVisible = true;
    public double labelXPos = 0.0;
    public double labelYPos = 0.0;

    /**
     * Static, so one setFadeDelta call fades every band; it starts at 0, which makes getFadeColor
     * black with the band's own alpha.
     */
    private static float _fadeDelta = 0.0f;

    public FrequencyBand()
    {
    }

    public FrequencyBand(FrequencyBand src)
    {
        id = src.id;
        title = src.title;
        startFrequency = src.startFrequency;
        stopFrequency = src.stopFrequency;
        alpha = src.alpha;
        red = src.red;
        green = src.green;
        blue = src.blue;
        level = src.level;
        labelVisible = src.labelVisible;
        labelXPos = src.labelXPos;
        labelYPos = src.labelYPos;
    }

    public int getColor()
    {
        return (alpha << 24) + (red << 16) + (green << 8) + blue;
    }

    public int getFadeColor()
    {
        // Example: red 200 with a delta of 0.5 gives 100; the cast truncates toward zero.
        int red = (int)(this.red * _fadeDelta);
        int green = (int)(this.green * _fadeDelta);
        int blue = (int)(this.blue * _fadeDelta);

        if (red < 0)
            red = 0;

        if (green < 0)
            green = 0;

        if (blue < 0)
            blue = 0;

        return (alpha << 24) + (red << 16) + (green << 8) + blue;
    }

    public static void setFadeDelta(float delta)
    {
        _fadeDelta = delta;
    }

    public void setColor(int color)
    {
        // The mask after the arithmetic shift drops the sign bits, so an alpha of 128 or more
        // still comes out in 0..255.
        alpha = (color >> 24) & 0x000000FF;
        red   = (color >> 16) & 0x000000FF;
        green = (color >>  8) & 0x000000FF;
        blue  =  color        & 0x000000FF;
    }
}
