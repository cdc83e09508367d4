/*
 * TextView that shrinks its text in 1 px steps from baseTextSize until the text fits the width,
 * the height or both, stopping at minTextSize. Fitting runs after each layout and each setText,
 * and the resulting size is reported in dp to an optional delegate. setTextSize(float) resets the
 * base, so the next fit starts from the new size.
 */
package com.obmelio.jp.bleapp.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import com.obmelio.pioneer.scsapp.R;

public class AutoScaleTextLabel extends TextView {

    OnTextSizeChangedListener delegate;

    public interface OnTextSizeChangedListener {
        public void onTextSizeChanged( float textSize);
    }

	private float baseTextSize = 0.0f;
	private float minTextSize = 0.0f;
	private boolean fitWidth = true;
	private boolean fitHeight = false;

	public AutoScaleTextLabel(Context context) {
		super(context);
	}

	public AutoScaleTextLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
	}

	public AutoScaleTextLabel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs);
	}

	private void autoScaleText( ) {

		// BaseTextSizeの設定
		if (baseTextSize == 0.0f) {
			// The one-argument constructor skips initAttributes, so the base is taken from the
			// current text size on first use.
			baseTextSize = getTextSize();
		}

		CharSequence text = getText();

		int targetWidth = getWidth();
		int targetHeight = getHeight();
		if ((text == null) || (text.length() == 0) || (targetWidth == 0) || (targetHeight == 0)) {
			return;
		}
		// Trial sizes are set on a copy so the view's own paint is unchanged while measuring.
		TextPaint textPaint = new TextPaint(getPaint());

		float textSize = baseTextSize;
		int maxLines = getMaxLines();

		while( true) {
			textPaint.setTextSize( textSize);
			float width = textPaint.measureText( text, 0, text.length());
		    StaticLayout layout = new StaticLayout( text, textPaint, targetWidth, Layout.Alignment.ALIGN_NORMAL, 0.0f, 0.0f, true);
		    // Height is the top of the line just after the last counted line, with at most
		    // maxLines lines counted.
		    float height = layout.getLineTop(Math.min(layout.getLineCount(), maxLines));
		    boolean needScale = false;

		    // The minimum is checked before fitting, so the loop stops at the first size at or
		    // below minTextSize even if the text still overflows; with base 18 and min 10.5 it
		    // stops at 10.
		    if ( textSize <= minTextSize) {
		    	break;
		    }

		    if (fitWidth && fitHeight) {
			    // Width is measured on one unwrapped line, and an exact fit (>=) still shrinks.
			    if ((width >= targetWidth) || (height >= targetHeight)) {
			    	needScale = true;
			    }
		    } else if (fitWidth) {
		    	if (width >= targetWidth) {
		    		needScale = true;
		    	}

		    } else if (fitHeight) {
		        if (height >= targetHeight) {
		            needScale = true;
		        }
		    }

		    if (!needScale) {
		    	break;
		    }

		    textSize -= 1.0f;
		}

		// This uses the two-argument overload, not the overridden one, so baseTextSize keeps the
		// larger size and a later fit can grow back.
		setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize);

        if( delegate != null) {
            // Example: 30 px at density 3 is reported as 10 dp.
            delegate.onTextSizeChanged( pxToDp( textSize));
        }
    }

	private void initAttributes(Context context, AttributeSet attrs) {
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AutoScaleTextLabel);
		baseTextSize = ta.getDimension(R.styleable.AutoScaleTextLabel_base_text_size, 0.0f);

		// BaseTextSizeが取得できない場合が存在する為、取得されなかった場合はTextSizeから判断する
		if (baseTextSize == 0.0f) {
			baseTextSize = getTextSize();
		}

		// TextSizeも取得できない場合は、既定値を設定する
		if (baseTextSize == 0.0f) {
			baseTextSize = dpToPx(18.0f);
		}

		// The default minimum is 10 dp, converted to px like the other sizes.
		minTextSize = ta.getDimension(R.styleable.AutoScaleTextLabel_min_text_size, dpToPx(10.0f));
		fitWidth = ta.getBoolean(R.styleable.AutoScaleTextLabel_fit_width, true);
		fitHeight = ta.getBoolean(R.styleable.AutoScaleTextLabel_fit_height, false);
		ta.recycle();
	}

    private float dpToPx(float dpValue) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, metrics);
    }

    public float pxToDp( float px) {
    	return (px / getResources().getDisplayMetrics().density);
    }

	public int getMinTextSize() {
		return (int)minTextSize;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		autoScaleText();
	}

    public void setDelegate( OnTextSizeChangedListener listener) {
        delegate = listener;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
    	super.setText(text, type);
    	autoScaleText();
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        // getTextSize returns px after super has converted the given value.
        baseTextSize = getTextSize();
    }
}
