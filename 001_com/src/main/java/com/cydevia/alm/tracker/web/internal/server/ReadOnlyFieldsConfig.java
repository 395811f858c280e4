/*
 * Holds a parsed map from status ids to lists of read-only field ids, and answers lookups with a
 * fallback key.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.tracker.model.IStatusOpt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ReadOnlyFieldsConfig {

    private static final Logger logger = Logger.getLogger(ReadOnlyFieldsConfig.class);
    private static final String _CREATE = "_create";
    private static final String _DEFAULT = "_default";
    private Map statusMap = new HashMap();

    public ReadOnlyFieldsConfig(Map states) {
        statusMap = states;
    }

    /**
     * A null status looks up "_create", and any other status looks up its id. If that key has no
     * list, "_default" is used, so status "open" without its own entry gets the default list.
     * Returns null when no map was given.
     */
    public List getReadOnlyFieldsFor(IStatusOpt status) {
        if (statusMap == null) {
            return null;
        }
        List result;
        if (status == null) {
            result = (List) statusMap.get(_CREATE);
        } else {
            result = (List) statusMap.get(status.getId());
        }
        if (result == null) {
            result = (List) statusMap.get(_DEFAULT);
        }
        return result;
    }

    public Map getStatusMap() {
        return statusMap;
    }
}
