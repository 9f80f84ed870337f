/*
 * Shows one bitmap in a custom view and pans it sideways as the device rolls, with an optional
 * title drawn over a translucent strip at the bottom. Volley delivers the image through
 * setImageUrl to setImageBitmap, which computes the source and destination rectangles through
 * setScalingSmall and starts sensor listening when the image is wide enough to pan. Sensor events
 * clamp the roll and invalidate, and onDraw moves src.left a few pixels at a time toward the
 * offset that matches the roll. setScalingSmall reruns on every onMeasure. Callers must pair
 * onResume and onPause so the sensor listener is registered and removed.
 */
package com.weltadex.news.view.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.weltadex.news.R;
import com.weltadex.news.tools.AppSettings;
import com.weltadex.news.tools.FontUtils;
import com.weltadex.news.tools.StringUtils;
import com.weltadex.news.tools.UiUtils;

public class SensorImageView extends View implements SensorEventListener {

  private static final String LOG_TAG = SensorImageView.class.getSimpleName();

  /**
   * Roll is clamped to plus or minus this many degrees, and onDraw maps that range onto the full
   * pan offset.
   */
  public static final int MAX_ROLL = 10;
  /**
   * Fill drawn behind the title text in onDraw.
   */
  public static final int TITLE_BG_COLOR = 0x66000000;

  private final SensorManager sensorManager;
  /**
   * The rotation vector sensor is preferred; the accelerometer and magnetometer are looked up only
   * when it is missing.
   */
  private Sensor rotationSensor;
  private Sensor accelerometer;
  private Sensor magnetometer;

  /**
   * Pixel step sizes for the pan in onDraw, scaled by screen density.
   */
  private final int step, step10, step100;
  private final int marginXS, marginS;

  /**
   * Stops onResume from registering the listener twice.
   */
  private boolean isListeningToSensorManager;

  private boolean scalingSmall;
  private Bitmap bitmap;
  private Spanned title;
  private StaticLayout titleLayout;
  private int titleY, paddingLeftRight;
  /**
   * srcWidth is the width of the bitmap slice shown, and srcMaxOffset is how far src.left may
   * travel; an offset of zero means no panning.
   */
  private int srcMaxOffset, srcWidth;
  /**
   * Both rectangles are replaced by setScalingSmall and setAnimationValue, while onDraw changes
   * src in place.
   */
  Rect src = new Rect();
  Rect dst = new Rect();
  private TextPaint textPaint;
  private Paint textBgPaint;

  private View[] dependentViews;

  private float[] accelerometerVals = new float[3];
  private float[] magneticVals = new float[3];
  private float[] rotationMatrix = new float[16];
  private float[] orientation = new float[3];
  private double roll;

  private int backgroundColor = Color.BLACK;

