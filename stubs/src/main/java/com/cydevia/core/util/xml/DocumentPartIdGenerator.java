// Stand-in for the host's generator of ids of document parts unique among the ids in use.
package com.cydevia.core.util.xml;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class DocumentPartIdGenerator {

    private final Set<String> usedIds;
    private final String prefix;
    private int counter;

    public DocumentPartIdGenerator(Collection<String> existingIds, String prefix) {
        this.usedIds = new HashSet<>(existingIds);
        this.prefix = prefix;
    }

    /** The id itself where it is not yet used, else a new "prefix_N"; either way it is then in use. */
    public String assignNewUniqueId(String id) {
        String result = id;
        while (result == null || usedIds.contains(result)) {
            result = prefix + "_" + (++counter);
        }
        usedIds.add(result);
        return result;
    }
}
