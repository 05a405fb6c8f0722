/*
 * A URLSpan that keeps its link behaviour but sets underlining on or off, with underlining off by
 * default. A color other than -1 replaces the link color.
 */
package cnc.cad.netmaster.ui;

import android.text.TextPaint;
import android.text.style.URLSpan;

public class MyURLSpan extends URLSpan {
    /**
     * -1 keeps the color set by URLSpan.
     */
    private int color = -1;
    private boolean underline = false;

    public MyURLSpan(String url) {
        super(url);
    }

    public MyURLSpan(String url, boolean underline, int color) {
        super(url);
        this.color = color;
        this.underline = underline;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(underline);
        if (color != -1) {
            ds.setColor(color);
        }
    }
}
