/*
 * Runs LicenseManager.verify under Robolectric against a local BackendServer and checks the
 * "reason|message" pair that each refusal reports. The verify helper captures the single callback
 * and waits until it arrives. The test walks through four inputs: a blank key, a key of the wrong
 * length, a key the server rejects, and finally a key sent after the server is stopped and
 * ServerConfig.PROPERTY points at a closed port. tearDown stops any server that is still running
 * and clears that property.
 */
package meltetor.ework.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import backend.BackendServer;

import meltetor.ework.Steps;

/** LicenseManager's refusals: no key, a bad length, the server's refusal, no server. */
@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {

    private BackendServer backend;

    @After
    public void tearDown() {
        // Null here means the test already stopped the server itself.
        if (backend != null) backend.stop();
        // Cleared so the redirected server address does not carry over into other tests.
        System.clearProperty(ServerConfig.PROPERTY);
    }

    @Test
    public void refusesWithTheReasonOfEachBranch() throws Exception {
        backend = new BackendServer();
        backend.start();
        // A key made only of whitespace counts as no licence at all.
        assertEquals("no_license|No license found", verify("  \n "));
        assertEquals("invalid|Invalid license format", verify("ABCD EFGH 1")); // 9 without spaces
        // 16 without the spaces: reaches the stand-in, which refuses every key
        assertEquals("server_error|License key not recognised", verify(" ABCD EFGH\n1234 5678 "));
        // The refusal leaves nothing cached under the key with its spaces removed, which is the
        // form the key is looked up by.
        assertNull(LicenseCache.load(RuntimeEnvironment.getApplication(), "ABCDEFGH12345678"));

        backend.stop();
        // Set to null so tearDown does not stop the server a second time.
        backend = null;
        int closedPort;
        // Binding to port 0 obtains a free port; once the socket closes, nothing listens there and
        // connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The property redirects LicenseManager to the dead port, which produces the network_error
        // branch.
        System.setProperty(ServerConfig.PROPERTY, "http://127.0.0.1:" + closedPort);
        String noServer = verify("ABCDEFGH12345678");
        assertTrue(noServer, noServer.startsWith("network_error|Unable to connect to server."));
    }

    /** "reason|message" of the one callback verify gives ("valid" would fail the test). */
    private static String verify(String key) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous callback, which may run on another thread, hand
        // its result back; Steps.waitFor polls until it is set.
        String[] result = new String[1];
        LicenseManager.verify(context, key, "eWork-482913", "3f9a1c27d4b85e60",
                new LicenseManager.LicenseCallback() {
                    @Override
                    public void onValid(LicenseCache.CachedLicense license, boolean fromCache) {
                        result[0] = "valid";
                    }

                    @Override
                    public void onInvalid(String reason, String message) {
                        result[0] = reason + "|" + message;
                    }
                });
        Steps.waitFor(() -> result[0] != null);
        return result[0];
    }
}
