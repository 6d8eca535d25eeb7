/*
 * Tests how LicenseInfo parses a "start|device|user|end" string with yyyyMMdd dates, and the state
 * it derives from those dates relative to today. Before each test, setUp makes UTC the default
 * time zone, and tearDown restores the saved zone afterwards. The license helper builds dates
 * offset from today through day(), so the assertions hold on whatever day the tests run.
 */
package meltetor.ework.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** LicenseInfo's parsing and date rules (start <= today <= end, days left, expiring within 7 days). */
public class LicenseInfoTest {

    /**
     * Holds the default zone found before each test, so tearDown can put it back and later tests
     * in the same JVM are unaffected.
     */
    private TimeZone saved;

    @Before
    public void setUp() {
        saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // whole days between dates, no DST hour
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(saved);
    }

    @Test
    public void parsesStartDeviceUserEnd() {
        // The device field carries spaces on both sides and the assertion expects "dev-1", so
        // fields are trimmed before they are stored.
        LicenseInfo info = LicenseInfo.parse("20260401| dev-1 |eWork-482913|20260701");
        assertTrue(info.isDecoded);
        assertEquals("dev-1", info.deviceId);
        assertEquals("eWork-482913", info.userId);
        // 1 Apr to 1 Jul is 30 + 31 + 30 = 91 days. The last assertion below shows that a licence
        // starting and ending on the same day reports 1 rather than 0.
        assertEquals(91, info.getTotalDays());
        assertEquals("01 Jul 2026", info.getFormattedEndDate());
        assertEquals("Expected 4 parts, got 3", LicenseInfo.parse("20260401|dev-1|20260701").errorMessage);
        // An empty end field leaves the licence undecoded, and the next line shows that an
        // undecoded licence is not valid now.
        assertFalse(LicenseInfo.parse("20260401|dev-1|eWork-482913|").isDecoded);
        assertFalse(LicenseInfo.parse("20260401|dev-1|eWork-482913|").isValidNow());
        assertEquals(1, LicenseInfo.parse("20260701|d|u|20260701").getTotalDays());
    }

    @Test
    public void datesDecideValidExpiringAndExpired() {
        // Starts 10 days ago and ends in 30, a 40-day span.
        LicenseInfo active = license(-10, 30);
        assertTrue(active.isValidNow());
        assertEquals(29, active.getDaysRemaining()); // whole days to the end date's midnight
        assertFalse(active.isExpiringSoon());
        assertEquals("✅ ACTIVE", active.getStatusBadgeText());
        assertEquals(25, active.getProgressPercent()); // 10 of 40 days

        // Three days left is inside the expiring window, so the licence is both valid and expiring
        // soon.
        LicenseInfo soon = license(-30, 3);
        assertTrue(soon.isValidNow() && soon.isExpiringSoon());
        assertEquals("⚠️ EXPIRING SOON", soon.getStatusBadgeText());

        LicenseInfo expired = license(-40, -2);
        assertFalse(expired.isValidNow());
        assertTrue(expired.isExpired());
        assertEquals("2 days ago", expired.getDaysRemainingText());
        // Past the end date, progress is held at 100.
        assertEquals(100, expired.getProgressPercent());

        // Starts tomorrow: not valid yet, and not expired because the end still lies ahead;
        // progress stays at 0.
        LicenseInfo future = license(1, 30);
        assertFalse(future.isValidNow());
        assertFalse(future.isExpired());
        assertEquals(0, future.getProgressPercent());

        // On the end date, past its first instant: no longer valid, though the days left round to 0.
        LicenseInfo lastDay = license(-30, 0);
        assertFalse(lastDay.isValidNow());
        assertEquals(0, lastDay.getDaysRemaining());
        assertFalse(lastDay.isExpired());
    }

    /** A decoded licence from today+startDays to today+endDays. */
    private static LicenseInfo license(int startDays, int endDays) {
        // Only the two dates vary; the device and user fields are fixed.
        return LicenseInfo.parse(day(startDays) + "|dev-1|eWork-482913|" + day(endDays));
    }

    private static String day(int offset) {
        // Calendar uses the default zone, which setUp set to UTC, so the date string agrees with
        // how LicenseInfo counts days.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        // A fixed locale keeps the formatted digits independent of the machine's default locale.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(c.getTime());
    }
}
