/*
 * Binds a layout whose root is a Conductor ChangeHandlerFrameLayout, exposed both through getRoot
 * and as container. bind looks up no children; it rejects a null root and casts. Both inflate
 * overloads build the view tree from router_frame and then call bind.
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

public final class RouterFrameBinding implements ViewBinding {
  @NonNull
  private final ChangeHandlerFrameLayout rootView;

  /**
   * Holds the root object itself; no separate child is found.
   */
  @NonNull
  public final ChangeHandlerFrameLayout container;

  private RouterFrameBinding(@NonNull ChangeHandlerFrameLayout rootView,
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
  public static RouterFrameBinding bind(@NonNull View rootView) {
    // Stops a null root with a message of just "rootView", before any cast is tried.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a ChangeHandlerFrameLayout causes a ClassCastException here.
    ChangeHandlerFrameLayout container = (ChangeHandlerFrameLayout) rootView;

    return new RouterFrameBinding((ChangeHandlerFrameLayout) rootView, container);
  }

  @NonNull
  public static RouterFrameBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent.addView runs, so parent must not be null then.
   */
  @NonNull
  public static RouterFrameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.router_frame, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
