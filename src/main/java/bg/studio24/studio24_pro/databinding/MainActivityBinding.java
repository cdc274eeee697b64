/*
 * Binds the main_activity layout, whose root FrameLayout is itself the container, so rootView and
 * container point at the same view. inflate inflates the layout and passes it to bind, which is
 * the only route to the constructor.
 */
package bg.studio24.studio24_pro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import bg.studio24.studio24_pro.R;

public final class MainActivityBinding implements ViewBinding {

    @NonNull
    public final FrameLayout container;

    @NonNull
    private final FrameLayout rootView;

    private MainActivityBinding(@NonNull FrameLayout frameLayout, @NonNull FrameLayout frameLayout2) {
        this.rootView = frameLayout;
        this.container = frameLayout2;
    }

    @Override // androidx.viewbinding.ViewBinding
    @NonNull
    public FrameLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static MainActivityBinding inflate(@NonNull LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    @NonNull
    public static MainActivityBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean attachToParent) {
        // The view is not attached during inflation; the addView below does that and needs a
        // non-null viewGroup when attachToParent is true.
        View viewInflate = layoutInflater.inflate(R.layout.main_activity, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(viewInflate);
        }
        return bind(viewInflate);
    }

    @NonNull
    public static MainActivityBinding bind(@NonNull View view) {
        // No child lookup is done. A null view is reported as a NullPointerException naming
        // rootView, and a root that is not a FrameLayout fails the cast with ClassCastException.
        if (view != null) {
            FrameLayout frameLayout = (FrameLayout) view;
            return new MainActivityBinding((FrameLayout) view, frameLayout);
        }
        throw new NullPointerException("rootView");
    }
}
