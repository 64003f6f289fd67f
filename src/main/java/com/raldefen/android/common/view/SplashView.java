/*
 * Shows a full-screen splash: a background colour, then a background image scaled to cover the
 * whole view from its top-left corner, then an icon scaled to fit a square box and centred
 * horizontally at a chosen fraction of the height. Images come from resource ids through the
 * setters. The icon box size goes through fetchRealSize, which converts it from a 1080x1920 design
 * against the screen's real size. onMeasure takes the view's size, rebuilds both scaled bitmaps
 * and asks for a redraw, and onDraw paints only those scaled copies. So the setters must run
 * before a measure pass for their images to appear.
 */
package com.raldefen.android.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.melteno.kidsgamecommon.R;

/**
 * 启动界面展示
 */
public class SplashView extends View {

    /**
     * These defaults are instance fields and are read only when an XML attribute set is supplied;
     * with the one-argument constructor mBackColor stays 0 until setBackGroundColor is called.
     */
    public int DEFAULT_BACK_COLOR = Color.parseColor("#000000");

    public float DEFAULT_Y_POINT = 0.5f;

    private int mBackColor;

    /**
     * Fraction of the view height at which the icon's centre is placed; onDraw does not clamp it,
     * so values outside 0 to 1 move the icon partly or wholly off the view.
     */
    private float yPoint;

    private Bitmap srcBitmap;

    private Bitmap iconBitmap;

    /**
     * Scaled copies rebuilt on every onMeasure from srcBitmap and iconBitmap; onDraw draws only
     * these, so an image set after the last measure is not shown until the view is measured again.
     */
    private Bitmap originBitmap;

    private Bitmap iconOriginBitmap;

    private Paint paint;

    private int widthSize;

    private int heightSize;

    /**
     * Edge of the square box the icon is fitted into, in screen pixels as returned by
     * fetchRealSize; 0 leaves the icon at its decoded size.
     */
    private int size;

    /**
     * Design resolution that setSize values are expressed against; fetchRealSize maps them onto
     * the real screen.
     */
    private static final int DEFAULT_WIDTH = 1080;
    private static final int DEFAULT_HEIGHT = 1920;
    private float defaultScale = 0.5625F; //1080 / 1920

    public SplashView(Context context) {
        this(context, null);
    }

    public SplashView(Context context, AttributeSet attributes) {
        super(context, attributes);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);

        yPoint = 0.5f;

        // Both attributes are read only when the view is inflated with an attribute set; otherwise
        // yPoint keeps 0.5 and mBackColor keeps 0.
        if (context != null && attributes != null) {
            TypedArray t = context.obtainStyledAttributes(attributes, R.styleable.SplashWidget);
            mBackColor = t.getColor(R.styleable.SplashWidget_backColor, DEFAULT_BACK_COLOR);
            yPoint = t.getFloat(R.styleable.SplashWidget_yPoint, DEFAULT_Y_POINT);
            t.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The spec sizes are used whatever the spec mode, so the view takes the full space the
        // parent offers, including the upper bound of an AT_MOST spec.
        widthSize = MeasureSpec.getSize(widthMeasureSpec);
        heightSize = MeasureSpec.getSize(heightMeasureSpec);

        this.setMeasuredDimension(widthSize, heightSize);

        // Scaling needs widthSize and heightSize, which is why it happens here; both bitmaps are
        // recreated on every measure pass.
        originBitmap = scaleBackgroundBitmap(srcBitmap);
        iconOriginBitmap = scaleIconBitmap(iconBitmap);

        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Painted first so any area the bitmaps leave uncovered shows this colour.
        canvas.drawColor(mBackColor);

        if (originBitmap != null) {
            final int width = originBitmap.getWidth();
            final int height = originBitmap.getHeight();
            if (width != 0 && height != 0) {
                // Drawn at the top-left; the bitmap is at least as large as the view on both
                // sides, so any excess runs past the right or bottom edge and is clipped rather
                // than centred.
                canvas.drawBitmap(originBitmap, 0, 0, paint);
            }
        }

        if (iconOriginBitmap != null) {
            int width = iconOriginBitmap.getWidth();
            int height = iconOriginBitmap.getHeight();

            if (width != 0 && height != 0) {
                int pointX = widthSize / 2 - width / 2;
                // Example: heightSize 1920, yPoint 0.5 and an icon 300 high give pointY = 960 -
                // 150 = 810, so the icon's middle sits at 960.
                int pointY = (int) (heightSize * yPoint - height / 2f);
                canvas.drawBitmap(iconOriginBitmap, pointX, pointY, paint);
            }
        }
    }

