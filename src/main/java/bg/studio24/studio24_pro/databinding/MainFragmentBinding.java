/*
 * Binds the main_fragment layout, exposing its root ConstraintLayout both through getRoot() and as
 * main, and its WebView child as webview. inflate inflates the layout and passes it to bind. bind
 * looks up the WebView and builds the instance only after that, so every binding holds a non-null
 * WebView.
 */
package bg.studio24.studio24_pro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import bg.studio24.studio24_pro.R;

public final class MainFragmentBinding implements ViewBinding {

    @NonNull
    public final ConstraintLayout main;

    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final WebView webview;

    private MainFragmentBinding(@NonNull ConstraintLayout constraintLayout, @NonNull ConstraintLayout constraintLayout2, @NonNull WebView webView) {
        this.rootView = constraintLayout;
        this.main = constraintLayout2;
        this.webview = webView;
    }

    @Override // androidx.viewbinding.ViewBinding
    @NonNull
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static MainFragmentBinding inflate(@NonNull LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    @NonNull
    public static MainFragmentBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean attachToParent) {
        // Attaching is left to the addView below, which requires a non-null viewGroup when
        // attachToParent is true.
        View viewInflate = layoutInflater.inflate(R.layout.main_fragment, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(viewInflate);
        }
        return bind(viewInflate);
    }

    @NonNull
    public static MainFragmentBinding bind(@NonNull View view) {
        // The cast runs before the WebView lookup, so a root that is not a ConstraintLayout fails
        // with ClassCastException before the missing-view check is reached.
        ConstraintLayout constraintLayout = (ConstraintLayout) view;
        int i = R.id.webview;
        WebView webView = (WebView) ViewBindings.findChildViewById(view, R.id.webview);
        if (webView != null) {
            return new MainFragmentBinding((ConstraintLayout) view, constraintLayout, webView);
        }
        // Reached only when no child has the webview ID; the message carries that ID's resource
        // name.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
