/*
 * Client-side rule set; client() returns this instance instead of building a new one.
 */
package com.cydevia.alm.ui.client;

import org.jetbrains.annotations.NotNull;

class ClientInvalidChars extends AbstractInvalidChars {

    public ClientInvalidChars(@NotNull String invalidCharsString) {
        super(invalidCharsString);
    }

    @Override
    @NotNull
    public InvalidChars client() {
        return this;
    }

}
