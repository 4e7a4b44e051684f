/*
 * Holds typed references to the views of the control layout, among them the strength and rotation
 * labels, the step buttons, the pattern pager and the lock, pause and disconnect views, all found
 * once in the constructor by mapBindings. bind() builds the binding only for a root tagged as that
 * layout. With no variables or expressions declared, setVariable and onFieldChange accept nothing,
 * and executeBindings only clears the dirty flags under this object's lock. invalidateAll marks
 * the binding dirty and asks for a rebind.
 */
package com.elmeto.cowgirl.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmeto.cowgirl.R;
import com.elmeto.cowgirl.view.WrapViewPager;
import com.elmeto.cowgirl.widget.TintImageButton;

public class FragmentControlBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to its index in the array from mapBindings. Slot 0 is the root, so 33
     * slots hold the root and these 32 ids. Field names do not always repeat the id: R.id.btnPause
     * maps to 5, read as pauseButton, and R.id.btnUnlockView maps to 25, read as unlockViewButton.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * These view references are fixed for the binding's life; only rootLayout is kept private.
     */
    public final ImageView arrows;
    public final TintImageButton backButton;
    public final View blank1;
    public final RelativeLayout bottom;
    public final ImageView bottomBackground;
    public final TintImageButton lockViewButton;
    public final TintImageButton pauseButton;
    public final TintImageButton resumeButton;
    public final ImageButton unlockViewButton;
    public final LinearLayout buttons;
    public final TintImageButton changePatternButton;
    public final TextView currentPattern;
    public final FrameLayout disconnectView;
    public final ImageView dots;
    public final ImageView labels;
    public final ImageView lockText;
    public final FrameLayout lockView;
    public final ImageView logo;
    public final RelativeLayout middle;
    public final TintImageButton pairButton;
    public final ImageView patternLabels;
    public final FrameLayout pauseView;
    public final ProgressBar progressBar;
    public final TextView rotation;
    public final TintImageButton rotationDecreaseButton;
    public final TintImageButton rotationIncreaseButton;
    public final TextView strength;
    public final TintImageButton strengthDecreaseButton;
    public final TintImageButton strengthIncreaseButton;
    public final RelativeLayout top;
    public final RelativeLayout upper;
    public final WrapViewPager viewPager;
    private final FrameLayout rootLayout;
    /**
     * All bits are set until the constructor's invalidateAll leaves only bit 1; zero means no
     * rebind is pending.
     */
    private long mDirtyFlags = -1L;

    static {
        sViewsWithIds.put(R.id.bottom, 1);
        sViewsWithIds.put(R.id.bottom_bkgd, 2);
        sViewsWithIds.put(R.id.change_pattern_button, 3);
        sViewsWithIds.put(R.id.blank1, 4);
        sViewsWithIds.put(R.id.btnPause, 5);
        sViewsWithIds.put(R.id.top, 6);
        sViewsWithIds.put(R.id.pattern_labels, 7);
        sViewsWithIds.put(R.id.viewPager, 8);
        sViewsWithIds.put(R.id.middle, 9);
        sViewsWithIds.put(R.id.current_pattern, 10);
        sViewsWithIds.put(R.id.arrows, 11);
        sViewsWithIds.put(R.id.dots, 12);
        sViewsWithIds.put(R.id.labels, 13);
        sViewsWithIds.put(R.id.buttons, 14);
        sViewsWithIds.put(R.id.rotation_increase_button, 15);
        sViewsWithIds.put(R.id.rotation, 16);
        sViewsWithIds.put(R.id.rotation_decrease_button, 17);
        sViewsWithIds.put(R.id.strength_increase_button, 18);
        sViewsWithIds.put(R.id.strength, 19);
        sViewsWithIds.put(R.id.strength_decrease_button, 20);
        sViewsWithIds.put(R.id.btnLockView, 21);
        sViewsWithIds.put(R.id.progressBar, 22);
        sViewsWithIds.put(R.id.lock_text, 23);
        sViewsWithIds.put(R.id.lock_view, 24);
        sViewsWithIds.put(R.id.btnUnlockView, 25);
        sViewsWithIds.put(R.id.pause_view, 26);
        sViewsWithIds.put(R.id.btnResume, 27);
        sViewsWithIds.put(R.id.disconnect_view, 28);
        sViewsWithIds.put(R.id.pair_button, 29);
        sViewsWithIds.put(R.id.upper, 30);
        sViewsWithIds.put(R.id.logo, 31);
        sViewsWithIds.put(R.id.back_button, 32);
    }

    public FragmentControlBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Slots are read by index, so the order of these assignments does not matter. Each cast
        // fails with ClassCastException if the view under that id has another type;
        // unlockViewButton is the one button cast to plain ImageButton.
        Object[] bindings = mapBindings(bindingComponent, root, 33, sIncludes, sViewsWithIds);
        this.arrows = (ImageView) bindings[11];
        this.backButton = (TintImageButton) bindings[32];
        this.blank1 = (View) bindings[4];
        this.bottom = (RelativeLayout) bindings[1];
        this.bottomBackground = (ImageView) bindings[2];
        this.lockViewButton = (TintImageButton) bindings[21];
        this.pauseButton = (TintImageButton) bindings[5];
        this.resumeButton = (TintImageButton) bindings[27];
        this.unlockViewButton = (ImageButton) bindings[25];
        this.buttons = (LinearLayout) bindings[14];
        this.changePatternButton = (TintImageButton) bindings[3];
        this.currentPattern = (TextView) bindings[10];
        this.disconnectView = (FrameLayout) bindings[28];
        this.dots = (ImageView) bindings[12];
        this.labels = (ImageView) bindings[13];
        this.lockText = (ImageView) bindings[23];
        this.lockView = (FrameLayout) bindings[24];
        this.logo = (ImageView) bindings[31];
        this.rootLayout = (FrameLayout) bindings[0];
        // Drops the layout tag that bind() matched, after the root has been mapped.
        this.rootLayout.setTag(null);
        this.middle = (RelativeLayout) bindings[9];
        this.pairButton = (TintImageButton) bindings[29];
        this.patternLabels = (ImageView) bindings[7];
        this.pauseView = (FrameLayout) bindings[26];
        this.progressBar = (ProgressBar) bindings[22];
        this.rotation = (TextView) bindings[16];
        this.rotationDecreaseButton = (TintImageButton) bindings[17];
        this.rotationIncreaseButton = (TintImageButton) bindings[15];
        this.strength = (TextView) bindings[19];
        this.strengthDecreaseButton = (TintImageButton) bindings[20];
        this.strengthIncreaseButton = (TintImageButton) bindings[18];
        this.top = (RelativeLayout) bindings[6];
        this.upper = (RelativeLayout) bindings[30];
        this.viewPager = (WrapViewPager) bindings[8];
        // The root goes to setRootTag before invalidateAll asks for the first rebind, so that
        // rebind runs on a fully built binding.
        setRootTag(root);
        invalidateAll();
    }

    public static FragmentControlBinding bind(View view, DataBindingComponent bindingComponent) {
        // Any other tag, including none, throws before construction, and the message names the tag
        // found.
        if (!"layout/fragment_control_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentControlBinding(bindingComponent, view);
    }

    @Override
    protected void executeBindings() {
        // The flags are read and reset together under the lock, so a concurrent invalidateAll is
        // either seen here or left set for the next pass.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // No variables are declared, so no id is taken.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable is registered with this binding, so no field change asks for a rebind.
        return false;
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True from construction until the first executeBindings, and again after each
            // invalidateAll.
            return mDirtyFlags != 0;
        }
    }

    /**
     * Flag the binding dirty under the lock, then call requestRebind() outside it.
     */
    public void invalidateAll() {
        // The single bit 1 stands for the whole binding; nothing finer is tracked.
        synchronized (this) {
            mDirtyFlags = 1L;
        }
        requestRebind();
    }
}
