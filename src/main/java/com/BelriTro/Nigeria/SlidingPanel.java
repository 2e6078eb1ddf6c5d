/*
 * A LinearLayout panel whose animation length comes from the SlidingPanel_duration XML attribute.
 * It loads the R.anim.fade animation once in the constructor and keeps a listener that sets the
 * panel to GONE when any animation it is attached to ends. SavedState carries a single int through
 * the view state parcel.
 */
package com.BelriTro.Nigeria;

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
 * A LinearLayout subclass that implements a
 * sliding, collapsing panel.
 */
public class SlidingPanel extends LinearLayout {
    /**
     * Milliseconds; 300 stays in force when the layout sets no duration attribute, because it is
     * passed to getInt as the default.
     */
    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;


    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // read the duration attribute value from our xml
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        duration = a.getInt(R.styleable.SlidingPanel_duration, duration);
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }


    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) {
        }

        // Hiding only at the end lets the animation play out while the panel is still visible.
        @Override
        public final void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }
    };

    static class SavedState extends BaseSavedState {
        int savedValue;

        /**
         * Reads in the same order writeToParcel writes, parent state first and then savedValue;
         * changing the order on either side would misread the parcel.
         */
        private SavedState(Parcel in) {
            super(in);
            savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedValue);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }


}
