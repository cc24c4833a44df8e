package com.talnelia.ssa.lib.drawing.data;

import java.io.Serializable;

public class Color4f implements Serializable {
    public float red;
    public float green;
    public float blue;
    public float alpha;

    public Color4f(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    /**
     * The colour {@code src} with its red, green and blue scaled by {@code fade}; alpha is kept.
     */
    public Color4f(Color4f src, float fade) {
        this(src.red * fade, src.green * fade, src.blue * fade, src.alpha);
    }
}
