/*
 * Rates a password by its length and by how many character classes it uses, and checks it for
 * whitespace.
 */
package com.milatro.softphone.common;

import android.text.TextUtils;

public enum PasswordStrength {
    WEAK, MEDIUM, STRONG, NONE;

    /**
     * Passwords of requiredLength or fewer characters are WEAK. Longer ones score one point per
     * class present: lower, upper, digit and symbol. Two or three classes give MEDIUM and four
     * give STRONG; for example "abc12345" with requiredLength 6 scores 2 and is MEDIUM.
     */
    public static PasswordStrength evaluate(String password, int requiredLength) {
        int length = password.length();
        boolean hasDigit = false;
        boolean hasSymbol = false;
        boolean hasLower = false;
        boolean hasUpper = false;
        for (int i = 0; i < length; i++) {
            char c = password.charAt(i);
            if (!Character.isLetterOrDigit(c)) {
                hasSymbol = true;
            } else if (Character.isDigit(c)) {
                hasDigit = true;
            } else if (!hasUpper || !hasLower) {
                if (Character.isUpperCase(c)) {
                    hasUpper = true;
                } else {
                    hasLower = true;
                }
            }
        }
        // An empty string skips the loop and is reported as NONE instead of WEAK.
        if (TextUtils.isEmpty(password)) {
            return NONE;
        } else if (password.length() <= requiredLength) {
            return WEAK;
        } else {
            // Number of character classes present
            int sum = hasLower ? 1 : 0;
            if (hasUpper) {
                sum++;
            }
            if (hasDigit) {
                sum++;
            }
            if (hasSymbol) {
                sum++;
            }
            switch (sum) {
                case 2:
                case 3:
                    return MEDIUM;
                case 4:
                    return STRONG;
                default:
                    // A single class, such as "abcdefghij", stays WEAK whatever its length.
                    return WEAK;
            }
        }
    }

    public static boolean hasWhitespace(String password) {
        boolean result = false;
        for (int i = 0; i < password.length(); i++) {
            if (Character.isWhitespace(password.charAt(i))) {
                result = true;
                break;
            }
        }
        return result;
    }
}
