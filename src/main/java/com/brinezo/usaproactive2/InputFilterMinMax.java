/*
 * An input filter that accepts an edit only when the resulting text parses as an integer within
 * the two bounds, both inclusive and given in either order.
 */
package com.brinezo.usaproactive2;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterMinMax implements InputFilter {

    private int min, max;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public InputFilterMinMax(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dStart, int dEnd) {
        try {
            // text as it would be after the edit
            String destString = dest.toString().substring(0,dStart) + dest.toString().substring(dEnd,dest.toString().length());
            // Builds the text the field would hold, e.g. "2" with "5" typed after it gives 25,
            // which is refused for 0..23.
            int input = Integer.parseInt( destString.substring(0,dStart) + source.toString() + destString.substring(dStart, destString.length() ) );
            if (isInRange(min, max, input))
                return null;
        } catch (NumberFormatException nfe) { }
        // Returning null keeps the edit as typed; "" replaces the inserted text with nothing.
        return "";
    }

    private boolean isInRange(int from, int to, int value)
    {
        // The order of the bounds does not matter: (23, 0) accepts the same values as (0, 23).
        return to > from ? value >= from && value <= to : value >= to && value <= from;
    }
}
