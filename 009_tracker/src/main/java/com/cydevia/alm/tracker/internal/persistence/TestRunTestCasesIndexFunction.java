/*
 * Indexes the test cases referenced by a test run's records. Each map's "testCase" URI is resolved
 * through the resolver given at construction. Two terms are added per test case: the work item id,
 * and the project-qualified "project/id" form, so either can be matched.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class TestRunTestCasesIndexFunction implements IIndexingFunction {

    private final IObjectResolver objectResolver;

    public TestRunTestCasesIndexFunction(IObjectResolver objectResolver) {
        this.objectResolver = objectResolver;
    }

    @Override
    @NotNull
    public String[] getIndexingData(@NotNull IDataObject object, @NotNull String fieldName, @NotNull IFieldAttributes attribs) {
        // Only the feature name from the attributes is read here, with no fallback to fieldName.
        Collection<Map<String, Object>> value = (Collection<Map<String, Object>>) object.getValue(attribs.getFeatureName());
        // A null or empty collection returns an empty array without building a list.
        if (value != null && !value.isEmpty()) {
            List<String> indexData = new ArrayList<String>();
            for (Map<String, Object> map : value) {
                // Records without a testCase entry add no terms, so the result can hold fewer than
                // two entries per record: for records [case A, none, case B] it has four.
                SubterraURI testCaseURI = (SubterraURI) map.get("testCase");
                if (testCaseURI != null) {
                    IObjectId objectId = objectResolver.getObjectIdForSubterraURI(testCaseURI);
                    String workItemId = objectId.getLocalId().getObjectName();
                    String projectId = objectId.getContextId().getContextName();
                    indexData.add(workItemId);
                    indexData.add(projectId + "/" + workItemId);
                }
            }
            return indexData.toArray(new String[indexData.size()]);
        } else {
            return new String[0];
        }
    }

}
