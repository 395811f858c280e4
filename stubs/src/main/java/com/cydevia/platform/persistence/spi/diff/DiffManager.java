// Stand-in for the host's comparison of two objects field by field: the fields of the prototype and the custom fields of either object
// (compared as DefaultDiffGenerator compares values).
package com.cydevia.platform.persistence.spi.diff;

import com.cydevia.platform.persistence.diff.IChange;
import com.cydevia.platform.persistence.diff.IDiffGenerator;
import com.cydevia.platform.persistence.diff.IDiffManager;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.internal.diff.Change;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.platform.persistence.model.IPrototype;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DiffManager implements IDiffManager {

    /** Collections differ by the items added and removed; other values by equality. */
    private static final IDiffGenerator PLAIN = new DefaultDiffGenerator(null);

    @Override
    public IFieldDiff[] generateDiff(IPObject first, IPObject second, Set ignoredFields) {
        return generateDiff(first, second, ignoredFields, new String[0]);
    }

    @Override
    public IFieldDiff[] generateDiff(IPObject first, IPObject second, Set ignoredFields, String[] fieldOrder) {
        Set<String> fields = new LinkedHashSet<>(Arrays.asList(fieldOrder == null ? new String[0] : fieldOrder));
        Set<String> rest = new TreeSet<>(first.getPrototype().getKeyNames());
        rest.addAll(first.getCustomFieldsList());
        rest.addAll(second.getCustomFieldsList());
        fields.addAll(rest);
        List<IFieldDiff> diffs = new ArrayList<>();
        for (String field : fields) {
            if (ignoredFields != null && ignoredFields.contains(field)) {
                continue;
            }
            IFieldDiff diff = getDiffGenerator(field, first.getPrototype()).generateDiff(field, first.getPrototype(),
                    first.getValue(field), second.getValue(field));
            if (diff != null) {
                diffs.add(diff);
            }
        }
        return diffs.toArray(new IFieldDiff[0]);
    }

    @Override
    public IChange[] generateHistory(IPObject object, Set ignoredFields, String[] fieldOrder) {
        IPObjectList<IPObject> history = object.getDataSvc().getObjectHistory(object);
        IChange[] changes = new IChange[history.size()];
        for (int i = 0; i < changes.length; i++) {
            IPObject version = history.get(i);
            IRevision revision = object.getDataSvc().getRevision(object.getContextId(), version.getRevision());
            if (i == 0) {
                changes[i] = new Change(revision.getStringAuthor(), revision.getCreated(), version.getRevision(), true);
            } else {
                changes[i] = generateChange(revision.getStringAuthor(), revision.getCreated(), version.getRevision(), history.get(i - 1), version,
                        ignoredFields, fieldOrder);
            }
        }
        return changes;
    }

    @Override
    public IDiffGenerator getDiffGenerator(String field, IPrototype prototype) {
        return PLAIN;
    }
}
