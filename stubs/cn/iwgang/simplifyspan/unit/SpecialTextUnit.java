// Stand-in for SimplifySpan's SpecialTextUnit (not served): a piece of text with its own size.
package cn.iwgang.simplifyspan.unit;

public class SpecialTextUnit {
    private final String text;
    private float textSize;

    public SpecialTextUnit(String text) {
        this.text = text;
    }

    /** Size in sp; 0 keeps the view's size. */
    public SpecialTextUnit setTextSize(float textSize) {
        this.textSize = textSize;
        return this;
    }

    public String getText() {
        return text;
    }

    public float getTextSize() {
        return textSize;
    }
}
