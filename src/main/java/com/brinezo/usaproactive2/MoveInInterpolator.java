/*
 * Eases in with a cubic on input-1: input 0 gives 0, input 0.5 already gives 1, and input 1 ends
 * at 1.
 */
package com.brinezo.usaproactive2;

import android.view.animation.Interpolator;

class MoveInInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        input -= 1.f;
        return 2 * input * input * input + input * input + 1;
    }
}
