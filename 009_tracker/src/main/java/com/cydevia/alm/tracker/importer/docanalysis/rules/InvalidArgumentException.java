package com.cydevia.alm.tracker.importer.docanalysis.rules;

/**
 * A rule component got an argument it cannot work with; unchecked, so conditions and extractors
 * can throw it from their interface methods.
 */
public class InvalidArgumentException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param argument the rejected argument, named in the message
     */
    public InvalidArgumentException(Object argument) {
        // A String argument is the whole message; anything else is prefixed, so 42 gives "Invalid
        // argument: 42" and null gives "Invalid argument: null".
        super(argument instanceof String ? (String) argument : "Invalid argument: " + argument);
    }
}
