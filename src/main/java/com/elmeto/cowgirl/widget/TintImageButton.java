package com.elmeto.cowgirl.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The image button of the app's screens; its background drawable tints it per state.
 */
public class TintImageButton extends ImageButton {

    public TintImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
