package meltetor.ework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import meltetor.ework.common.AppDatabase;

/** Steps the screen tests share: a logged-in user, a drawer pick, the titles a list shows. */
public final class Steps {

    private Steps() {}

    /** A condition a test waits for; it may throw. */
    public interface Condition {
        boolean met() throws Exception;
    }

    /** Runs the main looper until the condition holds (work of background threads included), 20 s at most. */
    public static void waitFor(Condition condition) throws Exception {
        // The deadline is wall-clock time, because the awaited work runs on real threads.
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            // idle runs whatever is already posted to the main looper, including what background
            // threads posted. The condition is checked after each pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.met()) return;
            // The condition is checked before the deadline, so a condition met on the last pass
            // still succeeds.
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            // The pause gives background threads real time to post their results.
            Thread.sleep(50);
        }
    }

    /** Lets replies still on their way reach the main looper, before a test ends. */
    public static void settle() throws InterruptedException {
        // 20 pauses of 50 ms give about 1 s of real time, with the main looper idled after each
        // one.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Inserts the user row and makes it the session user, as logging in does. */
    public static AppDatabase logIn(String userId) {
        Context context = RuntimeEnvironment.getApplication();
        AppDatabase db = AppDatabase.getInstance(context);
        AppDatabase.User user = new AppDatabase.User();
        user.userId = userId;
        user.email = userId + "@example.org";
        db.userDao().insert(user);
        // commit writes synchronously, so the session id is stored before any screen is built.
        context.getSharedPreferences("meltetor_prefs", Context.MODE_PRIVATE).edit()
                .putString("logged_in_user_id", userId).commit();
        return db;
    }

    /** Picks a drawer item (it acts 200 ms later) and returns what that started. */
    public static Intent drawer(Activity activity, int itemId) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        // 250 ms of looper time covers the item's 200 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // This is null when the item started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The R.id.tvTitle texts of the rows a list shows, in order; none while it is hidden. */
    public static List<String> titles(RecyclerView list) {
        // Idling first lets pending adapter updates bind before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        // Only laid-out child views are read, so rows off screen are not listed. A hidden list
        // gives an empty list.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString());
        }
        return titles;
    }

    /** The row of a list whose R.id.tvTitle shows the title. */
    public static View row(RecyclerView list, String title) {
        // indexOf gives -1 for a missing title, and getChildAt then returns null. With duplicate
        // titles the first row wins.
        return list.getChildAt(titles(list).indexOf(title));
    }
}
