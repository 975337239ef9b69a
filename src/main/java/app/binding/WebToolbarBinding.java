/*
 * Holds a MaterialToolbar and a WebView from a LinearLayout-rooted hierarchy and offers only bind,
 * so the hierarchy must already be inflated.
 */
package app.binding;

import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.google.android.material.appbar.MaterialToolbar;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class WebToolbarBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialToolbar toolbar;

    @NonNull
    public final WebView webView;

    private WebToolbarBinding(
        @NonNull LinearLayout linearLayout,
        @NonNull MaterialToolbar materialToolbar,
        @NonNull WebView webView) {
        this.rootView = linearLayout;
        this.toolbar = materialToolbar;
        this.webView = webView;
    }

    @NonNull
    public static WebToolbarBinding bind(@NonNull View view) {
        // id holds the resource id of the view being looked up, for the error message
        int id = 2131363115;
        // The toolbar lookup runs first; if it returns null, the WebView is never searched for and
        // the message names the toolbar's id.
        MaterialToolbar materialToolbar = (MaterialToolbar) ViewBindings.findChildViewById(view, 2131363115);
        if (materialToolbar != null) {
            id = 2131363228;
            WebView webView = (WebView) ViewBindings.findChildViewById(view, 2131363228);
            if (webView != null) {
                // The root is cast to LinearLayout only here, once both children exist.
                return new WebToolbarBinding((LinearLayout) view, materialToolbar, webView);
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    @Override // ViewBinding
    @NonNull
    public LinearLayout getRoot() {
        // Returns the LinearLayout given to bind, typed concretely.
        return this.rootView;
    }
}
