package com.cydevia.alm.ui.client;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Declares the name-validation rules and the shared rule sets for each kind of name, built from
 * the strings in InvalidCharsConstants. Interface fields are implicitly public static final, so
 * each set is a single shared instance, created as a client variant; server() gives the server
 * variant.
 */
public interface InvalidChars extends InvalidCharsConstants {
    
    public final InvalidChars FILE = new ClientInvalidChars(FILE_CHARS);
    public final InvalidChars DOCUMENT = new ClientInvalidChars(DOCUMENT_CHARS);
    public final InvalidChars TEST_RUN = new ClientInvalidChars(TEST_RUN_CHARS);
    public final InvalidChars PLAN = new ClientInvalidChars(PLAN_CHARS);
    public final InvalidChars LIVEDOC = new ClientInvalidChars(LIVEDOC_CHARS);
    public final InvalidChars ID = new ClientInvalidChars(ID_CHARS);
    public final InvalidChars SHORTCUT = new ClientInvalidChars(SHORTCUT_CHARS);
    /**
     * BASELINE is the same object as SHORTCUT, so baselines and shortcuts share one character set.
     */
    public final InvalidChars BASELINE = InvalidChars.SHORTCUT;
    public final InvalidChars RICH_PAGES = new ClientInvalidChars(RICH_PAGES_CHARS);
    public final InvalidChars RICH_PAGE_PARAMETERS = new ClientInvalidChars(RICH_PAGE_PARAMETERS_CHARS);

    public boolean containsForeignChars(@NotNull String string);

    public boolean isValidName(@NotNull String name);

    @NotNull
    public String replaceInvalidChars(@NotNull String name);

    @NotNull
    public String prettyPrint();

    /**
     * Returns a localized message for the first failed check, or null when the value is valid.
     */
    @Nullable
    public String validateField(@NotNull String fieldValue, @NotNull String localizedFieldName);

    @NotNull
    public String getInvalidCharsString();

    @NotNull
    public InvalidChars server();

    @NotNull
    public InvalidChars client();
    
}
