/*
 * Binds a RelativeLayout holding an ImageView and a message TextView. The root is cast twice, once
 * for contentLayout and once for rootView, so both fields hold the same object.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ImageBannerBinding implements ViewBinding {
    public final RelativeLayout contentLayout;
    public final ImageView imageView;
    public final TextView messageText;
    private final RelativeLayout rootView;

    private ImageBannerBinding(RelativeLayout rootView, ImageView imageView, RelativeLayout contentLayout, TextView messageText) {
        this.rootView = rootView;
        this.imageView = imageView;
        this.contentLayout = contentLayout;
        this.messageText = messageText;
    }

    @Override // androidx.viewbinding.ViewBinding
    public RelativeLayout getRoot() {
        return this.rootView;
    }

    public static ImageBannerBinding bind(View rootView) {
        int i;
        ImageView imageView = (ImageView) ViewBindings.findChildViewById(rootView, 2131361936);
        if (imageView != null) {
            // This cast runs only after the image is found, so a missing image is reported before
            // any wrong root type.
            RelativeLayout contentLayout = (RelativeLayout) rootView;
            TextView messageText = (TextView) ViewBindings.findChildViewById(rootView, 2131361938);
            if (messageText != null) {
                return new ImageBannerBinding((RelativeLayout) rootView, imageView, contentLayout, messageText);
            }
            // i records whichever lookup failed: 2131361938 for the message or 2131361936 for the
            // image. This point is reached only when bind has not returned.
            i = 2131361938;
        } else {
            i = 2131361936;
        }
        String missingId = rootView.getResources().getResourceName(i);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
