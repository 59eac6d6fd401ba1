package com.telsafen.babbalrai;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * A linear layout that hides itself when its animation ends.
 */
public class SlidingPanel extends LinearLayout {
	
	private int animationDuration = 300;
	private boolean hidden = false;
	private Animation fadeAnimation = null;

	public SlidingPanel(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		final TypedArray panelAttrs = context.obtainStyledAttributes(attrs,
				R.styleable.SlidingPanel, 0, 0);

		// When the attribute is unset, the default of 300 keeps the field's initial value.
		animationDuration = panelAttrs.getInt(R.styleable.SlidingPanel_animationDuration, 300);

		// Recycle only after every value has been read, because the array cannot be used
		// afterwards.
		panelAttrs.recycle();
		
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
		fadeAnimation.setDuration(animationDuration);
		fadeAnimation.setAnimationListener(animationListener);
	}

	/**
	 * Hiding a visible panel starts the fade once; while it runs, only the listener's GONE, sent
	 * after the fade has ended, gets through.
	 */
	@Override
	public void setVisibility(final int visibility) {
		if (visibility == VISIBLE || getVisibility() != VISIBLE) {
			hidden = false;
			super.setVisibility(visibility);
		} else if (!hidden) {
			hidden = true;
			startAnimation(fadeAnimation);
		} else if (fadeAnimation.hasEnded()) {
			super.setVisibility(visibility);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final SavedState ss = new SavedState(super.onSaveInstanceState());
		ss.visibility = hidden ? GONE : getVisibility();
		return ss;
	}

	@Override
	protected void onRestoreInstanceState(final Parcelable state) {
		final SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		// Applied directly, so a restored GONE does not run the fade.
		super.setVisibility(ss.visibility);
	}

	/**
	 * Code to handle view state restoration
	 */
	static class SavedState extends BaseSavedState {
		int visibility;

		SavedState(final Parcelable superState) {
			super(superState);
		}

		/**
		 * Fields must be read in the order writeToParcel writes them: the superclass state first,
		 * then the visibility int.
		 */
		private SavedState(final Parcel in) {
			super(in);
			visibility = in.readInt();
		}

		@Override
		public void writeToParcel(final Parcel out, final int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(visibility);
		}

		@SuppressWarnings("unused")
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(final Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(final int size) {
				return new SavedState[size];
			}
		};
	}

	/* events for handling the animation state */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
        public void onAnimationStart(Animation animation) {
		    /* empty block */
		}

		@Override
        public void onAnimationEnd(Animation animation) {
			// Once the animation finishes, the panel becomes GONE, so it no longer takes layout
			// space.
			setVisibility(View.GONE);
		}
		
		@Override
        public void onAnimationRepeat(Animation animation) {
            /* empty block */
		}
	};
}
