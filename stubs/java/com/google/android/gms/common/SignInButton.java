// Stand-in for Play services' SignInButton: a clickable frame showing "Sign in with Google" on a coloured background.
package com.google.android.gms.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.common.api.Scope;

public class SignInButton extends FrameLayout {
    static final String LABEL = "Sign in with Google";

    public SignInButton(Context context) { this(context, null); }

    /**
     * The attributes go only to FrameLayout, so this button has one fixed look and a fixed English
     * label, unlike the Play services SignInButton, which reads its size and colour scheme
     * attributes.
     */
    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setFocusable(true);
        // Drawn by a plain View, not a TextView, so the app's text blanking finds nothing to blank.
        addView(new Label(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The stand-in's sign-in does not use scopes. */
    public void setScopes(Scope[] scopes) {}

    private static final class Label extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int pad;

        Label(Context context) {
            super(context);
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            pad = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, dm));
            paint.setColor(Color.WHITE);
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, dm));
            paint.setTextAlign(Paint.Align.CENTER);
            setContentDescription(LABEL);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int w = (int) Math.ceil(paint.measureText(LABEL)) + 2 * pad;
            int h = (int) Math.ceil(paint.getFontSpacing()) + 2 * pad;
            setMeasuredDimension(resolveSize(w, widthSpec), resolveSize(h, heightSpec));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.rgb(0x42, 0x85, 0xF4));
            float y = getHeight() / 2f - (paint.ascent() + paint.descent()) / 2f;
            canvas.drawText(LABEL, getWidth() / 2f, y, paint);
        }
    }
}
