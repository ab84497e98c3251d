/*
 * Turns a nonnegative long into base-62 text, using digits, then lowercase, then uppercase letters
 * as the 62 symbols.
 */
package com.privoza.client.util;

public class Base62Encoder {
    private String ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public Base62Encoder() {
    }

    private Base62Encoder(String alphabet) {
        if(alphabet.length() != 62)
            throw new IllegalArgumentException("Invalid string length, must be 62.");
        ALPHABET = alphabet;
    }

    public String encode( long b10 ) {

        if ( b10 < 0 ) {
            throw new IllegalArgumentException( "b10 must be nonnegative" );
        }
        String ret = "";
        // Each pass takes the lowest base-62 digit and prepends it: 125 gives 125%62=1, then 2, so
        // "21". Zero skips the loop and returns an empty string.
        while ( b10 > 0 ) {
            ret = ALPHABET.charAt( (int) ( b10 % 62 ) ) + ret;
            b10 /= 62;
        }
        return ret;

    }
}
