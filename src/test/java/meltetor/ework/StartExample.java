package meltetor.ework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import backend.BackendServer;

/**
 * Starts the app the way the launcher does: the manifest's launcher activity, then each screen it
 * opens, with a PNG of each in target/screens/. Run: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        BackendServer backend = new BackendServer(); // the stand-ins in stubs/
        backend.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // This follows the chain of started activities. It stops after five screens, or as soon as
        // a screen starts nothing.
        for (int screen = 1; intent != null && screen <= 5; screen++) {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("Screen " + screen + ": " + type.getSimpleName() + " -> "
                    + Screens.save(activity, screen + "-" + type.getSimpleName()));
            Thread.sleep(1000); // background work the screen started (the splash's sync)
            // The sleep gives real threads time to finish. idleFor then moves the main looper
            // clock 2 s on, so delayed posts such as a timed jump run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // This takes the intent off the queue. null ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        backend.stop();
    }
}
