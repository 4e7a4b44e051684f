/*
 * Holds typed references to the views of the connect layout, found once in the constructor by
 * mapBindings from the id-to-slot table. bind() accepts only a root whose tag marks that layout,
 * and then builds the binding. The layout declares no variables or expressions, so setVariable and
 * onFieldChange never accept anything, and a rebind only resets mDirtyFlags under this object's
 * lock.
 */
package com.elmeto.cowgirl.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.support.design.widget.CoordinatorLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmeto.cowgirl.R;
import com.elmeto.cowgirl.widget.TintImageButton;

public class FragmentConnectBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to its slot in the array that mapBindings returns. Slot 0 is the root, so
     * 9 slots cover the root and these 8 ids; for example, R.id.pair_button maps to 4, which is
     * read back as pairButton.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public final ImageView aboutImage;
    public final ImageView aboutText;
    public final TintImageButton backButton;
    public final TintImageButton exploreButton;
    public final ConstraintLayout relativeLayout3;
    public final TextView textViewConnecting;
    public final Guideline topHorizontalGuideline;
    private final CoordinatorLayout rootLayout;
    public final TintImageButton pairButton;
    /**
     * Starts at -1 so every bit is dirty before the first rebind; invalidateAll then sets it to 1.
     */
    private long mDirtyFlags = -1L;

    static {
        sViewsWithIds.put(R.id.relativeLayout3, 1);
        sViewsWithIds.put(R.id.back_button, 2);
        sViewsWithIds.put(R.id.explore_button, 3);
        sViewsWithIds.put(R.id.pair_button, 4);
        sViewsWithIds.put(R.id.about_img, 5);
        sViewsWithIds.put(R.id.about_text, 6);
        sViewsWithIds.put(R.id.topHorizontalGuideline, 7);
        sViewsWithIds.put(R.id.textViewConnecting, 8);
    }

    public FragmentConnectBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Each cast throws ClassCastException if the layout puts a view of another type under that
        // id.
        Object[] bindings = mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds);
        this.aboutImage = (ImageView) bindings[5];
        this.aboutText = (ImageView) bindings[6];
        this.backButton = (TintImageButton) bindings[2];
        this.exploreButton = (TintImageButton) bindings[3];
        this.rootLayout = (CoordinatorLayout) bindings[0];
        // Clears the layout tag that bind() checked, once the root has been mapped.
        this.rootLayout.setTag(null);
        this.pairButton = (TintImageButton) bindings[4];
        this.relativeLayout3 = (ConstraintLayout) bindings[1];
        this.textViewConnecting = (TextView) bindings[8];
        this.topHorizontalGuideline = (Guideline) bindings[7];
        setRootTag(root);
        invalidateAll();
    }

    public static FragmentConnectBinding bind(View view, DataBindingComponent bindingComponent) {
        // A root carrying any other tag, or none, is rejected before a binding is built.
        if (!"layout/fragment_connect_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentConnectBinding(bindingComponent, view);
    }

    @Override
    protected void executeBindings() {
        // There are no expressions to evaluate, so this only clears the flags under the lock,
        // which keeps hasPendingBindings() reporting false afterwards.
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
        // No observable fields are bound, so no change asks for a rebind.
        return false;
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Nonzero after invalidateAll until executeBindings resets it.
            return mDirtyFlags != 0;
        }
    }

    /**
     * Sets the flags under the lock first and then calls requestRebind(), so a rebind that runs after this
     * already sees the flags set.
     */
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 1L;
        }
        requestRebind();
    }
}
