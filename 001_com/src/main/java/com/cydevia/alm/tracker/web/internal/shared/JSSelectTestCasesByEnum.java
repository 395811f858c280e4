/*
 * Lists the ways test cases can be selected, each with a string id; IsSerializable lets GWT RPC
 * pass it between server and client.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

public enum JSSelectTestCasesByEnum implements IsSerializable {

    MANUAL_SELECTION("manualSelection"),
    STATIC_QUERY_RESULT("staticQueryResult"),
    DYNAMIC_QUERY_RESULT("dynamicQueryResult"),
    STATIC_LIVEDOC("staticLiveDoc"),
    DYNAMIC_LIVEDOC("dynamicLiveDoc"),
    AUTOMATED_PROCESS("automatedProcess");

    public final String id;

    JSSelectTestCasesByEnum(String id) {
        this.id = id;
    }

}
