// Stand-in for the host platform's outcomes of registering a user to a licence.
package com.cydevia.platform.internal;

public enum RegistrationResult {
    OK, ERROR_DIFFERENT_LICENSE, ERROR_NO_FREE_SLOTS, ERROR_ACCESSING_USERS_FILE
}
