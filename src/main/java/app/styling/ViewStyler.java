package app.styling;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.ImageViewCompat;

import co.hyperverge.hypersnapsdk.core.ServiceProvider;
import co.hyperverge.hypersnapsdk.model.UIAlignment;
import co.hyperverge.hypersnapsdk.model.UIBorderRadius;
import co.hyperverge.hypersnapsdk.model.UIColors;
import co.hyperverge.hypersnapsdk.model.UIConfig;
import co.hyperverge.hypersnapsdk.model.UIFont;
import co.hyperverge.hypersnapsdk.model.UIFontSize;
import co.hyperverge.hypersnapsdk.model.UIFontWeight;

import com.google.android.material.button.MaterialButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Static helpers that copy the SDK UI config onto views. Every apply method reads the config again
 * on each call. It leaves the view as it is when the matching value is missing, empty or fails
 * validation, so the layout defaults stay in effect.
 */
public class ViewStyler {
    private static final UIConfig defaultConfig = loadUiConfig();
    private static final String tag = ViewStyler.class.getCanonicalName();

    /**
     * Private constructor. Ensures that we cannot instantiate the class from other classes.
     */
    private ViewStyler() {
    }

    /**
     * Apply the alignment of text to the specified TextView.
     *
     * @param descriptionText TextView object of which the text alignment has to be changed.
     */
    public static void applyDescriptionTextAlignment(TextView descriptionText) {
        // Only "left", "center" and "right" are recognised, in any letter case; any other value
        // leaves the current gravity. Gravity.LEFT and RIGHT are absolute, so they do not flip in
        // right-to-left layouts.
        UIAlignment alignment = loadUiConfig().getAlignment();
        // TextUtils.isEmpty treats null and "" alike, so a missing alignment also leaves gravity
        // unchanged.
        if (!TextUtils.isEmpty(alignment.getDescriptionTextAlignment())) {
            if (alignment.getDescriptionTextAlignment().equalsIgnoreCase("left")) {
                descriptionText.setGravity(Gravity.LEFT);
            } else if (alignment.getDescriptionTextAlignment().equalsIgnoreCase("center")) {
                descriptionText.setGravity(Gravity.CENTER);
            } else if (alignment.getDescriptionTextAlignment().equalsIgnoreCase("right")) {
                descriptionText.setGravity(Gravity.RIGHT);
            }
        }
    }

    /**
     * Apply the text color to the specified TextView.
     *
     * @param descriptionText TextView object of which the text color has to be changed.
     */
    public static void applyDescriptionTextColor(TextView descriptionText) {
        // The color is checked before parsing because Color.parseColor throws
        // IllegalArgumentException on text it cannot read. Every color method in this class uses
        // the same check.
        if (isValidHexColor(loadUiConfig().getColors().getDescriptionTextColor())) {
            descriptionText.setTextColor(Color.parseColor(loadUiConfig().getColors().getDescriptionTextColor()));
        }
    }

    /**
     * Apply the font(type and weight) to the the specified TextView.
     *
     * @param descriptionText TextView object of which the font has to be changed.
     * @param context         Android Context.
     */
    public static void applyDescriptionFont(TextView descriptionText, Context context) {
        UIFont font = loadUiConfig().getFont();
        UIFontWeight fontWeight = loadUiConfig().getFontWeight();
        // Font and weight are applied only together. If either is empty, nothing is loaded and the
        // current typeface stays.
        if (TextChecks.isEmpty(font.getDescriptionTextFont()) || TextChecks.isEmpty(fontWeight.getDescriptionTextWeight()))
            return;
        // loadFont may return null when neither an asset nor a font resource matches.
        descriptionText.setTypeface(loadFont(context, font.getDescriptionTextFont(), fontWeight.getDescriptionTextWeight()));
    }

    /**
     * Apply the text size to the specified TextView.
     *
     * @param descriptionText TextView object of which the text size has to be changed.
     */
    public static void applyDescriptionTextSize(TextView descriptionText) {
        UIFontSize fontSize = loadUiConfig().getFontSize();
        // Sizes are taken only in the inclusive range 6 to 40, and setTextSize(float) reads the
        // value as scaled pixels (sp). A value of 0 falls outside the range and changes nothing.
        if (fontSize != null && fontSize.getDescriptionTextSize() >= 6.0f && fontSize.getDescriptionTextSize() <= 40.0f)
            descriptionText.setTextSize(fontSize.getDescriptionTextSize());
    }

    /**
     * Apply the text color to the specified TextView.
     *
     * @param documentSideTextView TextView object of which the text color has to be changed.
     */
    public static void applyDocumentSideHintTextColor(TextView documentSideTextView) {
        if (isValidHexColor(loadUiConfig().getColors().getDocumentSideHintTextColor())) {
            documentSideTextView.setTextColor(Color.parseColor(loadUiConfig().getColors().getDocumentSideHintTextColor()));
        }
    }

