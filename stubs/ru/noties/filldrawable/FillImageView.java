/*
 * Stand-in for the FillDrawable library, which no registry here serves: an ImageView whose drawable
 * fills to a share, written from the app's calls. Its attributes are not read (see R.java).
 */
package ru.noties.filldrawable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its android:src through a FillDrawable.
 */
public class FillImageView extends ImageView {

    public FillImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageDrawable(new FillDrawable(getDrawable()));
    }

    public Drawable getFillDrawable() {
        return getDrawable();
    }
}
