/*
 * Lazily builds one process-wide registry that holds an ObjectMapping per prototype name and fills
 * them with field mappings and ignored fields in the constructor. Callers obtain it through
 * getInstance and then ask getMapping for a prototype; an unknown prototype gets a fresh, empty
 * ObjectMapping, whose mappings are later derived from field types on demand. The four mapping
 * instances are shared by every prototype that uses them. Each registration also records a renamed
 * field name through the mapping's name rule, so for example "votes" is published as "voteURIs".
 */
package com.cydevia.alm.ws.mapping;

import com.cydevia.alm.ws.mapping.internal.PObjectUriMapping;
import com.cydevia.alm.ws.mapping.internal.ProjectIdListMapping;
import com.cydevia.alm.ws.mapping.internal.SubterraURIListMapping;
import com.cydevia.alm.ws.mapping.internal.ToStringMapping;

import java.util.HashMap;
import java.util.Map;

/**
 * A Singleton registry, that contains all mappings
 * 
 */
public class MappingRegistry {
    /**
     * Runs once, inside getInstance; every ObjectMapping created here looks up the data service
     * when it is constructed, so the platform must already be running when the registry is first
     * requested.
     */
    private MappingRegistry() {
        FieldMapping uriMapping = new PObjectUriMapping();
        FieldMapping toStringMapping = new ToStringMapping();
        FieldMapping uriListMapping = new SubterraURIListMapping();
        FieldMapping projectListMapping = new ProjectIdListMapping();

        // User mapping
        addFieldMapping("User", "watches", uriListMapping);
        addFieldMapping("User", "votes", uriListMapping);
        addIgnore("User", "initials");
        addIgnore("User", "avatarFileName");

        // Project/ProjectGroup mapping
        addFieldMapping("Project", "projectGroup", uriMapping);
        addFieldMapping("ProjectGroup", "parent", uriMapping);
        addFieldMapping("ProjectGroup", "groups", uriListMapping);
        // The project list mapping renames by dropping the last character and adding "IDs", so
        // "projects" is exposed as "projectIDs".
        addFieldMapping("ProjectGroup", "projects", projectListMapping);
        
        //* LinkedWorkItem mapping
        addFieldMapping("LinkedWorkItem", "workItem", uriMapping);

        // * Attachment mapping
        addFieldMapping("Attachment", "url", toStringMapping);
        // Ignored fields are only recorded in the prototype's ignore set here; skipping them is
        // left to whoever calls isIgnored.
        addIgnore("Attachment", "content");
        addIgnore("Attachment", "project");
        addIgnore("Attachment", "workItem");

        // * Comment mapping
        addIgnore("Comment", "project");
        addIgnore("Comment", "workItem");
        addFieldMapping("Comment", "parentComment", uriMapping);
        addFieldMapping("Comment", "childComments", uriListMapping);

        //* Category mapping
        addIgnore("Category", "project");

        // * TimePoint (Timesheet) mapping
        addIgnore("TimePoint", "project");
        addIgnore("TimePoint", "groupEntity");

        // * WorkRecord mapping
        addIgnore("WorkRecord", "workItem");
        addIgnore("WorkRecord", "project");

        //* WorkItem mapping
        addFieldMapping("WorkItem", "module", uriMapping);

        // * Build mapping
        addIgnore("Build", "buildEvents");
        addIgnore("Build", "buildArtifact");
        addIgnore("Build", "deployedArtifacts");
        addFieldMapping("Build", "buildStatus", toStringMapping);

        // * Revision mapping
        addFieldMapping("Revision", "linkedWorkItems", uriListMapping);

        // * Module mapping
        addIgnore("Module", "outlineNumbering");
        addIgnore("Module", "rootNode");
        addIgnore("Module", "renderingLayouts");
        addFieldMapping("Module", "derivedFrom", uriMapping);
        // Registers under the "ExternallyLinkedWorkItem" prototype even though it sits among the
        // Module entries.
        addFieldMapping("ExternallyLinkedWorkItem", "workItemURI", toStringMapping);
        addIgnore("Module", "attachments");

        // * ModuleComment mapping
        addIgnore("ModuleComment", "module");
        addIgnore("ModuleComment", "project");
        addFieldMapping("ModuleComment", "referredWorkItem", uriMapping);
        addFieldMapping("ModuleComment", "parentComment", uriMapping);
        addFieldMapping("ModuleComment", "childComments", uriListMapping);

        //** Variant Module mapping
        addFieldMapping("Module", "variant", uriMapping);

        // * TestRun mapping
        addFieldMapping("TestRun", "author", uriMapping);
        addFieldMapping("TestRun", "project", uriMapping);
        addFieldMapping("TestRun", "template", uriMapping);
        addFieldMapping("TestRun", "summaryDefect", uriMapping);
        addFieldMapping("TestRun", "projectSpan", uriListMapping);

        // * TestRunComment mapping
        addIgnore("TestRunComment", "testRun");
        addIgnore("TestRunComment", "project");
        addFieldMapping("TestRunComment", "parentComment", uriMapping);
        addFieldMapping("TestRunComment", "childComments", uriListMapping);

        // * Plan mapping
        addFieldMapping("Plan", "author", uriMapping);
        addFieldMapping("Plan", "project", uriMapping);
        addFieldMapping("Plan", "template", uriMapping);
        addFieldMapping("Plan", "projectSpan", uriListMapping);

        // * TestRunAttachment mapping
        addFieldMapping("TestRunAttachment", "url", toStringMapping);
        addFieldMapping("TestRunAttachment", "testRun", uriMapping);
        addIgnore("TestRunAttachment", "project");
        addIgnore("TestRunAttachment", "content");

        // * TestRecord mapping
        addIgnore("TestRecord", "properties");
        addFieldMapping("TestRecord", "defect", uriMapping);
        addFieldMapping("TestRecord", "executedBy", uriMapping);
        addFieldMapping("TestRecord", "testCase", uriMapping);

        // * Wiki Page mapping
        addFieldMapping("WikiPage", "linkedPages", uriListMapping);

        // * WikiPageAttachment mapping
        addFieldMapping("WikiPageAttachment", "url", toStringMapping);
        addIgnore("WikiPageAttachment", "content");
        addIgnore("WikiPageAttachment", "project");
        addIgnore("WikiPageAttachment", "wikiPage");

        //* LinkedOslcResource mapping
        addFieldMapping("LinkedOslcResource", "uri", toStringMapping);
        }


