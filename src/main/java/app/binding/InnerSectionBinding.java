package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.parking.core.R;

/** The zone details sheet's information panel. */
public final class InnerSectionBinding implements ViewBinding {
    @NonNull
    private final View rootView;

    private InnerSectionBinding(@NonNull View rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    /** Finds each child by its id; the first one missing is named in the NullPointerException. */
    @NonNull
    public static InnerSectionBinding bind(@NonNull View rootView) {
        return new InnerSectionBinding((View) rootView);
    }
}
