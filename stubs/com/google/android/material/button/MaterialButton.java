// Stand-in: Material Components' MaterialButton (not served), with the members the project calls.
// It draws its background as a GradientDrawable that takes the stroke and corner radius.
package com.google.android.material.button;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class MaterialButton extends AppCompatButton {
    private final GradientDrawable shape = new GradientDrawable();
    private ColorStateList strokeColor;
    private int strokeWidth;
    private int cornerRadius;
    private ColorStateList iconTint;

    public MaterialButton(Context context) {
        this(context, null);
    }

    public MaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The fill is a fixed colour here, where Material takes it from the theme.
        shape.setColor(0xFF6200EE);
        setBackground(shape);
    }

    public void setStrokeColor(ColorStateList strokeColor) {
        this.strokeColor = strokeColor;
        shape.setStroke(strokeWidth, strokeColor);
    }

    public ColorStateList getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        shape.setStroke(strokeWidth, strokeColor);
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
        shape.setCornerRadius(cornerRadius);
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    public void setIconTint(ColorStateList iconTint) {
        // Only stored in this stub; Material tints the button's icon with it.
        this.iconTint = iconTint;
    }
}
