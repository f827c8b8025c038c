/*
 * Lets a tap on the right-hand compound drawable of an EditText go to a listener instead of normal
 * editing. On a touch-down, the listener answers the touch if the view is enabled, has a right
 * drawable, has a listener, and the touch falls inside the drawable's area widened by OFFSET.
 * Every other touch goes to EditText.
 */
package com.quadavan.privilege.common.widget.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class ClearableEditText extends EditText {
    /**
     * Extra pixels of slack added around the drawable's hit area on each side.
     */
    private final int OFFSET = 10;
    private OnClearTextListener onClearTextListener;

    public ClearableEditText(Context context) {
        super(context);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnClearTextListener(OnClearTextListener onClearTextListener) {
        this.onClearTextListener = onClearTextListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable[] drawables = getCompoundDrawables();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (isEnabled() &&
                    drawables[2] != null &&
                    onClearTextListener != null) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                Rect bounds = drawables[2].getBounds();
                // Width 500, drawable width 40, right padding 20: x must lie in 450..490, and y
                // spans the padded height plus 10 above and below.
                if (x >= (getWidth() - bounds.width() - OFFSET) &&
                        x <= (getWidth() - getPaddingRight() + OFFSET) &&
                        y >= (getPaddingTop() - OFFSET) &&
                        y <= ((getHeight() - getPaddingBottom()) + OFFSET)) {
                    return onClearTextListener.onClearText(this);
                }
            }
        }
        return super.onTouchEvent(event);
    }

    public interface OnClearTextListener {
        boolean onClearText(View view);
    }
}
