/*
 * Resolves the types and labels of fields offered for export, and builds and parses the ids of
 * test-step sub-fields. Four synthetic test-record fields get fixed types at construction. Every
 * other type is looked up once and cached in fieldTypeMap. When the export context belongs to no
 * project, findFieldType and getMainProjectId fall back to the contexts of the work items in the
 * exported tree. Those contexts are gathered in one depth-first walk on first use and reused
 * afterwards.
 */
package com.cydevia.alm.tracker.internal.exporter;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.exporter.IPObjectTree;
import com.cydevia.alm.tracker.exporter.IPObjectTree.IPObjectTreeNode;
import com.cydevia.alm.tracker.internal.TypeHelper;
import com.cydevia.alm.tracker.model.ITestStepKeyOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("nls")
public class ExportObjectPrototype implements IExportObjectPrototype {

    /**
     * Last segment of a step id field. For example, getTestStepIdFieldId("testSteps") gives
     * "testSteps.steps._id".
     */
    private static final String TEST_STEP_KEY_ID = "_id";

    /**
     * Joins a test-steps field id to a step key. getTestStepkey and isTestStepField search for
     * this same text.
     */
    private static final String TEST_STEP_KEY_SEPARATOR = ".steps.";
    
    public static final String FIELD_TEST_RECORD_STEP_RESULT = "_testRecord.testStepResults.result";

    public static final String FIELD_TEST_RECORD_STEP_COMMENT = "_testRecord.testStepResults.comment";

    public static final String FIELD_TEST_RECORD_RESULT = "_testRecord.result";

    public static final String FIELD_TEST_RECORD_COMMENT = "_testRecord.comment";

    /**
     * The four synthetic test-record ids, the same keys that init preloads with types.
     */
    public static Collection<String> TEST_RECORD_FIELDS = Arrays.asList(
            FIELD_TEST_RECORD_RESULT,
            FIELD_TEST_RECORD_COMMENT,
            FIELD_TEST_RECORD_STEP_RESULT,
            FIELD_TEST_RECORD_STEP_COMMENT);

    private ITrackerService trackerService;

    private IContextId contextId;
    private IPObjectTree workItemTree;

    /**
     * Caches the type for each field id. It may hold null values for ids whose type could not be
     * resolved.
     */
    private Map<String, IType> fieldTypeMap;

    /**
     * Stays null until getContextIds first runs. After that it is the cached set.
     */
    private Set<IContextId> contextIds;

    public ExportObjectPrototype(IPObjectTree workItemTree, IContextId contextId, ITrackerService trackerService) {
        this.workItemTree = workItemTree;
        this.contextId = contextId;
        this.trackerService = trackerService;
        // Runs last, so the cache is filled before any getFieldType call.
        init();
    }

    /**
     * Both result fields get the "testing/test-result" enum type and both comment fields get Text.
     * getFieldType therefore never reaches the data service for these ids.
     */
    private void init() {
        fieldTypeMap = new HashMap<String, IType>();
        fieldTypeMap.put(FIELD_TEST_RECORD_STEP_COMMENT, TypeFactory.getInstance().getPrimitiveType(Text.class));
        fieldTypeMap.put(FIELD_TEST_RECORD_STEP_RESULT, TypeFactory.getInstance().getEnumType("testing/test-result"));
        fieldTypeMap.put(FIELD_TEST_RECORD_COMMENT, TypeFactory.getInstance().getPrimitiveType(Text.class));
        fieldTypeMap.put(FIELD_TEST_RECORD_RESULT, TypeFactory.getInstance().getEnumType("testing/test-result"));
    }

    @Override
    public IType getFieldType(String fieldId) {
        if (fieldId == null) {
            throw new IllegalArgumentException("fieldId is null");
        }
        // Uses containsKey rather than a null check on get, so an unresolvable id is looked up
        // only once and then returns the cached null.
        if (!fieldTypeMap.containsKey(fieldId)) {
            fieldTypeMap.put(fieldId, findFieldType(fieldId));
        }
        return fieldTypeMap.get(fieldId);
    }

    @Override
    public String getFieldLabel(String fieldId) {
        // Only the record-level result and comment have fixed labels. The step result and step
        // comment ids go to the generic name lookup below.
        if (FIELD_TEST_RECORD_RESULT.equals(fieldId)) {
            return TypeHelper.getFieldLabel("TestRecord", "result");
        }
        if (FIELD_TEST_RECORD_COMMENT.equals(fieldId)) {
            return TypeHelper.getFieldLabel("TestRecord", "comment");
        }
        return new TypeHelper().getFieldName(fieldId, contextId, trackerService.getDataService());
    }

