// Stand-in for the host synchronizer's mapping of one value of a field to a value of a ReqIF attribute.
package com.cydevia.synchronizer.proxy.configuration;

public class ValueMapping {

    private final String cydeviaValue;
    private final String reqIfValue;

    public ValueMapping(String cydeviaValue, String reqIfValue) {
        this.cydeviaValue = cydeviaValue;
        this.reqIfValue = reqIfValue;
    }

    public String getCydeviaValue() {
        return cydeviaValue;
    }

    public String getReqIfValue() {
        return reqIfValue;
    }
}
