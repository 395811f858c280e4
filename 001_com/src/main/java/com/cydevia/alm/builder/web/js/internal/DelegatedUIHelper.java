/*
 * Passes a create, select or cancel result to a named JavaScript function on the host window by
 * packing it into a JSON object. Returns false without calling anything when the function name is
 * empty.
 */
package com.cydevia.alm.builder.web.js.internal;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DelegatedUIHelper {

    public enum Action {
        CREATE,
        SELECT,
        CANCEL
    }

    /**
     * Looks the function up by name on the window object through JSNI and calls it with the data.
     */
    private static native void executeJavascriptFunction(@NotNull String functionName, @NotNull JavaScriptObject data)
    /*-{$wnd[functionName](data)}-*/;

    public static boolean executeCallback(@NotNull String functionName, @NotNull Action action, @Nullable String projectId, @Nullable String itemId,
            @Nullable Map<String, String> parameters) {
        if (functionName.isEmpty())
            return false;

        JSONObject obj = new JSONObject();
        // The action is sent in lower case, e.g. SELECT becomes "select"; null ids and parameters
        // are left out, so a call with projectId "p1" and nothing else yields
        // {"action":"select","projectId":"p1"}.
        obj.put("action", new JSONString(action.name().toLowerCase()));
        if (projectId != null) {
            obj.put("projectId", new JSONString(projectId));
        }

        if (itemId != null) {
            obj.put("itemId", new JSONString(itemId));
        }

        if (parameters != null) {
            JSONObject paramsObj = new JSONObject();

            for (Map.Entry<String, String> en : parameters.entrySet()) {
                paramsObj.put(en.getKey(), new JSONString(en.getValue()));
            }

            obj.put("params", paramsObj);
        }

        JavaScriptObject data = obj.getJavaScriptObject();
        executeJavascriptFunction(functionName, data);

        return true;
    }
}
