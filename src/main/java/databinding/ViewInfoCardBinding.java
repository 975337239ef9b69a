/*
 * Holds typed references to the view_info_card layout: the root card, an icon and a message text.
 * inflate creates the layout and passes its root to bind, which finds both children before
 * building the instance.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.card.MaterialCardView;
import io.parking.core.R;

/** Typed references to the views of an information card: an icon and a message. */
public final class ViewInfoCardBinding implements ViewBinding {
    /**
     * The root is the card itself. bind casts it to MaterialCardView and throws ClassCastException
     * for any other class.
     */
    private final MaterialCardView rootView;
    public final ImageView iconImage;
    public final TextView messageText;

    private ViewInfoCardBinding(MaterialCardView rootView, ImageView iconImage, TextView messageText) {
        this.rootView = rootView;
        this.iconImage = iconImage;
        this.messageText = messageText;
    }

    @Override
    public MaterialCardView getRoot() {
        return rootView;
    }

    public static ViewInfoCardBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot false makes the inflater return the card, not parent. parent must be
        // non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.view_info_card, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /** Finds each child by id; a missing one throws NullPointerException naming it. */
    public static ViewInfoCardBinding bind(View rootView) {
        ImageView iconImage = ViewBindings.findChildViewById(rootView, R.id.icon_image);
        if (iconImage == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.icon_image));
        TextView messageText = ViewBindings.findChildViewById(rootView, R.id.message_text);
        if (messageText == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.message_text));
        // The root cast runs after both lookups, so a missing child is reported before a root of
        // the wrong class.
        return new ViewInfoCardBinding((MaterialCardView) rootView, iconImage, messageText);
    }
}