    /**
     * Apply the font(type and weight) to the the specified TextView.
     *
     * @param documentSideTextView TextView object of which the font has to be changed.
     * @param context              Android Context.
     */
    public static void applyDocumentSideHintFont(TextView documentSideTextView, Context context) {
        UIFont font = loadUiConfig().getFont();
        UIFontWeight fontWeight = loadUiConfig().getFontWeight();
        if (TextChecks.isEmpty(font.getDocumentSideHintTextFont()) || TextChecks.isEmpty(fontWeight.getDocumentSideHintTextWeight()))
            return;
        documentSideTextView.setTypeface(loadFont(context, font.getDocumentSideHintTextFont(), fontWeight.getDocumentSideHintTextWeight()));
    }

    /**
     * Apply the text size to the specified TextView.
     *
     * @param documentSideTextView TextView object of which the text size has to be changed.
     */
    public static void applyDocumentSideHintTextSize(TextView documentSideTextView) {
        UIFontSize fontSize = loadUiConfig().getFontSize();
        if (fontSize != null && fontSize.getDocumentSideHintTextSize() >= 6.0f && fontSize.getDocumentSideHintTextSize() <= 40.0f)
            documentSideTextView.setTextSize(fontSize.getDocumentSideHintTextSize());
    }

    /**
     * Apply the background color to the specified Button.
     *
     * @param button Button of which the background color has to be changed.
     */
    public static void applyPrimaryButtonBackground(Button button) {
        String color;

        // The enabled state is read at call time. After setEnabled, call this method again to
        // switch between the normal and disabled colors.
        if (button.isEnabled()) {
            color = loadUiConfig().getColors().getPrimaryButtonBackgroundColor();
        } else {
            color = loadUiConfig().getColors().getPrimaryButtonDisabledBackgroundColor();
        }

        // A missing or invalid color for the current state leaves the background as it was.
        if (!isValidHexColor(color)) return;

        int primaryColor = Color.parseColor(color);
        // A MaterialButton draws its own background, so its color is changed through the
        // background tint, which needs API 21 (LOLLIPOP). Other buttons, and a MaterialButton
        // below API 21, get the color written into their background drawable.
        if ((button instanceof MaterialButton) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            button.setBackgroundTintList(ColorStateList.valueOf(primaryColor));
        } else {
            Drawable background = button.getBackground();
            // Only ShapeDrawable, GradientDrawable and ColorDrawable backgrounds are recolored.
            // Any other drawable, or no background at all, is left untouched.
            if (background instanceof ShapeDrawable) {
                ((ShapeDrawable) background).getPaint().setColor(primaryColor);
            }
            if (background instanceof GradientDrawable) {
                ((GradientDrawable) background).setColor(primaryColor);
            } else if (background instanceof ColorDrawable) {
                ((ColorDrawable) background).setColor(primaryColor);
            }
        }
    }

    /**
     * Apply the border color to the specified Button.
     *
     * @param button Button of which the border color has to be changed.
     */
    public static void applyPrimaryButtonBorder(Button button) {
        String color;

        if (button.isEnabled()) {
            color = loadUiConfig().getColors().getPrimaryButtonBorderColor();
        } else {
            color = loadUiConfig().getColors().getPrimaryButtonDisabledBorderColor();
        }

        if (!isValidHexColor(color)) return;

        Drawable background = button.getBackground();
        int primaryColor = Color.parseColor(color);
        ColorStateList strokeColor = ColorStateList.valueOf(primaryColor);
        // Stroke width is fixed at 1dp, converted to pixels for this button's display.
        int width = DimensionUtils.dpToPx(button.getContext(), 1.0f);
        // A MaterialButton takes its stroke directly at any API level. setStroke with a
        // ColorStateList on a GradientDrawable needs API 21.
        if (button instanceof MaterialButton) {
            ((MaterialButton) button).setStrokeColor(strokeColor);
            ((MaterialButton) button).setStrokeWidth(width);
        } else if (background instanceof GradientDrawable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((GradientDrawable) background).setStroke(width, strokeColor);
        }
    }

