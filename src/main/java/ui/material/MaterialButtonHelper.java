/*
 * Builds and updates the layered background of a MaterialButton from the shape, tint, stroke,
 * ripple, inset and elevation fields. updateInternalBackground creates a fresh drawable stack and
 * keeps its root in layerDrawable. The getters find layers in that stack by fixed positions, so
 * they return null until a background has been built. setShapeAppearance, updateInsets and
 * updateTint then either edit those layers in place or rebuild the stack, keeping the button's
 * padding across a rebuild.
 */
package ui.material;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;

import color.MaterialColors;

import com.google.android.material.button.MaterialButton;
import com.quavitix.app.snagscope.R;

import drawable.DrawableCompat;

import view.ViewCompat;

import ripple.LegacyShapeDrawable;
import ripple.RippleUtils;

import shape.MaterialShapeDrawable;
import shape.ShapeAppearanceModel;
import shape.ShapeDrawableLayer;

/**
 * Helper class for {@link MaterialButton} to apply material style such as background and stroke.
 */
public class MaterialButtonHelper {
    public static final boolean isLollipopOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    /**
     * On these versions setShapeAppearance rebuilds the whole background instead of editing the
     * existing layers.
     */
    public static final boolean isApi21To22 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1;
    public final MaterialButton button;
    public ShapeAppearanceModel shapeAppearance;

    public int insetLeft;
    public int insetRight;
    public int insetTop;
    public int insetBottom;
    
    public int cornerRadius;
    public int strokeWidth;
    public PorterDuff.Mode backgroundTintMode;
    public ColorStateList backgroundTint;
    public ColorStateList strokeColor;
    public ColorStateList rippleColor;
    public Drawable rippleMask;
    public boolean isCheckable;
    public LayerDrawable layerDrawable;
    public int elevation;
    public boolean useSurfaceColor = false;
    /**
     * When true, setShapeAppearance and updateInsets do not rebuild the background, though
     * updateInsets still shifts padding.
     */
    public boolean suppressBackground = false;
    public boolean isPersistent = false;

    public MaterialButtonHelper(MaterialButton button, ShapeAppearanceModel shapeAppearanceModel) {
        this.button = button;
        shapeAppearance = shapeAppearanceModel;
    }

    public ShapeDrawableLayer getInnerShapeDrawable() {
        // Takes layer 2 when there are three or more layers and layer 1 when there are exactly
        // two. A RippleDrawable keeps its content and mask as layers 0 and 1, so in both stacks
        // that updateInternalBackground builds, this picks the ripple mask.
        return layerDrawable != null && layerDrawable.getNumberOfLayers() > 1
                ? (ShapeDrawableLayer)
                (layerDrawable.getNumberOfLayers() > 2
                    ? (ShapeDrawableLayer) layerDrawable.getDrawable(2)
                    : (ShapeDrawableLayer) layerDrawable.getDrawable(1) )
                : null;
    }

    public MaterialShapeDrawable getBackgroundDrawable() {
        return getShapeDrawable(false);
    }

    // On API 21 and up the shape layers sit inside the inset drawable of the ripple.
    public final MaterialShapeDrawable getShapeDrawable(boolean forStroke) {
        if (layerDrawable != null && layerDrawable.getNumberOfLayers() > 0) {
            // Index 0 is the clip layer and index 1 the tinted background, so getStrokeDrawable
            // returns the clip layer, whose stroke is surface colour or transparent, while
            // strokeColor is set on the background layer.
            return isLollipopOrLater ? (MaterialShapeDrawable) ((LayerDrawable) ((InsetDrawable) layerDrawable.getDrawable(0))
                                    .getDrawable())
                    .getDrawable(forStroke ? 0 : 1)
                    : (MaterialShapeDrawable) layerDrawable.getDrawable(forStroke ? 0 : 1);
        }
        return null;
    }

    public final MaterialShapeDrawable getStrokeDrawable() {
        return getShapeDrawable(true);
    }

    public void setShapeAppearance(ShapeAppearanceModel shapeAppearanceModel) {
        shapeAppearance = shapeAppearanceModel;

        if (MaterialButtonHelper.isApi21To22 && !suppressBackground) {
            // Setting a new background can replace the view's padding with the drawable's, so all
            // four padding values are read first and put back after the rebuild.
            int oldHorizontalPadding = ViewCompat.getPaddingStart(button);
            int oldTopPadding = button.getPaddingTop();
            int oldHorizontalPadding2 = ViewCompat.getPaddingEnd(button);
            int oldBottomPadding = button.getPaddingBottom();
            updateInternalBackground();
            ViewCompat.setPaddingRelative(
                    button, oldHorizontalPadding, oldTopPadding, oldHorizontalPadding2, oldBottomPadding);
        } else {
            // Otherwise the new model is pushed into each existing layer, and invalidateSelf makes
            // the layer redraw with the new shape.
            if (getBackgroundDrawable() != null) {
                MaterialShapeDrawable materialShapeDrawable = getBackgroundDrawable();
                materialShapeDrawable.drawableState.shapeAppearanceModel = shapeAppearanceModel;
                materialShapeDrawable.invalidateSelf();
            }
            if (getStrokeDrawable() != null) {
                MaterialShapeDrawable materialShapeDrawable = getStrokeDrawable();
                materialShapeDrawable.drawableState.shapeAppearanceModel = shapeAppearanceModel;
                materialShapeDrawable.invalidateSelf();
            }
            if (getInnerShapeDrawable() != null) {
                ShapeDrawableLayer drawableLayer = getInnerShapeDrawable();
                drawableLayer.setShapeAppearanceModel(shapeAppearanceModel);
            }
        }
    }

