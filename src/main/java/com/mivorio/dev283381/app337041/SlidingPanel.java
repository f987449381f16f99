/*
 * A LinearLayout that opens and closes by playing one fade animation, forward when opening and
 * reversed when closing. The duration comes from styled attribute index 0 and defaults to 300 ms.
 * The open flag is saved as 1 or 0 in SlidingPanel$SavedState, and restoring sets visibility
 * straight to VISIBLE or GONE without animating.
 */
package com.mivorio.dev283381.app337041;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private Animation anim = null;
    private int animDuration = 300;
    boolean opened = false;
    
    /**
     * Attached to the fade animation in the constructor.
     */
    Animation.AnimationListener animationListener = new SlidingPanelAnimationListener(this);

    public SlidingPanel(Context context, AttributeSet atts) {
        super(context, atts);
        TypedArray typedArray = context.obtainStyledAttributes(atts, AttributeStyles.SlidingPanel, 0, 0);
        // Index 0 of the SlidingPanel styleable gives the duration in ms; 300 is used when it is
        // not set.
        animDuration = typedArray.getInt(0, 300);
        typedArray.recycle();
        
        anim = AnimationUtils.loadAnimation(context, R.anim.fade);
        // The fade runs backwards when the panel closes.
        anim.setInterpolator(new Interpolator() {
            @Override
            public float getInterpolation(float input) {
                return opened ? input : 1 - input;
            }
        });
        anim.setAnimationListener(animationListener);
        
        String message = "SlidingPanel construct isOpen: " + opened;
    }

    /**
     * Opens the panel, fading it in over animDuration ms, or closes it, fading it out and then
     * hiding it.
     */
    public void toggle() {
        // The flag is flipped before the animation starts, because the interpolator reads it on
        // every frame to pick a direction.
        opened = !opened;
        // Made visible even when closing, so the reversed fade can be seen.
        setVisibility(VISIBLE);
        anim.setDuration(animDuration);
        startAnimation(anim);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SlidingPanel$SavedState savedState = new SlidingPanel$SavedState(super.onSaveInstanceState());
        savedState.state = opened ? 1 : 0;
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SlidingPanel$SavedState savedState = (SlidingPanel$SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        opened = savedState.state == 1;
        // The restored state is applied immediately, with no animation.
        setVisibility(opened ? VISIBLE : GONE);
    }
}
