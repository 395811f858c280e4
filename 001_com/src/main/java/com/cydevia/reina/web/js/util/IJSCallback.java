package com.cydevia.reina.web.js.util;

/**
 * Function callback interface.
 */
public interface IJSCallback {
    /**
     * Invoked when the callback fires.
     */
    void callBack();
}
