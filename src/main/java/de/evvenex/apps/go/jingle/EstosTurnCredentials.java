/*
 * Builds time-limited TURN credentials. The username is the current Unix time in seconds, and the
 * password is the Base64 HMAC-SHA1 of that username keyed with a shared secret. getEstosCrendetial
 * combines the two helpers, and getEstosCrendetialTest recomputes a fixed pair and compares it
 * with a stored result.
 */
package de.evvenex.apps.go.jingle;

import android.util.Base64;
import android.util.Log;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class EstosTurnCredentials {
    /**
     * Key and message bytes come from String.getBytes with the platform default charset, and
     * Base64 uses NO_WRAP so the result has no line breaks. Any failure, including a null
     * argument, is rethrown wrapped in a RuntimeException.
     */
    public static String hmacSha1(String name,String secret) {
        String HMAC_SHA1_ALGORITHM = "HmacSHA1";

       try {
            // Get an hmac_sha1 key from the raw key bytes
            SecretKeySpec signingKey = new SecretKeySpec(secret.getBytes(), HMAC_SHA1_ALGORITHM);

            // Get an hmac_sha1 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
            mac.init(signingKey);

            // Compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(name.getBytes());

           // Base64-encode the hmac
            return Base64.encodeToString(rawHmac, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String getUnixTimeAsString() {
        // Integer division truncates, so 1366811082999 ms becomes "1366811082".
        return Long.valueOf(System.currentTimeMillis() / 1000L).toString();
    }

    public static TurnCredentials getEstosCrendetial(String secret) {
        TurnCredentials tc = new TurnCredentials();
        tc.username = getUnixTimeAsString();
        // The password is derived from the username, so the username has to be set first.
        tc.password = hmacSha1(tc.username,secret);
        return tc;
    }
    public static boolean getEstosCrendetialTest() {
        boolean ok = false;
        TurnCredentials tc = new TurnCredentials();
        tc.username = "1366811082";
        tc.password = hmacSha1(tc.username,"meinpasswort");
        if (tc.password.equals("I4hcAer8KpsHeWHYIdqzgYY0z7I=")) {
            ok = true;
        }
        Log.i("EstosTurnCredentials", "TURN test User: " + tc.username + " Pass: " + tc.password + " Passed: " + ok);
        return ok;
    }

    public static class TurnCredentials {
        public String username;
        public String password;

        @Override
        public String toString() {
            return username + ":" + password;
        }
    }
}
