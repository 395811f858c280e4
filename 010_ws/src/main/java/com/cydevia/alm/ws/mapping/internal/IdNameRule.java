/*
 * Builds ID field names: "workItems" becomes "workItemIDs" and "module" becomes "moduleID"; the
 * name must not be empty, because its last character is read.
 */
package com.cydevia.alm.ws.mapping.internal;

import com.cydevia.alm.ws.mapping.NameMappingRule;

/**
 * A name rule, which uses IDs
 * 
 * 
 */
public class IdNameRule implements NameMappingRule {
    public String mapName(String originalName) {
        if (originalName.charAt(originalName.length() - 1) == 's') {
            return originalName.substring(0, originalName.length() - 1) + "IDs";
        } else {
            return originalName + "ID";
        }
    }
}
