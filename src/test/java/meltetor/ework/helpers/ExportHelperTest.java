/*
 * Robolectric test of ExportHelper's CSV and plain-text exports for the user stored in the app's
 * preferences. It first checks that no file is made without a session user. It then seeds one
 * active row with a comma, quotes and a newline, one archived row and one row of another user.
 * Finally it checks the whole CSV text and some lines of the text export.
 */
package meltetor.ework.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import meltetor.ework.common.AppDatabase;

/** What the CSV and text exports hold. */
@RunWith(RobolectricTestRunner.class)
public class ExportHelperTest {

    private static final String USER = "eWork-222222";

    @After
    public void tearDown() {
        AppDatabase.closeInstance();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void csvQuotesCommasQuotesAndNewlinesAndHoldsOnlyTheUsersActiveRows() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(ExportHelper.exportCsv(context)); // nobody logged in
        context.getSharedPreferences("meltetor_prefs", Context.MODE_PRIVATE)
                .edit().putString("logged_in_user_id", USER).commit();
        AppDatabase.AssignmentDao dao = AppDatabase.getInstance(context).assignmentDao();
        // The null last argument leaves the teacher empty, which the CSV shows as an empty field
        // and the text export shows as no Teacher line.
        dao.insert(new AppDatabase.Assignment(USER, "Essay, \"draft\"", "Art",
                "line one\nline two", "2030-05-01 10:00", "high", null));
        int archived = (int) dao.insert(new AppDatabase.Assignment(USER, "shelved", "Art", "", "2030-05-02 10:00", "low", "T"));
        dao.archive(archived, USER, "2030-01-01 09:00:00");
        dao.insert(new AppDatabase.Assignment("eWork-999999", "theirs", "Art", "", "2030-05-03 10:00", "low", "T"));

        // A field holding a comma, quote or newline is wrapped in quotes, and inner quotes are
        // doubled, so "draft" becomes ""draft"". The status is pending although the row never set
        // one. Only one data row follows the header, because the archived and foreign rows are
        // left out.
        assertEquals("Title,Subject,Due,Priority,Status,Teacher,Description\n"
                        + "\"Essay, \"\"draft\"\"\",Art,2030-05-01 10:00,high,pending,,\"line one\nline two\"\n",
                read(ExportHelper.exportCsv(context)));

        String text = read(ExportHelper.exportText(context));
        // Labels are padded so the values line up, as "Title:" followed by four spaces shows.
        assertTrue(text, text.contains("Title:    Essay, \"draft\"\n"));
        assertFalse(text, text.contains("Teacher:") || text.contains("shelved") || text.contains("theirs"));
    }
}
