/*
 * Styles text as a single-line, centred, bold, all-caps button with medium padding. Its background
 * is a RippleDrawable built from the button type, the background colour and the selector colour.
 * Each setter stores its value and rebuilds the background. During construction the background is
 * built three times, each time with only the attribute values set so far.
 */
package com.cydera.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;

public class Button extends Text {
  protected int buttonType;

  protected int backgroundColor;

  protected int selectorColor;

  public Button(Context context) {
    this(context, null);
  }

  public Button(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public Button(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    setClickable(true);
    setPadding(getResources().getDimensionPixelSize(R.dimen.padding_m), getResources().getDimensionPixelSize(R.dimen.padding_m), getResources().getDimensionPixelSize(R.dimen.padding_m),
        getResources().getDimensionPixelSize(R.dimen.padding_m));

    setGravity(Gravity.CENTER);
    setEllipsize(TextUtils.TruncateAt.END);
    setSingleLine();
    setAllCaps(true);

    setTypeface(null, Typeface.BOLD);

    final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.com_cydera_ui, defStyleAttr, 0);
    setButtonType(a.getInteger(R.styleable.com_cydera_ui_buttonType, 0));
    setColoringBackground(a.getColor(R.styleable.com_cydera_ui_coloringBackground, 0));
    setColoringSelector(a.getColor(R.styleable.com_cydera_ui_coloringSelector, 0));

    // The extended attribute defaults to true, so the minimum width applies unless the layout sets
    // it to false.
    if (a.getBoolean(R.styleable.com_cydera_ui_extended, true)) {
      setMinWidth(getResources().getDimensionPixelSize(R.dimen.button_min_width));
    }

    a.recycle();
  }

  /**
   * Types other than 0 and 1 leave the current background unchanged.
   */
  private void updateBackground() {

    // 0: plain background, 1: rounded background
    switch (buttonType) {
      case 0:
        BackgroundUtil.setBackground(this, RippleDrawables.create(backgroundColor, selectorColor));
        break;

      case 1:
        BackgroundUtil.setBackground(this, RippleDrawables.create(getResources().getDimensionPixelSize(R.dimen.radius), backgroundColor, selectorColor));
        break;
    }

  }

  public Button setButtonType(int type) {
    this.buttonType = type;
    updateBackground();

    return this;
  }

  @Override
  public Text setColoring(int color) {
    // The generic colouring call tints the button's background, not its text.
    return setColoringBackground(color);
  }

  public Button setColoringBackground(int color) {
    this.backgroundColor = color;
    updateBackground();

    return this;
  }

  public Button setColoringSelector(int color) {
    this.selectorColor = color;
    updateBackground();

    return this;
  }
}
