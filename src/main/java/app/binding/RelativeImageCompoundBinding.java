/*
 * Binds a RelativeLayout holding two images, a caption and an embedded banner layout. inflate
 * builds the view tree from relative_image_compound and calls bind. bind finds each child in a
 * fixed order. For the banner, it wraps the found view with ImageBannerBinding.bind. It throws an
 * exception naming the first id that is missing.
 */
package app.binding;

import io.parking.core.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class RelativeImageCompoundBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView leadingImage;

  /**
   * A nested binding built from the view under the footer_banner id, not a plain view.
   */
  @NonNull
  public final ImageBannerBinding footerBinding;

  @NonNull
  public final ImageView trailingImage;

  @NonNull
  public final TextView captionText;

  private RelativeImageCompoundBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView leadingImage, @NonNull ImageBannerBinding footerBinding,
      @NonNull ImageView trailingImage, @NonNull TextView captionText) {
    this.rootView = rootView;
    this.leadingImage = leadingImage;
    this.footerBinding = footerBinding;
    this.trailingImage = trailingImage;
    this.captionText = captionText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * parent gives layout parameters during inflation. It must be non-null when attachToRoot is
   * true, because addView is called on it.
   */
  @NonNull
  public static RelativeImageCompoundBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToRoot) {
    // Inflating detached means the attachToRoot check below is the only attachment.
    View root = inflater.inflate(R.layout.relative_image_compound, parent, false);
    if (attachToRoot) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RelativeImageCompoundBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.leading_image;
      ImageView leadingImage = ViewBindings.findChildViewById(rootView, id);
      if (leadingImage == null) {
        break missingId;
      }

      id = R.id.footer_banner;
      // Kept as a plain View, because only the nested binding needs its concrete type.
      View footerBanner = ViewBindings.findChildViewById(rootView, id);
      if (footerBanner == null) {
        break missingId;
      }
      // Runs before trailing_image is checked, so an exception from the nested bind surfaces ahead
      // of later missing ids here.
      ImageBannerBinding footerBinding = ImageBannerBinding.bind(footerBanner);

      id = R.id.trailing_image;
      ImageView trailingImage = ViewBindings.findChildViewById(rootView, id);
      if (trailingImage == null) {
        break missingId;
      }

      id = R.id.caption_text;
      TextView captionText = ViewBindings.findChildViewById(rootView, id);
      if (captionText == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a RelativeLayout.
      return new RelativeImageCompoundBinding((RelativeLayout) rootView, leadingImage,
          footerBinding, trailingImage, captionText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
