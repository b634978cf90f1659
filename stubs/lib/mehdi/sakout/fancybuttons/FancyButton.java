// Replacement of the fancybuttons library's FancyButton, written from this app's calls; not the original.
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A clickable button of an icon followed by a text. From a layout it takes android:src (icon),
 * android:text, android:textColor and android:textSize.
 */
public class FancyButton extends LinearLayout {

    // Framework attribute ids in ascending order, as obtainStyledAttributes wants them.
    private static final int[] ATTRS = {
            android.R.attr.textSize, android.R.attr.textColor, android.R.attr.src, android.R.attr.text
    };

    private final ImageView mIconView;
    private final TextView mTextView;

    public FancyButton(Context context) {
        this(context, null);
    }

    /**
     * Unlike the library's FancyButton, which paints its own colored background and reads its fb_
     * attributes, this stub sets no background and reads only the four framework attributes in
     * ATTRS.
     */
    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setFocusable(true);

        mIconView = new ImageView(context);
        mIconView.setVisibility(GONE);
        addView(mIconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mTextView = new TextView(context);
        mTextView.setVisibility(GONE);
        addView(mTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
            if (a.hasValue(0)) {
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(0, 0));
            }
            if (a.hasValue(1)) {
                mTextView.setTextColor(a.getColorStateList(1));
            }
            Drawable icon = a.getDrawable(2);
            if (icon != null) {
                mIconView.setImageDrawable(icon);
                mIconView.setVisibility(VISIBLE);
            }
            CharSequence text = a.getText(3);
            if (text != null) {
                setText(text.toString());
            }
            a.recycle();
        }
    }

    public void setText(String text) {
        mTextView.setText(text);
        mTextView.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
        updateIconMargin();
    }

    public void setIconResource(int drawableRes) {
        mIconView.setImageResource(drawableRes);
        mIconView.setVisibility(VISIBLE);
        updateIconMargin();
    }

    /** Keeps a small gap between icon and text when both show. */
    private void updateIconMargin() {
        LayoutParams lp = (LayoutParams) mIconView.getLayoutParams();
        boolean both = mIconView.getVisibility() == VISIBLE && mTextView.getVisibility() == VISIBLE;
        lp.rightMargin = both ? (int) (8 * getResources().getDisplayMetrics().density) : 0;
        mIconView.setLayoutParams(lp);
    }
}
