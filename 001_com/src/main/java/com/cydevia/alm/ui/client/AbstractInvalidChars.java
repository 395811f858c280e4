/*
 * Checks names against a fixed string of forbidden characters. The same string drives the check,
 * the underscore replacement, the comma list for display and the text of the invalid-characters
 * message. validateField runs the checks in a fixed order: empty, forbidden characters, non-ASCII,
 * then leading or trailing spaces; the first failure decides the message, and null means the value
 * passed. server() and client() rebuild the rule set on the same string.
 */
package com.cydevia.alm.ui.client;

import com.google.gwt.core.shared.GWT;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractInvalidChars implements InvalidChars {
    
    /**
     * Every character in this string is forbidden; its order only affects prettyPrint and the
     * message text.
     */
    private final String invalidCharsString;

    public AbstractInvalidChars(@NotNull String invalidCharsString) {
        this.invalidCharsString = invalidCharsString;
    }

    /**
     * JSNI body run in the browser; it calls JavaScript's String.charCodeAt.
     */
    @SuppressWarnings("nls")
    protected native int charCodeAtImpl(String string, int i) /*-{
        var a = string;
        var i = i;
        return a.charCodeAt(i);
    }-*/;

    /**
     * Returns the character code at the given index, using the browser's implementation on the client.
     */
    protected int charCodeAt(String string, int i) {
        // GWT.isClient() picks the JavaScript call in the browser and Java's charAt elsewhere;
        // both give the UTF-16 code unit at the index.
        if (GWT.isClient()) {
            return this.charCodeAtImpl(string, i);
        } else {
            return string.charAt(i);
        }
    }

    @Override
    public boolean containsForeignChars(@NotNull String string) {
        for (int i = 0; i < string.length(); i++) {
            int charCode = this.charCodeAt(string, i);
            // Any code above 127, that is anything outside 7-bit ASCII, counts as foreign.
            // Example: in "café" the 'é' has code 233, so the method returns true.
            if (charCode > 127) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isValidName(@NotNull String name) {
        if (AbstractInvalidChars.containsInvalidChars(name, this.invalidCharsString)) {
            return false;
        }
        return true;
    }

    /**
     * Scans the forbidden characters and stops at the first one found in the name; an empty
     * forbidden string always yields false.
     */
    public static boolean containsInvalidChars(@NotNull String name, @NotNull String invalidCharacters) {
        int len = invalidCharacters.length();
        for (int i = 0; i < len; i++) {
            char c = invalidCharacters.charAt(i);
            int pos = name.indexOf(c);
            if (pos >= 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    @NotNull
    public String replaceInvalidChars(@NotNull String name) {
        // Length is kept: each forbidden character becomes one '_'. Example with "/" forbidden:
        // "a/b" becomes "a_b".
        String newName = "";
        for (int i = 0; i < name.length(); i++) {
            char currentChar = name.charAt(i);
            boolean invalidChar = this.invalidCharsString.indexOf(currentChar) >= 0;
            newName += invalidChar ? '_' : currentChar;
        }
        return newName;
    }

    @Override
    @NotNull
    public String prettyPrint() {
        StringBuilder sb = new StringBuilder();
        int s = this.invalidCharsString.length();
        // Separates characters with commas, e.g. "<>|" prints as "<,>,|"; control characters are
        // appended unchanged.
        for (int i = 0; i < s; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(this.invalidCharsString.charAt(i));
        }
        return sb.toString();
    }

    @Override
    @Nullable
    public String validateField(@NotNull String fieldValue, @NotNull String localizedFieldName) {
        if (JSSharedUtil.isEmptyString(fieldValue)) {
            return Localization.getString("validation.fillRequiredField", localizedFieldName);
        }

        if (!this.isValidName(fieldValue)) {
            // Only the tab is spelled out for the message; other control characters are inserted
            // as they are.
            return Localization.getString("validation.invalidCharacters", localizedFieldName, this.invalidCharsString.replace("\t", "'Tab'"));
        }

        if (this.containsForeignChars(fieldValue)) {
            return Localization.getString("validation.foreignCharacters", localizedFieldName);
        }
        // Only the space character is checked at the ends; other whitespace at the ends passes
        // this check.
        if (fieldValue.startsWith(" ") || fieldValue.endsWith(" ")) {
            return Localization.getString("validation.startingOrTrailingWhitespaces", localizedFieldName);
        }
        return null;
    }

    @Override
    @NotNull
    public String getInvalidCharsString() {
        return this.invalidCharsString;
    }

    @Override
    @NotNull
    public InvalidChars server() {
        // A ServerInvalidChars built on the same forbidden string.
        return new ServerInvalidChars(this.invalidCharsString);
    }

    @Override
    @NotNull
    public InvalidChars client() {
        return new ClientInvalidChars(this.invalidCharsString);
    }

}
