/*
 * Binds splash_fragment, which declares the same three children as activity_splash: a Guideline,
 * an ImageView and a TextView under a root ConstraintLayout. Instances come only from bind, called
 * directly or through inflate. bind constructs an instance only after all three children are
 * found, so none of the public fields is null.
 */
package bg.studio24.studio24_pro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import bg.studio24.studio24_pro.R;

public final class SplashFragmentBinding implements ViewBinding {

    @NonNull
    public final Guideline guideline;

    @NonNull
    public final ImageView imageView2;

    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView textView;

    private SplashFragmentBinding(@NonNull ConstraintLayout constraintLayout, @NonNull Guideline guideline, @NonNull ImageView imageView, @NonNull TextView textView) {
        this.rootView = constraintLayout;
        this.guideline = guideline;
        this.imageView2 = imageView;
        this.textView = textView;
    }

    @Override // androidx.viewbinding.ViewBinding
    @NonNull
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static SplashFragmentBinding inflate(@NonNull LayoutInflater layoutInflater) {
        // No parent is given, so the returned root is unattached and gets no layout params from a
        // parent.
        return inflate(layoutInflater, null, false);
    }

    @NonNull
    public static SplashFragmentBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean attachToParent) {
        // Passing false here and calling addView afterwards means viewGroup must be non-null
        // whenever attachToParent is true.
        View viewInflate = layoutInflater.inflate(R.layout.splash_fragment, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(viewInflate);
        }
        return bind(viewInflate);
    }

    @NonNull
    public static SplashFragmentBinding bind(@NonNull View view) {
        // Lookups run in the order guideline, imageView2, textView and stop at the first one that
        // is absent. i is updated before each lookup, so the thrown message names exactly that
        // first missing ID. For example, it names textView when the other two exist.
        int i = R.id.guideline;
        Guideline guideline = (Guideline) ViewBindings.findChildViewById(view, R.id.guideline);
        if (guideline != null) {
            i = R.id.imageView2;
            ImageView imageView = (ImageView) ViewBindings.findChildViewById(view, R.id.imageView2);
            if (imageView != null) {
                i = R.id.textView;
                TextView textView = (TextView) ViewBindings.findChildViewById(view, R.id.textView);
                if (textView != null) {
                    return new SplashFragmentBinding((ConstraintLayout) view, guideline, imageView, textView);
                }
            }
        }
        // getResourceName turns the stored ID into its full resource name for the exception
        // message.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
