package meltetor.ework.common;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Salted PBKDF2 hashes for the passwords kept in the users table, stored as
 * "pbkdf2$iterations$salt$hash". A stored value without that prefix is a plain password
 * (an account not yet sent to the server, or a database written before hashing) and is
 * compared as it is.
 */
public class PasswordHasher {

    private static final String PREFIX = "pbkdf2";
    private static final int ITERATIONS = 120_000;

    public static String hash(String password) {
        // A fresh random salt per call means the same password never hashes to the same text
        // twice; compare with matches, not equals.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return PREFIX + "$" + ITERATIONS + "$" + Base64.encodeToString(salt, Base64.NO_WRAP)
                + "$" + Base64.encodeToString(derive(password, salt, ITERATIONS), Base64.NO_WRAP);
    }

    public static boolean matches(String password, String stored) {
        if (stored == null) return false;
        // NO_WRAP base64 contains no "$", so a value written by hash always splits into exactly
        // four parts.
        String[] parts = stored.split("\\$");
        if (parts.length != 4 || !PREFIX.equals(parts[0])) return stored.equals(password);
        byte[] expected = Base64.decode(parts[3], Base64.NO_WRAP);
        // Iterations come from the stored value, so changing ITERATIONS keeps older hashes
        // verifiable.
        byte[] actual = derive(password, Base64.decode(parts[2], Base64.NO_WRAP), Integer.parseInt(parts[1]));
        return MessageDigest.isEqual(expected, actual);
    }

    private static byte[] derive(String password, byte[] salt, int iterations) {
        try {
            // HmacSHA1 is the PBKDF2 variant every supported Android version provides.
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, 256))
                    .getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException("PBKDF2 unavailable", e);
        }
    }
}
