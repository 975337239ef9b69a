/*
 * Runs the older app under Robolectric with native graphics, starting from SplashActivity, against
 * a local backend started without a port. The backend URL is written into AppPrefs before the
 * splash is built. The test then waits for either the country list or a started activity, and taps
 * the first country only when nothing was started. It builds the activity the splash starts,
 * prints that screen's texts and saves a PNG to target/older-app.png. Last, it prints the
 * backend's call log before the backend stops.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.Backend;

import com.veldavik.mobile.OlderAppRun;
import com.veldavik.mobile.R;
import com.veldavik.mobile.SplashActivity;
import com.veldavik.mobile.util.AppPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the older app: the backend stand-in, then SplashActivity, as a new user who takes the
 * country offered first; follows the screen it opens, prints that screen's visible texts and saves
 * a picture of it as target/older-app.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartOlderApp {

  @Test
  public void start() throws Exception {
    Backend backend = Backend.start();
    try {
      // The URL is set before the splash is built, so the app starts with this backend's address.
      AppPrefs.setBaseUrl(RuntimeEnvironment.getApplication(), backend.url());
      SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
      View countries = splash.findViewById(R.id.countrySelectionContainer);
      // Either outcome ends the wait: the country list is shown, or the splash has already moved
      // on.
      OlderAppRun.idleUntil(() -> countries.getVisibility() == View.VISIBLE
          || shadowOf(splash).peekNextStartedActivity() != null);
      // Only when no activity has been started does the test print the splash and take the first
      // country.
      if (shadowOf(splash).peekNextStartedActivity() == null) {
        show(splash);
        splash.findViewById(R.id.countryButton).performClick();
      }
      OlderAppRun.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
      // Unlike peek, get takes the intent off the queue.
      Intent next = shadowOf(splash).getNextStartedActivity();
      @SuppressWarnings("unchecked")
      Class<? extends Activity> screen =
          (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
      Activity reached = Robolectric.buildActivity(screen, next).setup().get();
      show(reached);
      save(reached, new File("target/older-app.png"));
      System.out.println("Backend calls: " + backend.log);
    } finally {
      backend.stop();
    }
  }

  private static void show(Activity activity) {
    System.out.println("== " + activity.getClass().getSimpleName());
    print(activity.getWindow().getDecorView());
  }

  private static void print(View view) {
    // An invisible or gone view is skipped along with all of its children.
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
    }
  }

  private static void save(Activity activity, File file) throws Exception {
    View root = activity.getWindow().getDecorView();
    // The bitmap takes its size from the decor view as setup() laid it out.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (OutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Saved " + file.getAbsolutePath());
  }
}
