package com.cydevia.portal.js.editors.richtext.modulehome;

/**
 * A user action that can be checked for availability before it runs.
 */
public interface Action {

    /**
     *  Perform the action
     */
    void execute();

    /**
     * Is the current action valid?
     * 
     * @return true if the action can be executed
     */
    boolean isEnabled();

}