  @SuppressLint("InlinedApi")
  public SensorImageView(Context context, SensorManager sensorManager, AttributeSet attrs) {
    super(context, attrs);
    this.sensorManager = sensorManager;
    // The rotation vector type needs an API level above FROYO; on older devices the field stays
    // null and the fallback sensors are used.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
      rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }
    if (rotationSensor == null) {
      Log.d(LOG_TAG, "No sensor for rotation vector.");
      accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }
    marginXS = getResources().getDimensionPixelSize(R.dimen.marginXS);
    marginS = getResources().getDimensionPixelSize(R.dimen.marginS);
    scalingSmall = new AppSettings(getContext()).isGallerySmall();
    // Density is truncated to an int and raised to at least 1, so the steps are whole pixels:
    // density 1.5 gives 1, 10, 100 and density 3 gives 3, 30, 300.
    int density = (int) UiUtils.getDisplayMetrics(context).density;
    if (density < 1) {
      density = 1;
    }
    step = density;
    step10 = step * 10;
    step100 = step * 100;
  }

  public SensorImageView(Context context) {
    this(context, null);
  }

  public SensorImageView(Context context, AttributeSet attrs) {
    this(context, (SensorManager) context.getSystemService(Context.SENSOR_SERVICE), attrs);
  }

  public void setImageUrl(String url, ImageLoader imageLoader, final ProgressBar progressBar) {
    // Clears the old image before loading; a URL with no host leaves the view with no bitmap.
    bitmap = null;
    if (url != null && Uri.parse(url).getHost() != null) {
      ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
        @Override
        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
          // Volley may answer first with a null bitmap while the request runs, which shows the
          // spinner, then again with the image.
          if (progressBar != null) {
            if (response.getBitmap() == null) {
              progressBar.setVisibility(View.VISIBLE);
            } else {
              progressBar.setVisibility(View.GONE);
            }
          }
          setImageBitmap(response.getBitmap());
        }

        @Override
        public void onErrorResponse(VolleyError error) {
          if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
          }
          Log.d(LOG_TAG, "setImageUrl() error " + error.getMessage());
        }
      };
      imageLoader.get(StringUtils.urlReplaceSpecialChar(url), listener);
    }
  }

  public void setImageBitmap(Bitmap bitmap) {
    this.bitmap = bitmap;
    if (bitmap == null) {
      srcMaxOffset = srcWidth = 0;
    } else {
      setScalingSmall(scalingSmall);
      int w = getMeasuredWidth(), h = getMeasuredHeight();
      // Listening starts only when the view is unmeasured or the bitmap is at least as wide, in
      // aspect, as the view. For example, a bitmap of 800x400 in a view of 400x400 gives 160000 <=
      // 320000, so it can pan.
      if (w == 0 || h == 0 || (bitmap.getHeight() * w <= bitmap.getWidth() * h)) {
        onResume();
      }
    }
  }

  public void setTitle(Spanned title) {
    this.title = title;
  }

  public void onResume() {
    if (bitmap == null || isListeningToSensorManager) {
      return;
    }
    isListeningToSensorManager = true;
    sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_GAME);
    sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
    sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
  }

  public void onPause() {
    isListeningToSensorManager = false;
    sensorManager.unregisterListener(this);
  }

  /**
   * On an unmeasured or landscape view this only stores the flag. Otherwise it animates
   * animationValue from 1 to 0 to shrink or from 0 to 1 to expand, then commits with
   * setScalingSmall. srcMaxOffset is zeroed so onDraw does not pan during the animation.
   */
  public void startScalingAnimation(final boolean value) {
    int w = getMeasuredWidth(), h = getMeasuredHeight();
    if (w == 0 || h == 0 || (h < w)) {
      scalingSmall = value;
      return;
    }
    srcMaxOffset = 0;
    ObjectAnimator animator;
    if (value) {
      animator = ObjectAnimator.ofFloat(this, "animationValue", 1, 0);
    } else {
      animator = ObjectAnimator.ofFloat(this, "animationValue", 0, 1);
    }
    animator.setDuration(200);
    animator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        setScalingSmall(value);
      }
    });
    animator.start();
  }

  /**
   * ObjectAnimator finds this setter by the property name "animationValue". At value 0 the whole
   * bitmap width fits the view and is centred vertically; at 1 a centred slice fills the view. For
   * a bitmap of 800x400 in a view of 400x800: vw=200 and ox=300, so at 0.5 the slice is 500 wide
   * from 150, and dst runs from 150 to 650.
   */
  public void setAnimationValue(float value) {
    int w = getMeasuredWidth(), h = getMeasuredHeight();
    if (bitmap == null || h < w || (bitmap.getHeight() * w > bitmap.getWidth() * h)) {
      return;
    }
    float svw = bitmap.getWidth(), vw = (float) w * bitmap.getHeight() / h;
    float sox = 0, ox = (bitmap.getWidth() - vw) / 2;
    if (bitmap.getHeight() * w > bitmap.getWidth() * h) {
      ox = vw = 0;
    }
    int vdw = (int) (value * vw + (1 - value) * svw);
    int vdox = (int) (value * ox + (1 - value) * sox);
    src = new Rect(vdox, 0, vdox + vdw, bitmap.getHeight());
    float svh = (float) bitmap.getHeight() * w / bitmap.getWidth(), svy = (h - svh) / 2;
    int vdoy = (int) ((1 - value) * svy);
    dst = new Rect(0, vdoy, w, h - vdoy);
    invalidate();
  }

  private void inheritPadding() {
    inheritPadding(dependentViews);
  }

  @SuppressLint("NewApi")
  public void inheritPadding(View... dependentViews) {
    this.dependentViews = dependentViews;
    if (bitmap == null) {
      return;
    }
    int w = getMeasuredWidth(), h = getMeasuredHeight();
    if (w == 0 || h == 0) {
      return;
    }
    paddingLeftRight = marginS;
    // In landscape the pillarbox gap joins the padding when it lies between 0 and a third of the
    // width. For example, w=1200, h=600 and a bitmap of 800x600 give p=200, which is added.
    if (w > h) {
      int p = (w - bitmap.getWidth() * h / bitmap.getHeight()) / 2;
      if (p > 0 && p < w / 3) {
        paddingLeftRight += p;
      }
    }
    if (dependentViews != null) {
      for (View dv : dependentViews) {
        // ImageViews get only the extra gap as margins; other views get the full padding.
        if (dv instanceof ImageView) {
          int m = paddingLeftRight - marginS;
          if (m < 0) {
            m = 0;
          }
          RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dv.getLayoutParams();
          params.setMargins(m, params.topMargin, m, params.bottomMargin);
          dv.setLayoutParams(params);
        } else {
          dv.setPadding(paddingLeftRight, dv.getPaddingTop(), paddingLeftRight,
              dv.getPaddingBottom());
        }
      }
    }
  }

  /**
   * Recomputes all geometry for the current size and bitmap, then rebuilds the title layout. It
   * does nothing until both exist.
   */
  public void setScalingSmall(boolean value) {
    if (bitmap == null) {
      return;
    }
    int w = getMeasuredWidth(), h = getMeasuredHeight();
    if (w == 0 || h == 0) {
      return;
    }

    // In portrait, a bitmap taller than the view is replaced once by a copy scaled down to the
    // view height.
    if (h > w && bitmap.getHeight() > h) {
      resizeBitmap(h * bitmap.getWidth() / bitmap.getHeight(), h);
    }
    // A bitmap narrower in aspect than the view is centred horizontally and cannot pan.
    if (bitmap.getHeight() * w > bitmap.getWidth() * h) {
      // fit by height
      src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
      srcWidth = bitmap.getWidth();
      srcMaxOffset = 0;
      int p = (w - h * bitmap.getWidth() / bitmap.getHeight()) / 2;
      dst = new Rect(p, 0, w - p, h);
    } else if (value && h > w) {
      // fit by width
      src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
      srcWidth = bitmap.getWidth();
      srcMaxOffset = 0;
      int p = (h - w * bitmap.getHeight() / bitmap.getWidth()) / 2;
      dst = new Rect(0, p, w, h - p);
    } else {
      // Crops a slice with the view's aspect, centred to begin with. For example, a bitmap of
      // 1600x800 in a view of 400x400 gives srcWidth=800, srcMaxOffset=800 and src from 400 to
      // 1200.
      srcWidth = bitmap.getHeight() * w / h;
      srcMaxOffset = bitmap.getWidth() - srcWidth;
      src = new Rect(srcMaxOffset / 2, 0, srcWidth + srcMaxOffset / 2, bitmap.getHeight());
      dst = new Rect(0, 0, w, h);
    }

    inheritPadding();

    if (title == null || title.length() <= 0) {
      titleLayout = null;
    } else {
      titleLayout = new StaticLayout(title, getTextPaint(), w - paddingLeftRight * 2,
          Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
      // The title sits above the bottom edge, leaving room for a small text line and two margins.
      titleY =
        h - titleLayout.getHeight() - getResources().getDimensionPixelSize(R.dimen.textSizeS)
            - marginXS - marginS;
    }
    invalidate();
    scalingSmall = value;
  }

  /**
   * Creates both paints lazily. textBgPaint exists whenever titleLayout does, because a layout is
   * built only through this method.
   */
  private TextPaint getTextPaint() {
    if (textPaint == null) {
      textPaint = new TextPaint();
      textPaint.setColor(Color.WHITE);
      textPaint.setAntiAlias(true);
      textPaint.setTextSize(getResources().getDimension(R.dimen.textSize));
      textPaint.setTypeface(FontUtils.getNormal(getContext()));
      textBgPaint = new Paint();
      textBgPaint.setColor(TITLE_BG_COLOR);
    }
    return textPaint;
  }

  public boolean isScalingSmall() {
    return scalingSmall;
  }

  @Override
  @SuppressLint("NewApi")
  public void onSensorChanged(SensorEvent event) {
    // The rotation vector case returns early; the other two cases store their latest reading and
    // fuse both arrays below.
    switch (event.sensor.getType()) {
      case Sensor.TYPE_ACCELEROMETER:
        System.arraycopy(event.values, 0, accelerometerVals, 0, 3);
        break;
      case Sensor.TYPE_MAGNETIC_FIELD:
        System.arraycopy(event.values, 0, magneticVals, 0, 3);
        break;
      case Sensor.TYPE_ROTATION_VECTOR:
        float[] rotMat = new float[9];
        float[] vals = new float[3];
        SensorManager.getRotationMatrixFromVector(rotMat, event.values);
        SensorManager.remapCoordinateSystem(rotMat, SensorManager.AXIS_X,
            SensorManager.AXIS_Y, rotMat);
        SensorManager.getOrientation(rotMat, vals);
        setRoll(Math.toDegrees(vals[2]));
        return;
    }

    if (magneticVals == null || accelerometerVals == null) {
      return;
    }
    SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerVals, magneticVals);
    SensorManager.getOrientation(rotationMatrix, orientation);
    // Index 2 of the orientation is the roll in radians.
    setRoll(Math.toDegrees(orientation[2]));
  }

  private void setRoll(double roll) {
    if (roll > MAX_ROLL) {
      roll = MAX_ROLL;
    }
    if (roll < -MAX_ROLL) {
      roll = -MAX_ROLL;
    }
    double dr = this.roll - roll;
    // Changes of 0.2 degrees or less are ignored, so sensor noise does not trigger redraws; for
    // example, a stored 3.0 and a new 3.15 keep 3.0.
    if (dr < -0.2 || dr > 0.2) {
      this.roll = roll;
      invalidate();
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
    // ignore
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    setScalingSmall(scalingSmall);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    canvas.drawColor(backgroundColor);
    int dl = 0;
    if (bitmap != null) {
      // Maps a roll of 10 to 0 and a roll of -10 to srcMaxOffset, with 0 at the centre. For
      // example, srcMaxOffset 800 and roll 5 give a target of 200.
      int left = (int) Math.round(srcMaxOffset * (MAX_ROLL - roll) / MAX_ROLL / 2);
      dl  = left - src.left;
      // Speed depends on distance: beyond step100 it jumps step10, from step10 to step100 it moves
      // a tenth of the gap times step, and closer in it moves step or one pixel. With step 2 and
      // dl 150, src.left moves 30.
      if (dl < -step100) {
        src.left -= step10;
      } else if (dl > step100) {
        src.left += step10;
      } else if (dl < -step10) {
        src.left += step*dl/10;
      } else if (dl > step10) {
        src.left += step*dl/10;
      } else if (dl < -step) {
        src.left -= step;
      } else if (dl > step) {
        src.left += step;
      } else if (dl < 0) {
        --src.left;
      } else if (dl > 0) {
        ++src.left;
      }
      // Keeps the slice width fixed while its left edge moves.
      src.right = srcWidth + src.left;
      canvas.drawBitmap(bitmap, src, dst, null);
    }
    if (titleLayout != null) {
      canvas.drawRect(0, titleY, getMeasuredWidth(), getMeasuredHeight(), textBgPaint);
      canvas.save();
      canvas.translate(paddingLeftRight, titleY);
      titleLayout.draw(canvas);
      canvas.restore();
    }
    // Redraws every frame until the target offset is reached.
    if (dl != 0) {
      invalidate();
    }
  }

  /**
   * Draws the bitmap centred and scales it about the middle onto an ARGB_8888 canvas with
   * filtering, then copies it into an RGB_565 bitmap, which drops alpha.
   */
  private void resizeBitmap(int newWidth, int newHeight) {
    Bitmap sb = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

    float ratioX = newWidth / (float) bitmap.getWidth();
    float ratioY = newHeight / (float) bitmap.getHeight();
    float middleX = newWidth / 2.0f;
    float middleY = newHeight / 2.0f;

    Matrix scaleMatrix = new Matrix();
    scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

    Canvas canvas = new Canvas(sb);
    canvas.setMatrix(scaleMatrix);
    canvas.drawBitmap(bitmap, middleX - bitmap.getWidth() / 2, middleY - bitmap.getHeight() / 2,
        new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
    bitmap = sb;

    sb = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.RGB_565);
    canvas = new Canvas(sb);
    canvas.drawBitmap(bitmap, 0, 0, null);
    bitmap = sb;
  }

  public int getBackgroundColor() {
    return backgroundColor;
  }

  @Override
  public void setBackgroundColor(int backgroundColor) {
    // onDraw fills the whole canvas with this colour before the bitmap.
    this.backgroundColor = backgroundColor;
    super.setBackgroundColor(backgroundColor);
  }

}
