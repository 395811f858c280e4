/*
 * Pairs a message text with a flag, read through continueIfConfirmed(), that tells whether
 * processing may go on once the message is confirmed; the empty constructor serves GWT
 * serialization.
 */
package com.cydevia.portal.shared.roundtrip;

import com.google.gwt.user.client.rpc.IsSerializable;

public class ValidationMessage implements IsSerializable {
    private String message;
    private boolean continueIfConfirmed;

    public ValidationMessage() {
    }

    public ValidationMessage(String message, boolean continueIfConfirmed) {
        this.message = message;
        this.continueIfConfirmed = continueIfConfirmed;
    }

    public String getMessage() {
        return message;
    }

    public boolean continueIfConfirmed() {
        return continueIfConfirmed;
    }
}
