/*
 * Receives a parameter name the user picked or created so it can be inserted.
 */
package com.cydevia.alm.shared.rt.contextactions.testparameters;

import org.jetbrains.annotations.NotNull;

public interface InsertParameterHandler {
    void handleInsertParameter(@NotNull final String parameterName);
}
