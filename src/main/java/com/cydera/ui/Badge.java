/*
 * Shows text in bold on a rounded-square background. The background is tinted by multiplying it
 * with the coloringPrimary attribute; a value of 0 leaves it untinted.
 */
package com.cydera.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.AttributeSet;

public class Badge extends Text {

  public Badge(final Context context) {
    this(context, null);
  }

  public Badge(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public Badge(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);

    setTypeface(null, Typeface.BOLD);
    setBackgroundResource(R.drawable.shape_square_round);

    // Attributes are read after the background is set, so setColoringPrimary has a drawable to
    // tint.
    final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.com_cydera_ui, defStyle, 0);

    setColoringPrimary(a.getColor(R.styleable.com_cydera_ui_coloringPrimary, 0));

    a.recycle();
  }

  public void setColoringPrimary(int color) {

    if (color != 0) {
      // mutate() gives this view its own drawable state, so the tint does not spread to other
      // views that load the same resource.
      getBackground().mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

  }

  @Override
  public void setTextColor(int color) {
    super.setTextColor(color);
  }
}
