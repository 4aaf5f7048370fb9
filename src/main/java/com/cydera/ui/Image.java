/*
 * Displays an image either in the normal ImageView way or, when drawType is 1 or 2, through a
 * BitmapShader clipped to a circle or to a rounded rectangle. updateShader turns the current
 * drawable into a padded bitmap, builds the shader and paints, and fits the image to the view with
 * a centre-crop matrix. The setters for image, colours, border, radius, draw type and view size
 * call it whenever drawType is not 0. Until loadAttributes finishes, updateShader only sets
 * pendingDraw, and loadAttributes then runs it once. measureType separately reshapes the measured
 * size.
 */
package com.cydera.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class Image extends ImageView {
  protected BitmapShader shader;

  /**
   * Set when updateShader is called before the attributes are loaded; cleared once the deferred
   * build has run.
   */
  protected boolean pendingDraw;

  protected boolean initialized;

  protected int primaryColor = 0;

  protected int backgroundColor = 0;

  protected int borderColor = 0;

  protected int border;

  protected int drawType = 0;

  protected int measureType = 0;

  protected int backgroundType = 0;

  protected int bitmapHeight;

  protected int bitmapWidth;

  protected Paint borderPaint;

  protected Paint backgroundPaint;

  protected Paint bitmapPaint;

  protected Matrix matrix;

  protected RectF bounds;

  protected int radius;

  public Image(Context context) {
    super(context);

    matrix = new Matrix();
    bitmapPaint = new Paint();
    borderPaint = new Paint();
    backgroundPaint = new Paint();
    bounds = new RectF();

    loadAttributes(null, 0);
  }

  public Image(Context context, AttributeSet attrs) {
    super(context, attrs);

    matrix = new Matrix();
    bitmapPaint = new Paint();
    borderPaint = new Paint();
    backgroundPaint = new Paint();
    bounds = new RectF();

    loadAttributes(attrs, 0);
  }

  public Image(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    matrix = new Matrix();
    bitmapPaint = new Paint();
    borderPaint = new Paint();
    backgroundPaint = new Paint();
    bounds = new RectF();

    loadAttributes(attrs, defStyleAttr);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public Image(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);

    matrix = new Matrix();
    bitmapPaint = new Paint();
    borderPaint = new Paint();
    backgroundPaint = new Paint();
    bounds = new RectF();

    loadAttributes(attrs, defStyleAttr);
  }

  /**
   * Returns a larger ARGB copy with the original drawn at the left and top padding. For example, a
   * 100x100 bitmap with 10 pixels of padding on each side becomes 120x120 with the image at (10,
   * 10). With no padding, the same bitmap comes back.
   */
  public Bitmap addPadding(Bitmap bitmap) {

    if (getPaddingLeft() != 0 || getPaddingRight() != 0 || getPaddingTop() != 0 || getPaddingBottom() != 0) {
      Bitmap padded = Bitmap.createBitmap(bitmap.getWidth() + getPaddingLeft() + getPaddingRight(), bitmap.getHeight() + getPaddingTop() + getPaddingBottom(),
          Bitmap.Config.ARGB_8888);

      Canvas canvas = new Canvas(padded);
      canvas.drawBitmap(bitmap, getPaddingLeft(), getPaddingTop(), null);

      bitmap = padded;
    }

    return bitmap;
  }

  public void updateShader() {

    // Defer until the attributes have been loaded
    if (!initialized) {
      pendingDraw = true;
    } else if (getWidth() != 0 && getHeight() != 0) {
      Bitmap sourceBitmap = getBitmap();

      if (sourceBitmap != null) {
        // CLAMP repeats the edge pixels wherever the drawn shape extends past the bitmap.
        shader = new BitmapShader(sourceBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        bitmapWidth = sourceBitmap.getWidth();
        bitmapHeight = sourceBitmap.getHeight();

        bitmapPaint.setStyle(Paint.Style.FILL);
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setShader(shader);
        // The shader reads the raw bitmap, so a bitmap drawable's colour filter moves to the paint.
        bitmapPaint.setColorFilter(getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) getDrawable()).getPaint().getColorFilter() : null);

        borderPaint.setStyle(Paint.Style.FILL);
        borderPaint.setAntiAlias(true);
        borderPaint.setFilterBitmap(true);
        borderPaint.setColor(borderColor);

        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setFilterBitmap(true);
        backgroundPaint.setColor(backgroundColor);

        // The shapes and the crop matrix use the whole view area, so padding shows only through
        // addPadding.
        bounds.set(0, 0, getWidth(), getHeight());

        updateMatrix();
        invalidate();
      }

    }

  }

  /**
   * Works like setColoringPrimary but with a caller-chosen blend mode. A colour of 0 is ignored.
   */
  public void applyColorFilter(int color, PorterDuff.Mode mode) {
    if (color != 0) {
      primaryColor = color;

      if (getDrawable() != null) {
        getDrawable().mutate().setColorFilter(color, mode);
      }

      if (drawType != 0) {
        updateShader();
      }

      invalidate();
    }

  }

  public void loadAttributes(AttributeSet attrs, int defStyleAttr) {
    // setDrawType runs first so that the setters after it already see the final draw type. With
    // initialized still false, any shader build they ask for is only recorded in pendingDraw.
    final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.com_cydera_ui, defStyleAttr, 0);

    setDrawType(a.getInt(R.styleable.com_cydera_ui_drawType, 0));
    setMeasureType(a.getInt(R.styleable.com_cydera_ui_measureType, 0));
    setBackgroundType(a.getInt(R.styleable.com_cydera_ui_backgroundType, 0));
    setColoringPrimary(a.getColor(R.styleable.com_cydera_ui_coloringPrimary, 0));
    setColoringBorder(a.getColor(R.styleable.com_cydera_ui_coloringBorder, 0));
    setColoringBackground(a.getColor(R.styleable.com_cydera_ui_coloringBackground, 0));
    setRadius(a.getDimensionPixelSize(R.styleable.com_cydera_ui_radius, 0));
    setBorder(a.getDimensionPixelSize(R.styleable.com_cydera_ui_border, 0));

    a.recycle();

    initialized = true;

    if (pendingDraw) {
      updateShader();
      pendingDraw = false;
    }

  }

  /**
   * Expects shader to be non-null, which holds when updateShader calls it right after creating the
   * shader.
   */
  public void updateMatrix() {
    float w = bitmapWidth;
    float h = bitmapHeight;
    float scale = 0;
    float dx = 0;
    float dy = 0;

    // Resets to identity before the new scale and translation. clearShader drops the matrix.
    if (matrix == null) {
      matrix = new Matrix();
    }
    matrix.set(null);

    // Center-crop the bitmap into the bounds
    if (w * bounds.height() > bounds.width() * h) {
      // The wider bitmap is scaled to the bounds' height and centred horizontally. Example: a
      // 200x100 bitmap in 100x100 bounds gets scale 1 and dx -50, which becomes -49 after adding
      // 0.5 and truncating, so both sides are cropped.
      scale = bounds.height() / h;
      dx = (bounds.width() - w * scale) * 0.5F;
    } else {
      scale = bounds.width() / w;
      dy = (bounds.height() - h * scale) * 0.5F;
    }

    matrix.setScale(scale, scale);
    matrix.postTranslate((int) (dx + 0.5F) + bounds.left, (int) (dy + 0.5F) + bounds.top);
    shader.setLocalMatrix(matrix);
  }

  public void clearShader() {
    shader = null;
    matrix = null;
  }

  /**
   * Returns null when there is no drawable or it reports no positive intrinsic size. Drawables
   * other than bitmaps are drawn into an RGB_565 bitmap at their intrinsic size, so any
   * transparency is lost.
   */
  public Bitmap getBitmap() {
    Bitmap bitmap = null;

    if (getDrawable() != null && getDrawable().getIntrinsicWidth() > 0 && getDrawable().getIntrinsicHeight() > 0) {

      if (getDrawable() instanceof BitmapDrawable) {
        bitmap = addPadding(((BitmapDrawable) getDrawable()).getBitmap());
      } else {

        try {

          if (getDrawable() instanceof ColorDrawable) {
            bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.RGB_565);
          } else {
            bitmap = Bitmap.createBitmap(getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight(), Bitmap.Config.RGB_565);
          }

          Canvas canvas = new Canvas(bitmap);
          // Drawing into the bitmap resets the view drawable's bounds to the bitmap's size.
          getDrawable().setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
          getDrawable().draw(canvas);
          bitmap = addPadding(bitmap);
        } catch (Exception e) {
          e.printStackTrace();
          bitmap = null;
        }

      }

    }

    return bitmap;
  }

  @Override
  protected void onDraw(Canvas canvas) {

    switch (drawType) {
      case 1:
        float x = getWidth() / 2.0F;
        float y = getHeight() / 2.0F;
        // The outer circle uses half the shorter side. The background and the image are inset by
        // twice the border width; for example, a 100x80 view with a 4-pixel border gives r 40 and
        // an inner radius of 32.
        float r = Math.min(x, y);

        if (borderColor != 0 && border > 0) {
          canvas.drawCircle(x, y, r, borderPaint);
        }

        if (backgroundColor != 0) {
          canvas.drawCircle(x, y, r - border * 2, backgroundPaint);
        }

        canvas.drawCircle(x, y, r - border * 2, bitmapPaint);
        break;

      case 2:
        // The background is painted first, then the shaded bitmap on top, with the same radius
        // over the full bounds.
        canvas.drawRoundRect(bounds, radius, radius, backgroundPaint);
        canvas.drawRoundRect(bounds, radius, radius, bitmapPaint);
        break;

      default:

        try {
          BitmapDrawable bitmapDrawable;

          // Skip drawing a missing or recycled bitmap
          if (getDrawable() != null && getDrawable() instanceof BitmapDrawable) {
            bitmapDrawable = (BitmapDrawable) getDrawable();

            if (bitmapDrawable != null && bitmapDrawable.getBitmap() != null && !bitmapDrawable.getBitmap().isRecycled()) {
              super.onDraw(canvas);
            }

          } else {
            super.onDraw(canvas);
          }

        } catch (Exception e) {
          // Drawing failures are ignored
        }

        break;
    }

  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    switch (measureType) {
      case 1:
        // 1 makes a square from the smaller side, 2 sets height equal to width, and 3 sets width
        // equal to height.
        final int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(size, size);
        break;

      case 2:
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        break;

      case 3:
        setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
        break;

      case 4:

        if (getDrawable() != null) {
          float w = getDrawable().getIntrinsicWidth();
          float h = getDrawable().getIntrinsicHeight();

          // Keeps the drawable's aspect ratio. For example, a 400x300 drawable measured 200 wide
          // gets a height of 150.
          int height = (int) ((h / w) * getMeasuredWidth());
          setMeasuredDimension(getMeasuredWidth(), height);
        }

        break;

      case 5:
        // Height is a fixed fraction of width: 320 wide gives 180 here and 200 for type 6.
        setMeasuredDimension(getMeasuredWidth(), (int) (getMeasuredWidth() * 0.5625F));
        break;

      case 6:
        setMeasuredDimension(getMeasuredWidth(), (int) (getMeasuredWidth() * 0.625F));
        break;
    }

  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // The bounds and the crop matrix depend on the view's size, so the shader is rebuilt after
    // each size change.
    if (drawType != 0) {
      updateShader();
    }

  }

  public void setBackgroundType(int type) {
    backgroundType = type;

    // Background shapes apply only in plain draw mode. Because loadAttributes sets the draw type
    // first, backgroundType in a layout with drawType 1 or 2 has no visible effect.
    if (drawType == 0) {

      switch (type) {
        case 1:
          setBackgroundResource(R.drawable.shape_square);
          break;

        case 2:
          setBackgroundResource(R.drawable.shape_circle);
          break;
      }

      invalidate();
    }

  }

  public void setBorder(int pixels) {

    // Values of 0 or less are ignored, so this setter cannot reset the border to zero. setRadius
    // follows the same rule.
    if (pixels > 0) {
      this.border = pixels;

      if (drawType != 0) {
        updateShader();
      }

      invalidate();
    }

  }

  public void setColoringBackground(int color) {
    // Unlike the other colours, 0 is stored here. In circle mode it skips the background fill;
    // without a shader it leaves the background untinted.
    backgroundColor = color;

    if (drawType != 0) {
      updateShader();
    } else if (getBackground() != null && color != 0) {
      getBackground().mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    invalidate();
  }

  public void setColoringBorder(int color) {

    // A colour of 0 is ignored, so an earlier border colour stays in place.
    if (color != 0) {
      borderColor = color;

      if (drawType != 0) {
        updateShader();
      }

      invalidate();
    }

  }

  public void setColoringPrimary(int color) {

    // 0 is ignored, which lets the image setters call this method with an unset primaryColor
    // without clearing anything.
    if (color != 0) {
      primaryColor = color;

      if (getDrawable() != null) {
        getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
      }

      if (drawType != 0) {
        updateShader();
      }

      invalidate();
    }

  }

  public void setDrawType(int type) {
    drawType = type;

    if (type != 0) {
      updateShader();
    }

    invalidate();
  }

  @Override
  public void setImageBitmap(Bitmap bitmap) {
    super.setImageBitmap(bitmap);

    // The colour filter lives on the drawable, so it is applied again to each new image before the
    // shader is rebuilt from it.
    setColoringPrimary(primaryColor);

    if (drawType != 0) {
      updateShader();
    }

  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);

    setColoringPrimary(primaryColor);

    if (drawType != 0) {
      updateShader();
    }

  }

  @Override
  public void setImageResource(int resource) {
    super.setImageResource(resource);

    setColoringPrimary(primaryColor);

    if (drawType != 0) {
      updateShader();
    }

  }

  @Override
  public void setImageURI(Uri uri) {
    super.setImageURI(uri);

    setColoringPrimary(primaryColor);

    if (drawType != 0) {
      updateShader();
    }

  }

  public void setMeasureType(int type) {
    measureType = type;

    // invalidate only redraws, so the new measure type takes effect at the next measure pass.
    invalidate();
  }

  public void setRadius(int pixels) {

    if (pixels > 0) {
      radius = pixels;

      if (drawType != 0) {
        updateShader();
      }

      invalidate();
    }

  }
}
