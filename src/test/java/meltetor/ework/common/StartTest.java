package meltetor.ework.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The app's start: the launcher's splash, its background sync, then Sign up / Log in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashSyncsWithNoUserAndOpensSignUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher entry must be the splash.
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // The sync runs on a background thread in real time; the looper clock then moves 1300 ms
        // so the splash's posted navigation runs.
        Thread.sleep(1500); // the splash's background sync starts after 500 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SignUpLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // With no user and an empty queue the sync leaves everything as it was.
        AppDatabase db = AppDatabase.getInstance(context);
        assertEquals(0, db.pendingOperationDao().getByType("SIGNUP").size());
        assertEquals(0, db.userDao().getUnsyncedCount());
        // No session is an empty string.
        assertEquals("", AppSession.getUserId(context));
    }
}
