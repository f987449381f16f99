package com.mivorio.dev283381.app337041;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private Animation anim = null;
    private int animDuration = 300;
    private boolean opened = false;
    
    Animation.AnimationListener animationListener = new SlidingPanelAnimationListener(this);

    public SlidingPanel(Context context, AttributeSet atts) {
        super(context, atts);
        // The duration comes from the first styled attribute, 300 if unset. recycle() returns the
        // TypedArray once it has been read.
        TypedArray typedArray = context.obtainStyledAttributes(atts, AttributeStyles.SlidingPanel, 0, 0);
        animDuration = typedArray.getInt(0, 300);
        typedArray.recycle();
        
        anim = AnimationUtils.loadAnimation(context, R.anim.fade);
        
        String message = "SlidingPanel construct isOpen: " + opened;
    }
}
