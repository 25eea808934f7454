/*
 * Raises progress to the tenth power, so motion stays near zero until late: input 0.5 gives about
 * 0.001.
 */
package com.brinezo.usaproactive2;

import android.view.animation.Interpolator;

class MoveOutInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        return (float) Math.pow(input, 10);
    }
}
