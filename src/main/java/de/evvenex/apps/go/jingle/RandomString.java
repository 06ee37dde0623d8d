package de.evvenex.apps.go.jingle;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Makes random strings of lower-case letters and digits, fit for a room name and an XMPP resource.
 */
public class RandomString {
    private static final char[] SYMBOLS = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

    private final Random random = new SecureRandom();
    private final char[] buffer;

    public RandomString(int length) {
        buffer = new char[length];
    }

    public String nextString() {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = SYMBOLS[random.nextInt(SYMBOLS.length)];
        }
        return new String(buffer);
    }
}