    /**
     * Apply the border radius to the specified Button.
     *
     * @param button Button of which the border radius has to be changed.
     */
    public static void applyPrimaryButtonRadius(Button button) {
        UIBorderRadius borderRadius = loadUiConfig().getBorderRadius();
        // Written as !(radius > 0) so that zero, negative and NaN radii all return early.
        if (borderRadius == null || !(borderRadius.getPrimaryButtonRadius() > 0)) return;

        Drawable background = button.getBackground();
        // MaterialButton takes an int pixel radius, so the value is truncated: 4.7 becomes 4. A
        // GradientDrawable keeps the float 4.7.
        if (button instanceof MaterialButton) {
            ((MaterialButton) button).setCornerRadius((int) borderRadius.getPrimaryButtonRadius());
        } else if (background instanceof GradientDrawable) {
            ((GradientDrawable) background).setCornerRadius(borderRadius.getPrimaryButtonRadius());
        }
    }

    /**
     * Apply the font(type and weight) to the the specified Button.
     *
     * @param button  Button of which the font has to be changed.
     * @param context Android context.
     */
    public static void applyPrimaryButtonFont(Button button, Context context) {
        UIFont font = loadUiConfig().getFont();
        UIFontWeight fontWeight = loadUiConfig().getFontWeight();
        if (TextChecks.isEmpty(font.getPrimaryButtonTextFont()) || TextChecks.isEmpty(fontWeight.getPrimaryButtonTextWeight()))
            return;
        button.setTypeface(loadFont(context, font.getPrimaryButtonTextFont(), fontWeight.getPrimaryButtonTextWeight()));
    }

    /**
     * Apply the text color to the specified Button.
     *
     * @param button Button of which the text color has to be changed.
     */
    public static void applyPrimaryButtonTextColor(Button button) {
        String color = loadUiConfig().getColors().getPrimaryButtonTextColor();

        if (!isValidHexColor(color)) return;

        // On a MaterialButton the icon gets the same tint as the text.
        button.setTextColor(ColorStateList.valueOf(Color.parseColor(color)));
        if (button instanceof MaterialButton) {
            ((MaterialButton) button).setIconTint(ColorStateList.valueOf(Color.parseColor(color)));
        }
    }

    /**
     * Apply the text size to the specified Button.
     *
     * @param button Button of which the text size has to be changed.
     */
    public static void applyPrimaryButtonTextSize(Button button) {
        UIFontSize fontSize = loadUiConfig().getFontSize();
        if (fontSize != null && fontSize.getPrimaryButtonTextSize() >= 6.0f && fontSize.getPrimaryButtonTextSize() <= 40.0f)
            button.setTextSize(fontSize.getPrimaryButtonTextSize());
    }

    /**
     * Apply the text color to the specified TextView.
     *
     * @param retryText TextView object of which the text color has to be changed.
     */
    public static void applyRetakeMessageColor(TextView retryText) {
        if (isValidHexColor(loadUiConfig().getColors().getRetakeMessageColor())) {
            retryText.setTextColor(Color.parseColor(loadUiConfig().getColors().getRetakeMessageColor()));
        }
    }

    /**
     * Apply the font(type and weight) to the the specified TextView.
     *
     * @param retryText TextView object of which the font has to be changed.
     * @param context   Android Context.
     */
    public static void applyRetakeMessageFont(TextView retryText, Context context) {
        UIFont font = loadUiConfig().getFont();
        UIFontWeight fontWeight = loadUiConfig().getFontWeight();
        if (TextChecks.isEmpty(font.getRetakeMessageFont()) || TextChecks.isEmpty(fontWeight.getRetakeMessageWeight()))
            return;
        retryText.setTypeface(loadFont(context, font.getRetakeMessageFont(), fontWeight.getRetakeMessageWeight()));
    }

    /**
     * Apply the text size to the specified TextView.
     *
     * @param retryText TextView object of which the text size has to be changed.
     */
    public static void applyRetakeMessageTextSize(TextView retryText) {
        UIFontSize fontSize = loadUiConfig().getFontSize();
        if (fontSize != null && fontSize.getRetakeMessageTextSize() >= 6.0f && fontSize.getRetakeMessageTextSize() <= 40.0f)
            retryText.setTextSize(fontSize.getRetakeMessageTextSize());
    }

    /**
     * Apply the background color to the specified Button.
     *
     * @param button Button of which the background color has to be changed.
     */
    public static void applySecondaryButtonBackground(Button button) {
        // Unlike the primary button, the secondary background ignores the enabled state and always
        // uses one color.
        if (!isValidHexColor(loadUiConfig().getColors().getSecondaryButtonBackgroundColor()))
            return;
        int secondaryColor = Color.parseColor(loadUiConfig().getColors().getSecondaryButtonBackgroundColor());
        if ((button instanceof MaterialButton) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            button.setBackgroundTintList(ColorStateList.valueOf(secondaryColor));
        } else {
            Drawable background = button.getBackground();
            if (background instanceof ShapeDrawable) {
                ((ShapeDrawable) background).getPaint().setColor(secondaryColor);
            }
            if (background instanceof GradientDrawable) {
                ((GradientDrawable) background).setColor(secondaryColor);
            } else if (background instanceof ColorDrawable) {
                ((ColorDrawable) background).setColor(secondaryColor);
            }
        }
    }

