/*
 * Tints an image view by setting a color filter whose color is chosen from a ColorStateList
 * according to the view's current drawable state. The PorterDuff mode defaults to SRC_IN. The list
 * is read from the tintColor attribute at construction, can be replaced with setTint, and is
 * reapplied whenever the drawable state changes, provided the list is stateful.
 */
package com.telsafen.babbalrai;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	private PorterDuff.Mode tintMode;
	private ColorStateList tintList;
	
	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The mode must be set before attributes load, because loading applies the tint
		// immediately.
		this.tintMode = PorterDuff.Mode.SRC_IN;
		loadTintAttributes(context, attrs, 0);
	}
	
	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.tintMode = PorterDuff.Mode.SRC_IN;
		loadTintAttributes(context, attrs, defStyle);
	}
	
    @SuppressWarnings("deprecation")
    private void applyTint() {
        if (this.tintList != null) {
           // When no state in the list matches, color 0 is used, which is fully transparent.
           super.setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
        }
    }
    
    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyle) {
        try {
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                // A color resource reference is loaded through AppCompatResources; a literal color
                // has no resource id, so it yields 0 and is read directly instead.
                int res = a.getResourceId(R.styleable.TintableImageView_tintColor, 0);
                if(res != 0){
                    this.tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, res);
                } else {
                    this.tintList = a.getColorStateList(R.styleable.TintableImageView_tintColor);
                }
                a.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
            // missing tint resource: leave the image untinted
        }
    }
	
    @SuppressWarnings("deprecation")
    public void setTint(ColorStateList tint , PorterDuff.Mode tintMode) {
        this.tintList = tint;
        this.tintMode = tintMode;
        // A null list removes any filter; otherwise the filter is replaced and the view redrawn.
        if(this.tintList != null){
           super.setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
           invalidate();
        }else{
           super.clearColorFilter();
         }

    }
	
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A list that is not stateful gives the same color for every state, so it is not
        // recomputed.
        if (this.tintList != null && this.tintList.isStateful()) {
            applyTint();
        }
    }
}
