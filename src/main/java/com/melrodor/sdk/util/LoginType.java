/*
 * Maps the two login providers to fixed integer codes 1 and 2; valueOf(int) reverses the mapping.
 */
package com.melrodor.sdk.util;

public enum LoginType {

    Facebook(1),
    Google(2);

    private final int value;

    private LoginType(final int value) {
        this.value = value;
    }

    public static LoginType valueOf(final int value) {
        switch (value) {
            case 1:
                return Facebook;
            case 2:
                return Google;
            // Any other code yields null, not an exception.
            default:
                return null;
        }
    }

}