    /**
     * Created on the first getInstance call and kept for the life of the class.
     */
    private static MappingRegistry instance;
    /**
     * Keyed by prototype name; values are ObjectMapping. Guarded by the synchronized getMapping.
     */
    private Map objectMappings = new HashMap();

    /**
     * Synchronized on the class so concurrent first calls cannot build two registries.
     */
    public static synchronized MappingRegistry getInstance() {
        if (instance == null) {
            instance = new MappingRegistry();
        }
        return instance;
    }

    /**
     * Creates and stores an empty ObjectMapping on the first request for a prototype, so this
     * never returns null and repeated calls return the same object.
     */
    public synchronized ObjectMapping getMapping(String prototypeName) {
        ObjectMapping result = (ObjectMapping) objectMappings.get(prototypeName);
        if (result == null) {
            result = new ObjectMapping();
            objectMappings.put(prototypeName, result);
        }
        return result;
    }

    private static final String TEST_RECORD_TYPE = "TestRecord";

    /**
     * Goes through getMapping so the prototype's ObjectMapping is created if needed; ObjectMapping
     * then also records the renamed field name from the mapping's rule.
     */
    private void addFieldMapping(String prototypeName, String fieldName, FieldMapping mapping) {
        getMapping(prototypeName).addFieldMapping(fieldName, mapping);
    }

    /**
     * Like addFieldMapping, creates the prototype entry on demand before adding the field to its
     * ignore set.
     */
    private void addIgnore(String prototypeName, String fieldName) {
        getMapping(prototypeName).addIgnore(fieldName);
    }

}
