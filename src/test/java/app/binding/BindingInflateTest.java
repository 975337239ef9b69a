/*
 * Inflates two generated view-binding classes under Robolectric, without a parent, and checks that
 * their fields point at the inflated views. Text set through a field shows the app's string, the
 * view's id equals a fixed number, and a child's parent is the binding root.
 */
package app.binding;

import static org.junit.Assert.assertEquals;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.veldavik.mobile.R;

@RunWith(RobolectricTestRunner.class)
public class BindingInflateTest {

  @Test
  public void inflatesLayoutByItsNumericIdAndBindsItsViews() {
    TwoTextBinding binding = TwoTextBinding.inflate(
        LayoutInflater.from(RuntimeEnvironment.getApplication()), null, false);

    binding.titleText.setText(R.string.app_name);

    assertEquals("Parking", binding.titleText.getText().toString());
    assertEquals(2131362136, binding.titleText.getId());
    assertEquals(binding.getRoot(), binding.subtitleText.getParent());
  }

  @Test
  public void inflatesMaterialViewsThatReadTheLibraryStyleables() {
    // Material views read theme attributes while inflating, so the application is wrapped in the
    // app theme first.
    CoordinatorButtonsBinding binding = CoordinatorButtonsBinding.inflate(LayoutInflater.from(
        new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Parking)), null, false);

    binding.primaryButton.setText(R.string.ok);

    assertEquals("OK", binding.primaryButton.getText().toString());
  }
}