    /**
     * Tries the export's own context first. Only when that fails and the context has no project
     * are the work-item contexts asked.
     */
    private IType findFieldType(String fieldId) {
        IDataService dataService = trackerService.getDataService();
        IProject currentProject = trackerService.getProjectsService().getProjectForContextId(contextId);
        IType fieldType = TypeHelper.getFieldType(fieldId, contextId, dataService);
        if (fieldType == null && currentProject == null) {
            // outside a project: look the field up in the contexts of the exported work items
            // and use its type only if all contexts that know the field agree on it
            for (IContextId contextId : getContextIds()) {
                // Inside this loop, contextId is the loop variable, which shadows the field. Each
                // lookup therefore uses a work item's context.
                IType foundFieldType = TypeHelper.getFieldType(fieldId, contextId, dataService);
                if (foundFieldType != null) {
                    if (fieldType == null) {
                        fieldType = foundFieldType;
                    } else {
                        // For example, if contexts A and B both give type T, the result is T. If B
                        // gives U, the result is null. Contexts that don't know the field leave
                        // the result unchanged.
                        if (!foundFieldType.equals(fieldType)) {
                            fieldType = null;
                            // Stops at the first disagreement, so contexts later in the set are
                            // never consulted.
                            break;
                        }
                    }
                }
            }
        }
        return fieldType;
    }
    
    @Override
    public String getMainProjectId() {
        IProjectService projectsService = trackerService.getProjectsService();
        IProject project = projectsService.getProjectForContextId(contextId);
        if (project != null) {
            return project.getId();
        }
        // With no project, returns the context name of the first work item in depth-first tree
        // order. The LinkedHashSet keeps insertion order. Returns null when the tree holds no work
        // items.
        if (!getContextIds().isEmpty()) {
            return getContextIds().iterator().next().getContextName();
        }
        return null;
    }
    
    private Set<IContextId> getContextIds() {
        // Computed once. Later changes to the tree are not reflected.
        if (contextIds == null) {
            contextIds = collectWorkitemContextIds(workItemTree);
        }
        return contextIds;
    }

    private Set<IContextId> collectWorkitemContextIds(IPObjectTree workItemTree) {
        Set<IContextId> contextIds = new LinkedHashSet<IContextId>();
        // A null tree yields an empty set, and that empty set is cached like any other.
        if (workItemTree != null) {
            List<IPObjectTreeNode> rootNodes = workItemTree.getRootNodes();
            for (IPObjectTreeNode rootNode : rootNodes) {
                collectWorkitemContextIds(rootNode, contextIds);
            }
        }
        return contextIds;
    }

    /**
     * Pre-order walk. Nodes that are not work items add nothing, but their children are still
     * visited. Duplicate contexts collapse in the set.
     */
    private void collectWorkitemContextIds(IPObjectTreeNode node, Set<IContextId> contextIds) {
        if (node.getObject() instanceof IWorkItem) {
            contextIds.add(node.getObject().getContextId());
        }
        List<IPObjectTreeNode> childNodes = node.getChildNodes();
        for (IPObjectTreeNode childNode : childNodes) {
            collectWorkitemContextIds(childNode, contextIds);
        }
    }

    public static String getTestStepIdFieldId(String testStepsFieldId) {
        // String.valueOf turns a null argument into the text "null" instead of failing.
        return new StringBuilder(String.valueOf(testStepsFieldId)).append(TEST_STEP_KEY_SEPARATOR).append(TEST_STEP_KEY_ID).toString();
    }

    public static String getTestStepKeyFieldId(String testStepsFieldId, ITestStepKeyOpt key) {
        // For example, a key with id "k1" gives "testSteps.steps.k1".
        return new StringBuilder(String.valueOf(testStepsFieldId)).append(TEST_STEP_KEY_SEPARATOR).append(key.getId()).toString();
    }

    public static String getTestStepkey(String fieldId) {
        // Takes everything after the first separator. For example, "testSteps.steps.k1" gives
        // "k1". Returns null when the separator is absent, and a null fieldId throws
        // NullPointerException.
        int index = fieldId.indexOf(TEST_STEP_KEY_SEPARATOR);
        return index >= 0 ? fieldId.substring(index + TEST_STEP_KEY_SEPARATOR.length()) : null;
    }

    /**
     * True exactly when getTestStepkey would return a non-null key.
     */
    public static boolean isTestStepField(String fieldId) {
        return fieldId.contains(TEST_STEP_KEY_SEPARATOR);
    }
}
