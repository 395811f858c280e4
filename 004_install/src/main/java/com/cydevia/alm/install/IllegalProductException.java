/*
 * Checked exception carrying only a message; it adds no fields.
 */
package com.cydevia.alm.install;

public class IllegalProductException extends Exception {

    public IllegalProductException(String message) {
        super(message);
    }
}