    public final void updateInsets(int insetTop, int insetBottom) {
        int oldHorizontalPadding = ViewCompat.getPaddingStart(button);
        int pt = button.getPaddingTop();
        int oldHorizontalPadding2 = ViewCompat.getPaddingEnd(button);
        int pb = button.getPaddingBottom();
        // The old insets are kept before the fields change, because the padding correction below
        // needs both old and new values.
        int i = this.insetTop, oldInsetBottom = this.insetBottom;
        this.insetBottom = insetBottom;
        this.insetTop = insetTop;
        if (!suppressBackground) {
            updateInternalBackground();
        }
        // Only vertical padding moves, by the change in inset: with top padding 20, old insetTop 6
        // and new insetTop 10, the top padding becomes 20 + 10 - 6 = 24. Horizontal padding is
        // kept as read.
        ViewCompat.setPaddingRelative(button, oldHorizontalPadding, pt + insetTop - i, oldHorizontalPadding2, pb + insetBottom - oldInsetBottom);
    }

    public final void updateInternalBackground() {
        final MaterialButton button = this.button;
        MaterialShapeDrawable materialShapeDrawable =
                new MaterialShapeDrawable(shapeAppearance);
        materialShapeDrawable.initializeElevationOverlay(button.getContext());
        DrawableCompat.setTintList(materialShapeDrawable, backgroundTint);
        if (backgroundTintMode != null) {
            DrawableCompat.setTintMode(materialShapeDrawable, backgroundTintMode);
        }
        materialShapeDrawable.setStroke(strokeWidth, strokeColor);

        MaterialShapeDrawable clipBackgroundDrawable =
                new MaterialShapeDrawable(shapeAppearance);
        // Tint 0 leaves the clip layer with a fully transparent fill, so only its stroke can show,
        // and that stroke has the same width as the main stroke.
        clipBackgroundDrawable.setTint(0);
        clipBackgroundDrawable.setStroke(strokeWidth, useSurfaceColor
                ? MaterialColors.getColor(button, R.attr.colorSurface)
                : Color.TRANSPARENT);

        Drawable toSetAsBackground;
        if (isLollipopOrLater) {
            rippleMask = new MaterialShapeDrawable(shapeAppearance);

            // The mask is drawn opaque because a ripple mask is used only for its shape, not its
            // colour.
            int COLOR_ON_SURFACE = 0xffffffff;
            DrawableCompat.setTint(rippleMask, COLOR_ON_SURFACE);

            ColorStateList rippleColorStateList = RippleUtils.sanitizeRippleDrawableColor(rippleColor);
            // On API 21 and up the RippleDrawable's content is the inset two-layer stack, while
            // the mask is a separate layer that is not inset.
            toSetAsBackground = layerDrawable = new RippleDrawable(
                    rippleColorStateList,
                    new InsetDrawable(
                            new LayerDrawable(
                                    new Drawable[] {
                                            clipBackgroundDrawable, materialShapeDrawable
                                    }),
                            insetLeft, insetTop, insetRight, insetBottom),
                    rippleMask);
        } else {
            rippleMask = new LegacyShapeDrawable(shapeAppearance);
            DrawableCompat.setTintList(
                    rippleMask, RippleUtils.sanitizeRippleDrawableColor(rippleColor));
            // Before API 21 the ripple mask, tinted with the ripple colour, is a third layer on
            // top of the shapes, and the whole stack is inset.
            layerDrawable = new LayerDrawable(
                    new Drawable[] {
                            clipBackgroundDrawable, materialShapeDrawable, rippleMask
                    });
            toSetAsBackground = new InsetDrawable(layerDrawable, insetLeft, insetTop, insetRight, insetBottom);
        }

        button.setInternalBackground(toSetAsBackground);
        // Elevation is set after layerDrawable is reassigned, because getBackgroundDrawable
        // reaches the new stack through that field.
        MaterialShapeDrawable backgroundDrawable = getBackgroundDrawable();
        if (backgroundDrawable != null) {
            backgroundDrawable.setElevation(elevation);
        }
    }

    public final void updateTint() {
        // Only the strokes are reapplied from strokeWidth, strokeColor and useSurfaceColor; tint
        // and shape are left as they are.
        MaterialShapeDrawable backgroundDrawable = getBackgroundDrawable();
        MaterialShapeDrawable innerDrawable = getStrokeDrawable();

        if (backgroundDrawable != null) {
            backgroundDrawable.setStroke(strokeWidth, strokeColor);

            // Both drawables come from the same stack, so the clip layer is only updated when the
            // background layer exists.
            if (innerDrawable != null) {
                innerDrawable.setStroke(strokeWidth, useSurfaceColor
                        ? MaterialColors.getColor(button, R.attr.colorSurface)
                        : Color.TRANSPARENT);
            }
        }
    }
}
