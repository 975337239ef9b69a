/*
 * Holds typed references to the views of layout active_session_child_item: its LinearLayout root,
 * a text view and a RecyclerView. inflate builds the layout and passes it to bind. bind looks up
 * each child by id and throws with the missing id's resource name if one is absent.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.parking.core.R;

/** One row of the active-sessions tab: its label and the row's own list of session cards. */
public final class ActiveSessionChildItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout activeSessionView;

  @NonNull
  public final TextView textView;

  @NonNull
  public final RecyclerView sessionChild;

  private ActiveSessionChildItemBinding(@NonNull LinearLayout rootView, @NonNull TextView textView,
      @NonNull RecyclerView sessionChild) {
    this.rootView = rootView;
    // The root is itself the activeSessionView, so both fields refer to the same LinearLayout.
    this.activeSessionView = rootView;
    this.textView = textView;
    this.sessionChild = sessionChild;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActiveSessionChildItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached so that bind gets its own root; it is attached by hand
    // afterwards when asked.
    View root = inflater.inflate(R.layout.active_session_child_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActiveSessionChildItemBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before it runs, so a break out of the labeled block leaves id holding
    // the view that was not found, and the message names that view.
    missingId: {
      id = R.id.text_view;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.session_child;
      RecyclerView sessionChild = ViewBindings.findChildViewById(rootView, id);
      if (sessionChild == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a root view of another type makes this throw
      // ClassCastException.
      return new ActiveSessionChildItemBinding((LinearLayout) rootView, textView, sessionChild);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
