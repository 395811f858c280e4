/*
 * Maps names to function objects in a static, insertion-ordered map, so the name a function was
 * registered under can be looked up later. A null function removes the name in registerEntry and
 * is ignored in register.
 */
package com.cydevia.alm.ui.client.debug;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.impl.Impl;
import com.cydevia.reina.web.shared.util.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

public class FunctionRegistry {

    private static Map<String, Object> functions = new LinkedHashMap<String, Object>();

    public static Object registerEntry(String name, Object function) {
        if (function == null) {
            Logger.info("Null function in registerEntry for name: " + name);
            functions.remove(name);
            return null;
        } else {
            // The wrapper is stored, not the original, so a name lookup needs this returned
            // object.
            Object f = Impl.entry((JavaScriptObject) function);
            return register(name, f);
        }
    }

    public static Object register(String name, Object function) {
        if (function != null) {
            functions.put(name, function);
        }
        return function;
    }

    public static String getRegisteredFunctionName(Object function) {
        for (Map.Entry<String, Object> e : functions.entrySet()) {
            // Compares by identity and returns the first match in insertion order.
            if (function == e.getValue()) {
                return e.getKey();
            }
        }
        return null;
    }
}
