/*
 * Holds the vehicle row's views, found once by id, so callers can set the plate, nickname and
 * rental label without searching again; inflate builds the row and hands its root to bind.
 */
package io.parking.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import io.parking.core.R;

/** View binding of layout vehicle_list_item (what the Android build generates from it). */
public final class VehicleListItemBinding implements ViewBinding {
  @NonNull private final LinearLayout rootView;
  @NonNull public final LinearLayout container;
  @NonNull public final TextView rentalLabel;
  @NonNull public final TextView vehicleLicensePlate;
  @NonNull public final TextView vehicleNickname;

  private VehicleListItemBinding(@NonNull LinearLayout rootView, @NonNull TextView rentalLabel,
      @NonNull TextView vehicleLicensePlate, @NonNull TextView vehicleNickname) {
    this.rootView = rootView;
    // container and getRoot() return the same LinearLayout object.
    this.container = rootView;
    this.rentalLabel = rentalLabel;
    this.vehicleLicensePlate = vehicleLicensePlate;
    this.vehicleNickname = vehicleNickname;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VehicleListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root; attaching
    // happens on the next line, and with attachToParent true the parent must not be null.
    View root = inflater.inflate(R.layout.vehicle_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VehicleListItemBinding bind(@NonNull View rootView) {
    // rootView must be a LinearLayout, or this cast throws ClassCastException.
    return new VehicleListItemBinding((LinearLayout) rootView,
        rootView.findViewById(R.id.rental_label), rootView.findViewById(R.id.vehicle_license_plate),
        rootView.findViewById(R.id.vehicle_nickname));
  }
}
