/*
 * Binds a layout whose root is a ChangeHandlerFrameLayout from the Conductor library and exposes
 * that root again as container. Unlike the id-based bindings, bind makes no child lookup; it only
 * checks for null and casts. Both inflate overloads build the view tree from router_frame_alt and
 * then call bind.
 */
package app.binding;

import io.parking.core.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bluelinelabs.conductor.ChangeHandlerFrameLayout;

import androidx.viewbinding.ViewBinding;

public final class RouterFrameAltBinding implements ViewBinding {
  @NonNull
  private final ChangeHandlerFrameLayout rootView;

  /**
   * Same instance as the root; no child view is involved.
   */
  @NonNull
  public final ChangeHandlerFrameLayout container;

  private RouterFrameAltBinding(@NonNull ChangeHandlerFrameLayout rootView,
      @NonNull ChangeHandlerFrameLayout container) {
    this.rootView = rootView;
    this.container = container;
  }

  @Override
  @NonNull
  public ChangeHandlerFrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RouterFrameAltBinding bind(@NonNull View rootView) {
    // Explicit check, because there is no lookup that would fail first on a null root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root is any other type of view.
    ChangeHandlerFrameLayout container = (ChangeHandlerFrameLayout) rootView;

    return new RouterFrameAltBinding((ChangeHandlerFrameLayout) rootView, container);
  }

  @NonNull
  public static RouterFrameAltBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null when attachToParent is true, since addView is then called on it.
   */
  @NonNull
  public static RouterFrameAltBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.router_frame_alt, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
