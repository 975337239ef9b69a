/*
 * Binds a RelativeLayout screen made of a content LinearLayout, a WebView, a title TextView, a
 * MaterialToolbar and a footer LinearLayout. bind looks these up in that order and returns the
 * binding once all five exist. Otherwise it throws a NullPointerException naming the first one
 * missing.
 */
package app.binding;

import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class WebContentBinding implements ViewBinding {
    public final LinearLayout contentLayout;
    public final LinearLayout footerLayout;
    private final RelativeLayout rootView;
    public final TextView titleText;
    public final MaterialToolbar toolbar;
    public final WebView webView;

    private WebContentBinding(RelativeLayout rootView, LinearLayout contentLayout, WebView webView, TextView titleText, MaterialToolbar toolbar, LinearLayout footerLayout) {
        this.rootView = rootView;
        this.contentLayout = contentLayout;
        this.webView = webView;
        this.titleText = titleText;
        this.toolbar = toolbar;
        this.footerLayout = footerLayout;
    }

    @Override // androidx.viewbinding.ViewBinding
    public RelativeLayout getRoot() {
        return this.rootView;
    }

    public static WebContentBinding bind(View rootView) {
        // id starts at the first lookup's id, so a missing content layout is reported without any
        // reassignment.
        int id = 2131362784;
        LinearLayout contentLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (contentLayout != null) {
            // i tracks the middle three lookups, and their else branches copy it to id. For
            // example, a missing toolbar gives 2131363115.
            int i = 2131362786;
            WebView webView = (WebView) ViewBindings.findChildViewById(rootView, i);
            if (webView != null) {
                i = 2131363104;
                TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, i);
                if (titleText != null) {
                    i = 2131363115;
                    MaterialToolbar toolbar = (MaterialToolbar) ViewBindings.findChildViewById(rootView, i);
                    if (toolbar != null) {
                        // The footer lookup writes its id straight into id, so if the footer is
                        // missing the throw below already has 2131363229 without needing an else
                        // branch.
                        id = 2131363229;
                        LinearLayout footerLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                        if (footerLayout != null) {
                            // The root is cast only after all five children are found.
                            return new WebContentBinding((RelativeLayout) rootView, contentLayout, webView, titleText, toolbar, footerLayout);
                        }
                    } else {
                        id = i;
                    }
                } else {
                    id = i;
                }
            } else {
                id = i;
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
