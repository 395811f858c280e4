/*
 * Publishes a list of projects as a list of project ids with the field renamed by dropping its
 * last character, for example "projects" to "projectIDs".
 */
package com.cydevia.alm.ws.mapping.internal;

import com.cydevia.alm.ws.mapping.NameMappingRule;

public class ProjectIdListMapping extends ListMapping {

    public ProjectIdListMapping() {
        super (new ProjectIdMapping(), 
        new NameMappingRule() {
            public String mapName(String originalName)
            {
                return originalName.substring(0, originalName.length() - 1) + "IDs";
            }}
        );
    }
}