    /**
     * Apply the border color to the specified Button.
     *
     * @param button Button of which the border color has to be changed.
     */
    public static void applySecondaryButtonBorder(Button button) {
        if (!isValidHexColor(loadUiConfig().getColors().getSecondaryButtonBorderColor())) return;

        Drawable background = button.getBackground();
        // Same 1dp border as applyPrimaryButtonBorder, but always with the single secondary border
        // color.
        if (button instanceof MaterialButton) {
            ((MaterialButton) button).setStrokeColor(ColorStateList.valueOf(Color.parseColor(loadUiConfig().getColors().getSecondaryButtonBorderColor())));
            ((MaterialButton) button).setStrokeWidth(DimensionUtils.dpToPx(button.getContext(), 1.0f));
        } else if (background instanceof GradientDrawable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((GradientDrawable) background).setStroke(DimensionUtils.dpToPx(button.getContext(), 1.0f),
                    ColorStateList.valueOf(Color.parseColor(loadUiConfig().getColors().getSecondaryButtonBorderColor())));
        }
    }

    /**
     * Apply the border radius to the specified Button.
     *
     * @param button Button of which the border radius has to be changed.
     */
    public static void applySecondaryButtonRadius(Button button) {
        UIBorderRadius borderRadius = loadUiConfig().getBorderRadius();
        if (borderRadius == null || !(borderRadius.getSecondaryButtonRadius() > 0)) return;
        Drawable background = button.getBackground();
        if (button instanceof MaterialButton) {
            ((MaterialButton) button).setCornerRadius((int) borderRadius.getSecondaryButtonRadius());
        } else if (background instanceof GradientDrawable) {
            ((GradientDrawable) background).setCornerRadius(borderRadius.getSecondaryButtonRadius());
        }
    }

    /**
     * Apply the font(type and weight) to the the specified Button.
     *
     * @param button  Button of which the font has to be changed.
     * @param context Android context.
     */
    public static void applySecondaryButtonFont(Button button, Context context) {
        UIFont font = loadUiConfig().getFont();
        UIFontWeight fontWeight = loadUiConfig().getFontWeight();
        if (TextChecks.isEmpty(font.getSecondaryButtonTextFont()) || TextChecks.isEmpty(fontWeight.getSecondaryButtonTextWeight()))
            return;
        button.setTypeface(loadFont(context, font.getSecondaryButtonTextFont(), fontWeight.getSecondaryButtonTextWeight()));
    }

    /**
     * Apply the text color to the specified Button.
     *
     * @param button Button of which the text color has to be changed.
     */
    public static void applySecondaryButtonTextColor(Button button) {
        if (!isValidHexColor(loadUiConfig().getColors().getSecondaryButtonTextColor())) return;

        button.setTextColor(ColorStateList.valueOf(Color.parseColor(loadUiConfig().getColors().getSecondaryButtonTextColor())));
    }

    /**
     * Apply the text size to the specified Button.
     *
     * @param button Button of which the text size has to be changed.
     */
    public static void applySecondaryButtonTextSize(Button button) {
        UIFontSize fontSize = loadUiConfig().getFontSize();
        if (fontSize != null && fontSize.getSecondaryButtonTextSize() >= 6.0f && fontSize.getSecondaryButtonTextSize() <= 40.0f)
            button.setTextSize(fontSize.getSecondaryButtonTextSize());
    }

    /**
     * Apply the alignment of text to the specified TextView.
     *
     * @param statusText TextView object of which the text alignment has to be changed.
     */
    public static void applyStatusTextAlignment(TextView statusText) {
        UIAlignment alignment = loadUiConfig().getAlignment();
        if (!TextUtils.isEmpty(alignment.getStatusTextAlignment())) {
            if (alignment.getStatusTextAlignment().equalsIgnoreCase("left")) {
                statusText.setGravity(Gravity.LEFT);
            } else if (alignment.getStatusTextAlignment().equalsIgnoreCase("center")) {
                statusText.setGravity(Gravity.CENTER);
            } else if (alignment.getStatusTextAlignment().equalsIgnoreCase("right")) {
                statusText.setGravity(Gravity.RIGHT);
            }
        }
    }

    /**
     * Apply the text color to the specified TextView.
     *
     * @param statusText TextView object of which the text color has to be changed.
     */
    public static void applyStatusTextColor(TextView statusText) {
        if (isValidHexColor(loadUiConfig().getColors().getStatusTextColor())) {
            statusText.setTextColor(Color.parseColor(loadUiConfig().getColors().getStatusTextColor()));
        }
    }