    private Bitmap scaleIconBitmap(Bitmap iconBitmap) {

        if (iconBitmap == null) {
            return null;
        }

        try {
            int originWidth = iconBitmap.getWidth();
            int originHeight = iconBitmap.getHeight();

            if (originWidth <= 0 || originHeight <= 0) {
                return null;
            }
            // A box size of 0 or less keeps the icon unscaled; an exception during scaling also
            // falls through to returning the unscaled icon.
            if (size <= 0) {
                return iconBitmap;
            }
            float widthScale = (float) size / originWidth;
            float heightScale = (float) size / originHeight;
            // The smaller ratio fits the icon inside the box: a 400x200 icon with size 300 gives
            // 0.75 and 1.5, so it becomes 300x150.
            float scaleSize = Math.min(widthScale, heightScale);
            Matrix scaleMatrix = new Matrix();
            scaleMatrix.postScale(scaleSize, scaleSize);

            return Bitmap.createBitmap(iconBitmap, 0, 0, iconBitmap.getWidth(), iconBitmap.getHeight(), scaleMatrix, true);
        } catch (Exception e) {
        }

        return iconBitmap;
    }

    private Bitmap scaleBackgroundBitmap(Bitmap srcBitmap) {

        if (srcBitmap == null) {
            return null;
        }

        try {
            int originWidth = srcBitmap.getWidth();
            int originHeight = srcBitmap.getHeight();

            if (originWidth <= 0 || originHeight <= 0 || widthSize <= 0 || heightSize <= 0) {
                return null;
            }
            float widthScale = (float) widthSize / originWidth;
            float heightScale = (float) heightSize / originHeight;
            // The larger ratio makes the image cover the view: a 1000x1000 image in a 1080x1920
            // view gives 1.08 and 1.92, so it becomes 1920x1920.
            float scaleSize = Math.max(widthScale, heightScale);
            Matrix scaleMatrix = new Matrix();
            scaleMatrix.postScale(scaleSize, scaleSize);

            return Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), scaleMatrix, true);
        } catch (Exception e) {
        }

        return srcBitmap;
    }

    private Pair<Integer, Integer> getScreenSize() {
        int width,height;
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        width = dm.widthPixels;
        height = dm.heightPixels;

        return new Pair<>(width, height);
    }

    private int fetchRealSize(int size) {

        if (size == 0) {
            return 0;
        }

        Pair<Integer, Integer> screenSize = getScreenSize();
        int width = screenSize.first;
        int height = screenSize.second;

        float tempScale = (float) width / (float)height;
        // A screen wider in proportion than 1080:1920 scales by height, otherwise by width.
        // Example: size 150 on 1440x2560 (ratio 0.5625, not greater) scales by 1440/1080 to 200;
        // on 1200x1920 (0.625) it scales by 1920/1920 and stays 150.
        if (tempScale > defaultScale) {
            float heightScale = (float) height / (float) DEFAULT_HEIGHT;
            return (int) (size * heightScale);
        } else {
            float widthScale = (float) width / (float) DEFAULT_WIDTH;
            return (int) (size * widthScale);
        }
    }

    public void setYPoint(float yPoint) {
        this.yPoint = yPoint;
    }

    public void setBackGroundColor(int color) {
        mBackColor = color;
    }

    public void setBackgroundBitmap(int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false decodes at the image's own pixel size with no density scaling, so only
        // the measure-time scaling sets the drawn size; a failed decode leaves the field null and
        // that image is not drawn.
        options.inScaled = false;
        srcBitmap = BitmapFactory.decodeResource(getResources(), resId, options);
    }

    public void setIconBitmap(int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;

        iconBitmap = BitmapFactory.decodeResource(getResources(), resId, options);
    }

    public void setSize(int size) {
        // Converted at call time against the current screen size, so this must run before
        // measurement to affect the icon.
        this.size = fetchRealSize(size);
    }

    public void destroyView() {
        // Only a view that is attached to a ViewGroup is removed; a detached view is left as it
        // is.
        ViewGroup container = (ViewGroup) this.getParent();
        if (container != null) {
            container.removeView(SplashView.this);
        }
    }
}
