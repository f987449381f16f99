/*
 * A TextView that always reports itself focused and passes on only focus gains, never losses, for
 * both view focus and window focus. TextView behaviour that depends on focus, such as marquee
 * scrolling, therefore keeps running even when another view actually holds focus.
 */
package com.mivorio.dev283381.app337041;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

   public ScrollingTextView(Context context) {
      super(context);
   }

   public ScrollingTextView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }

   @Override
   public boolean isFocused() {
      // Returns true whatever the real focus state is.
      return true;
   }
   
   @Override
   protected void onFocusChanged(boolean hasFocus, int direction, Rect previouslyFocusedRect) {

       // Focus loss is dropped, so TextView never reacts to losing focus.
       if(hasFocus)
           super.onFocusChanged(hasFocus, direction, previouslyFocusedRect);
   }

   @Override
   public void onWindowFocusChanged(boolean hasWindowFocus) {

       // Losing window focus is dropped in the same way.
       if(hasWindowFocus)
           super.onWindowFocusChanged(hasWindowFocus);
   }
}
