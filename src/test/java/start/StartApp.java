/*
 * Runs the app from its launcher activity under Robolectric with native graphics, against a local
 * backend on port 8765. It follows each activity the app starts until one stays open. It then
 * prints that screen's visible texts and draws its decor view into a PNG under target/. The
 * backend is stopped in finally, whether or not the run gets that far.
 */
package start;

import static io.parking.core.ui.activities.SignInFlow.nextStarted;
import static io.parking.core.ui.activities.SignInFlow.visibleTexts;
import static io.parking.core.ui.activities.SignInFlow.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import backend.Backend;
import io.parking.core.ui.activities.main.MainActivity;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user would: the backend stand-in, then the launcher MainActivity, following
 * the activities it starts; prints the visible texts of the screen it reaches and saves a PNG of it
 * under target/. Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend backend = Backend.start(8765);
        try {
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Let the start settle: MainActivity finishes when it opens another activity.
            for (int i = 0; i < 100 && !activity.isFinishing(); i++) waitFor("a moment", () -> true);
            // A finishing activity has handed off, so the one it started is built next, until none
            // is started or its class cannot be loaded.
            while (activity.isFinishing()) {
                // peek reads the intent without taking it off the queue.
                Intent next = shadowOf(activity).peekNextStartedActivity();
                String name = nextStarted(activity);
                if (next == null || name == null) break;
                Class<? extends Activity> type;
                try {
                    type = Class.forName(name).asSubclass(Activity.class);
                } catch (ClassNotFoundException e) {
                    System.out.println(activity.getClass().getSimpleName() + " starts " + name + ", which is not in the build yet");
                    break;
                }
                // The activity is built from the recorded intent, so its extras reach the next
                // activity.
                activity = Robolectric.buildActivity(type, next).setup().get();
                for (int i = 0; i < 100 && !activity.isFinishing(); i++) waitFor("a moment", () -> true);
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen: " + activity.getClass().getName());
            for (String text : visibleTexts(root)) System.out.println("  " + text);

            // createBitmap rejects a zero width or height, so each is held to at least 1 in case
            // the view was never laid out.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The file is named after the screen reached, for example
            // target/start-MainActivity.png.
            File png = new File("target/start-" + activity.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + png.getAbsolutePath());
        } finally {
            backend.stop();
        }
    }
}
