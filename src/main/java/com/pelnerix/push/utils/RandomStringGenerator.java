/*
 * Builds random strings of the given length from ASCII letters, using a shared java.util.Random
 * that is not cryptographically secure.
 */
package com.pelnerix.push.utils;

import java.util.Random;

public class RandomStringGenerator {


    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();

    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is picked uniformly from the 52 letters; a length of zero yields an
            // empty string.
            sb.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return sb.toString();
    }

}