    /**
     * Apply the font(type and weight) to the specified TextView.
     *
     * @param statusText TextView object of which the font has to be changed.
     * @param context    Android Context.
     */
    public static void applyStatusTextFont(TextView statusText, Context context) {
        UIFont font = loadUiConfig().getFont();
        UIFontWeight fontWeight = loadUiConfig().getFontWeight();
        if (TextChecks.isEmpty(font.getStatusTextFont()) || TextChecks.isEmpty(fontWeight.getStatusTextWeight()))
            return;
        statusText.setTypeface(loadFont(context, font.getStatusTextFont(), fontWeight.getStatusTextWeight()));
    }

    /**
     * Apply the text size to the specified TextView.
     *
     * @param statusText TextView object of which the text size has to be changed.
     */
    public static void applyStatusTextSize(TextView statusText) {
        UIFontSize fontSize = loadUiConfig().getFontSize();
        if (fontSize != null && fontSize.getStatusTextSize() >= 6.0f && fontSize.getStatusTextSize() <= 40.0f)
            statusText.setTextSize(fontSize.getStatusTextSize());
    }

    /**
     * Load the asset typeface and return it.
     *
     * @param typeface     Established typeface.
     * @param assetManager Android asset manager.
     * @param path         The path of the font..
     * @return Typeface object for the font specified.
     */
    private static Typeface loadTypefaceFromAsset(Typeface typeface, AssetManager assetManager, String path) {
        // A non-null typeface is passed back unchanged, so once one candidate file loads, the
        // later candidates in loadFont are skipped. A file that fails to load is logged and yields
        // null, so the next candidate is tried.
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(assetManager, path);
            } catch (RuntimeException exception) {
                AppLog.logException(exception);
            }
        }
        return typeface;
    }

    /**
     * Apply the alignment of text to the specified TextView.
     *
     * @param textView TextView object of which the text alignment has to be changed.
     */
    public static void applyTitleTextAlignment(TextView textView) {
        UIAlignment alignment = loadUiConfig().getAlignment();
        if (!TextUtils.isEmpty(alignment.getTitleTextAlignment())) {
            if (alignment.getTitleTextAlignment().equalsIgnoreCase("left")) {
                textView.setGravity(Gravity.LEFT);
            } else if (alignment.getTitleTextAlignment().equalsIgnoreCase("center")) {
                textView.setGravity(Gravity.CENTER);
            } else if (alignment.getTitleTextAlignment().equalsIgnoreCase("right")) {
                textView.setGravity(Gravity.RIGHT);
            }
        }
    }

    /**
     * Get the Document front side instruction lottie.
     *
     * @return Document front side lottie.
     */
    public static String documentFrontSideInstructionLottie() {
        // Returns "" instead of null when the config has no animation block. Otherwise the field
        // getter's own result is passed through as is; the other lottie getters follow the same
        // rule.
        if (loadUiConfig().getAnimation() != null) {
            return loadUiConfig().getAnimation().getDocumentInstructionFrontSideLottie();
        }
        return "";
    }

    /**
     * Apply the text color to the specified TextView.
     *
     * @param textView TextView object of which the text color has to be changed.
     */
    public static void applyTitleTextColor(TextView textView) {
        if (isValidHexColor(loadUiConfig().getColors().getTitleTextColor())) {
            textView.setTextColor(Color.parseColor(loadUiConfig().getColors().getTitleTextColor()));
        }
    }

    /**
     * Get the Document side back instruction lottie.
     *
     * @return Document back side lottie.
     */
    public static String documentBackSideInstructionLottie() {
        if (loadUiConfig().getAnimation() != null) {
            return loadUiConfig().getAnimation().getDocumentInstructionBackSideLottie();
        }
        return "";
    }

    /**
     * Get the Document side processing lottie.
     *
     * @return Document processing lottie.
     */
    public static String documentProcessingLottie() {
        if (loadUiConfig().getAnimation() != null) {
            return loadUiConfig().getAnimation().getDocumentProcessingLottie();
        }
        return "";
    }

    /**
     * Apply the font(type and weight) to the specified TextView.
     *
     * @param textView TextView object of which the font has to be changed.
     * @param context  Android Context.
     */
    public static void applyTitleTextFont(TextView textView, Context context) {
        UIFont font = loadUiConfig().getFont();
        UIFontWeight fontWeight = loadUiConfig().getFontWeight();
        if (TextChecks.isEmpty(font.getTitleTextFont()) || TextChecks.isEmpty(fontWeight.getTitleTextWeight()))
            return;
        textView.setTypeface(loadFont(context, font.getTitleTextFont(), fontWeight.getTitleTextWeight()));
    }

    /**
     * Get the Document side failure lottie.
     *
     * @return Document failure lottie.
     */
    public static String documentFailureLottie() {
        if (loadUiConfig().getAnimation() != null) {
            return loadUiConfig().getAnimation().getDocumentFailureLottie();
        }
        return "";
    }

    /**
     * Apply the text size to the specified TextView.
     *
     * @param textView TextView object of which the text size has to be changed.
     */
    public static void applyTitleTextSize(TextView textView) {
        UIFontSize fontSize = loadUiConfig().getFontSize();
        if (fontSize != null && fontSize.getTitleTextSize() >= 6.0f && fontSize.getTitleTextSize() <= 40.0f)
            textView.setTextSize(fontSize.getTitleTextSize());
    }

    /**
     * Get the Document side instruction lottie.
     *
     * @return Document instruction lottie.
     */
    @Deprecated
    public static String documentInstructionLottie() {
        if (loadUiConfig().getAnimation() != null) {
            return loadUiConfig().getAnimation().getDocumentInstructionLottie();
        }
        return "";
    }

    /**
     * Get the Document side success lottie.
     *
     * @return Document success lottie.
     */
    public static String documentSuccessLottie() {
        if (loadUiConfig().getAnimation() != null) {
            return loadUiConfig().getAnimation().getDocumentSuccessLottie();
        }
        return "";
    }

    /**
     * Get the End state failure lottie.
     *
     * @return End state failure lottie.
     */
    public static String endStateFailureLottie() {
        if (loadUiConfig().getAnimation() != null) {
            return loadUiConfig().getAnimation().getEndStateFailure();
        }
        return "";
    }

    /**
     * Get the End state processing lottie.
     *
     * @return End state processing lottie.
     */
    public static String endStateProcessingLottie() {
        if (loadUiConfig().getAnimation() != null) {
            return loadUiConfig().getAnimation().getEndStateProcessing();
        }
        return "";
    }

    /**
     * Get the End state success lottie.
     *
     * @return End state success lottie.
     */
    public static String endStateSuccessLottie() {
        if (loadUiConfig().getAnimation() != null) {
            return loadUiConfig().getAnimation().getEndStateSuccess();
        }
        return "";
    }

    /**
     * Get the Face failure lottie.
     *
     * @return Face failure lottie.
     */
    public static String faceFailureLottie() {
        if (loadUiConfig().getAnimation() != null) {
            return loadUiConfig().getAnimation().getFaceFailureLottie();
        }
        return "";
    }

    /**
     * Get the Face instruction lottie.
     *
     * @return Face instruction lottie.
     */
    public static String faceInstructionLottie() {
        if (loadUiConfig().getAnimation() != null) {
            return loadUiConfig().getAnimation().getFaceInstructionLottie();
        }
        return "";
    }

    /**
     * Get the Face processing lottie.
     *
     * @return Face processing lottie.
     */
    public static String faceProcessingLottie() {
        if (loadUiConfig().getAnimation() != null) {
            return loadUiConfig().getAnimation().getFaceProcessingLottie();
        }
        return "";
    }

    /**
     * Get the Face success lottie.
     *
     * @return Face success lottie.
     */
    public static String faceSuccessLottie() {
        if (loadUiConfig().getAnimation() != null) {
            return loadUiConfig().getAnimation().getFaceSuccessLottie();
        }
        return "";
    }

    /**
     * Load the font from the asset folder with the specified font family and font weight.
     *
     * @param context    Android Context.
     * @param fontFamily The name of the font family.
     * @param fontWeight The weight of the font.
     * @return Typeface object of the font specified.
     */

    public static Typeface loadFont(Context context, String fontFamily, String fontWeight) {

        // Lookup order, first hit wins. In the asset root: "family_weight.ttf",
        // "family_weight.otf", "family-weight.ttf", "family-weight.otf". Then the same four names
        // under flutter_assets/fonts/. Then the font resource named by the lowercased underscore
        // form. Asset names must match exactly, including case. For family "Sans" and weight
        // "Bold" the candidates run from "Sans_Bold.ttf" to "Sans-Bold.otf", then the resource
        // "sans_bold".
        Typeface typeface = null;
        Context appContext = context.getApplicationContext();
        // Both asset folders are listed on every call; nothing is cached between calls.
        List<String> fonts = listFontAssets("", appContext.getAssets());
        List<String> flutterFonts = listFontAssets("flutter_assets/fonts/", appContext.getAssets());

        String fontName = fontFamily + "_" + fontWeight;
        String altName = fontFamily + "-" + fontWeight;
        String formattedFontName = fontName.toLowerCase(Locale.ROOT);
        String ttfFont = fontName + ".ttf";
        String otfFont = fontName + ".otf";
        String ttfAltFont = altName + ".ttf";
        String otfAltFont = altName + ".otf";

        if (fonts.contains(ttfFont)) {
            typeface = loadTypefaceFromAsset(null, appContext.getAssets(), fonts.get(fonts.indexOf(ttfFont)));
        }

        if (fonts.contains(otfFont)) {
            typeface = loadTypefaceFromAsset(typeface, appContext.getAssets(), fonts.get(fonts.indexOf(otfFont)));
        }

        if (fonts.contains(ttfAltFont)) {
            typeface = loadTypefaceFromAsset(typeface, appContext.getAssets(), fonts.get(fonts.indexOf(ttfAltFont)));
        }

        if (fonts.contains(otfAltFont)) {
            typeface = loadTypefaceFromAsset(typeface, appContext.getAssets(), fonts.get(fonts.indexOf(otfAltFont)));
        }

        // Flutter fonts are only used when no font was found in the asset root
        if (flutterFonts.contains(ttfFont)) {
            // Names in flutterFonts carry no folder, so the prefix is added back to form the asset
            // path.
            typeface = loadTypefaceFromAsset(typeface, appContext.getAssets(), "flutter_assets/fonts/" + ttfFont);
        }

        if (flutterFonts.contains(otfFont)) {
            typeface = loadTypefaceFromAsset(typeface, appContext.getAssets(), "flutter_assets/fonts/" + otfFont);
        }

        if (flutterFonts.contains(ttfAltFont)) {
            typeface = loadTypefaceFromAsset(typeface, appContext.getAssets(), "flutter_assets/fonts/" + ttfAltFont);
        }

        if (flutterFonts.contains(otfAltFont)) {
            typeface = loadTypefaceFromAsset(typeface, appContext.getAssets(), "flutter_assets/fonts/" + otfAltFont);
        }

        // The resource fallback runs only when no asset file loaded.
        if (typeface == null) {
            try {
                // Only the underscore form is tried here, lowercased, because resource names allow
                // only lowercase letters, digits and underscores. A hyphenated name cannot exist
                // as a resource.
                int defaultFont = appContext.getResources().getIdentifier(formattedFontName, "font", appContext.getPackageName());
                // getIdentifier returns 0 when no such resource exists; the bundled "hv_muli" font
                // resource is then tried instead.
                if (defaultFont == 0) {
                    Log.e("Fonts", "Could not find font with font family: " + fontFamily + " and weight: " + fontWeight + ". Using default font instead");
                    defaultFont = appContext.getResources().getIdentifier("hv_muli", "font", appContext.getPackageName());
                }
                // If "hv_muli" is absent too, the id stays 0, getFont throws NotFoundException,
                // and loadFont returns null.
                typeface = ResourcesCompat.getFont(appContext, defaultFont);
            } catch (Resources.NotFoundException exception) {
                AppLog.logException(exception);
            }
        }
        return typeface;
    }

    /**
     * List the fonts in the given directory.
     *
     * @param dir          The relative path of the assets directory.
     * @param assetManager Android asset manager.
     * @return List of fonts.
     */
    private static List<String> listFontAssets(String dir, AssetManager assetManager) {

        List<String> files = new ArrayList<>();
        try {
            // Names come back relative to dir, without its path. "" lists only the asset root, not
            // its subfolders.
            files = Arrays.asList(assetManager.list(dir));
        } catch (IOException e) {
            // A failed listing is logged and reported, and leaves the list empty, so the font
            // lookup moves on to the next source.
            Log.e(tag, AppLog.logException(e));
            ServiceProvider.getInstance().getErrorMonitor().sendErrorMessage(e);
        }
        List<String> fonts = new ArrayList<>();
        for (String file : files) {
            // Any name containing ".otf" or ".ttf" is kept, not only names ending with it; the
            // exact-name match in loadFont narrows the result.
            if (file.contains(".otf") || file.contains(".ttf")) {
                fonts.add(file);
            }
        }
        return fonts;
    }

    /**
     * Get the QR instruction lottie.
     *
     * @return QR instruction lottie.
     */
    public static String qrInstructionLottie() {
        if (loadUiConfig().getAnimation() != null) {
            return loadUiConfig().getAnimation().getQrInstruction();
        }
        return "";
    }

    /**
     * Retrieve the UI Config from the SDK configuration.
     *
     * @return UI Config object.
     */
    private static UIConfig loadUiConfig() {
        // The config is fetched on every call rather than cached, so changes to the SDK config
        // show up on the next apply. When none is set, a new empty UIConfig stands in for it, so
        // callers never receive a null config.
        UIConfig uiConfig = sdk.SdkState.getInstance().getConfig().getUiConfig();
        return uiConfig == null ? new UIConfig() : uiConfig;
    }

    /**
     * Get the upload failure lottie.
     *
     * @return upload failure lottie.
     */
    public static String uploadFailureLottie() {
        if (loadUiConfig().getAnimation() != null) {
            return loadUiConfig().getAnimation().getUploadFailure();
        }
        return "";
    }

    /**
     * Check if the color is in hex format.
     *
     * @param hexColorString The color that has to be checked.
     * @return True, if in hex format.
     */
    private static boolean isValidHexColor(String hexColorString) {
        if (!TextChecks.isEmpty(hexColorString)) {
            // Accepts "#" followed by exactly 6 (RRGGBB) or 8 (AARRGGBB) hex digits. Short forms
            // such as "#FFF", and color names that Color.parseColor would take, are rejected.
            // Example: "#80FF0000" is red at alpha 0x80 = 128, about half opacity.
            Pattern pattern = Pattern.compile("^#(?:(?:[\\da-fA-F]{6})|(?:[\\da-fA-F]{8}))$");
            return pattern.matcher(hexColorString).matches();
        }
        return false;
    }

    /**
     * Function to apply alert textbox background color
     */
    public static void applyAlertTextBoxBackground(TextView textView) {
        UIColors colors = loadUiConfig().getColors();

        // A missing colors block also returns early here.
        if (colors == null || !isValidHexColor(colors.getAlertTextBoxBackgroundColor())) return;

        int alertTextBoxBackgroundColor = Color.parseColor(colors.getAlertTextBoxBackgroundColor());
        Drawable background = textView.getBackground();
        if (background instanceof ShapeDrawable) {
            ((ShapeDrawable) background).getPaint().setColor(alertTextBoxBackgroundColor);
        }

        if (background instanceof GradientDrawable) {
            ((GradientDrawable) background).setColor(alertTextBoxBackgroundColor);
        } else if (background instanceof ColorDrawable) {
            ((ColorDrawable) background).setColor(alertTextBoxBackgroundColor);
        }
    }

    /**
     * Function to apply alert textbox border.
     */
    public static void applyAlertTextBoxBorder(TextView textView) {

        UIColors colors = loadUiConfig().getColors();

        if (colors == null || !isValidHexColor(colors.getAlertTextBoxBorderColor())) return;

        int color = Color.parseColor(colors.getAlertTextBoxBorderColor());

        Drawable background = textView.getBackground();
        // Only a GradientDrawable background gets a border. This 1dp stroke uses the int color
        // overload, which works on all API levels.
        if (background instanceof GradientDrawable) {
            ((GradientDrawable) background).setStroke(DimensionUtils.dpToPx(textView.getContext(), 1f), color);
        }
    }

    /**
     * Function to apply alert textbox text color.
     */
    public static void applyAlertTextBoxTextColor(TextView textView) {
        UIColors colors = loadUiConfig().getColors();

        if (!isValidHexColor(colors.getAlertTextBoxTextColor())) return;

        textView.setTextColor(Color.parseColor(colors.getAlertTextBoxTextColor()));
    }

    /**
     * Apply font to alert text.
     */
    public static void applyAlertTextBoxFont(TextView textView, Context context) {
        UIFont font = loadUiConfig().getFont();
        UIFontWeight fontWeight = loadUiConfig().getFontWeight();
        if (TextChecks.isEmpty(font.getAlertTextBoxTextFont()) || TextChecks.isEmpty(fontWeight.getAlertTextBoxTextWeight()))
            return;
        textView.setTypeface(loadFont(context, font.getAlertTextBoxTextFont(), fontWeight.getAlertTextBoxTextWeight()));
    }

    /**
     * Function to apply alert text size.
     */
    public static void applyAlertTextBoxTextSize(TextView textView) {
        UIFontSize fontSize = loadUiConfig().getFontSize();
        if (fontSize != null && fontSize.getAlertTextBoxTextSize() >= 6.0f && fontSize.getAlertTextBoxTextSize() <= 40.0f)
            textView.setTextSize(fontSize.getAlertTextBoxTextSize());
    }

    /**
     * Apply the capture button color as image tint to the specified ImageView.
     *
     * @param button ImageView of which the tint has to be changed.
     */
    public static void applyCaptureButtonTint(ImageView button) {
        if (!isValidHexColor(loadUiConfig().getColors().getCaptureButtonColor()))
            return;
        int secondaryColor = Color.parseColor(loadUiConfig().getColors().getCaptureButtonColor());
        // ImageViewCompat applies the tint even on API levels where ImageView lacks
        // setImageTintList.
        ImageViewCompat.setImageTintList(button, ColorStateList.valueOf(secondaryColor));
    }

}
