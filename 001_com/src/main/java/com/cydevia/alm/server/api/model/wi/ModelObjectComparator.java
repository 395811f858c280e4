/*
 * Computes field-by-field differences between two model objects once, in the constructor, and
 * keeps only the non-empty results. The field ids compared are the union of an optional preset
 * order and both objects' field ids, minus the ignored ones, with attachments placed last.
 */
package com.cydevia.alm.server.api.model.wi;

import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldDifferences;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModelObjectComparator {

    @NotNull
    private final ModelObject leftObject;

    @NotNull
    private final ModelObject rightObject;

    @NotNull
    private final Set<String> ignoredFields;

    @Nullable
    private final String[] fieldOrder;

    /**
     * Filled only during construction; result() exposes it through toImmutable().
     */
    @NotNull
    private final StrictList<FieldDifferences> result = new StrictListImpl<>();

    public ModelObjectComparator(@NotNull ModelObject leftObject, @NotNull ModelObject rightObject, @NotNull Set<String> ignoredFields, @Nullable String... fieldOrder) {
        this.leftObject = leftObject;
        this.rightObject = rightObject;
        this.ignoredFields = ignoredFields;
        this.fieldOrder = fieldOrder;
        // The comparison runs here, so the result is fixed once the object exists, and later
        // changes to either model object are not reflected.
        compare();
    }

    private void compare() {
        IterableWithSize<String> fields = collectFields();
        for (String id : fields) {
            compareField(id);
        }
    }

    private void compareField(@NotNull String id) {
        Field leftField = leftObject.fields().get(id);
        Field rightField = rightObject.fields().get(id);
        FieldDifferences fieldDifferences = leftField.compareWith(rightField);
        // Fields whose differences are empty are dropped, so two identical objects yield an empty
        // result.
        if (!fieldDifferences.isEmpty()) {
            result.add(fieldDifferences);
        }
    }

    @NotNull
    private StrictHashSet<String> collectFields() {
        // The fieldOrder ids are seeded first, ahead of any ids taken from the two objects.
        StrictHashSet<String> result = new StrictHashSet<>(fieldOrder);
        addIdsTo(result, leftObject);
        addIdsTo(result, rightObject);
        // Ignored ids are removed after merging, so an id listed in fieldOrder is still skipped
        // when it is also ignored.
        result.removeAll(ignoredFields);
        if (result.contains("attachments")) { // moves attachments to the end of the order
            result.remove("attachments");
            result.add("attachments");
        }
        return result;
    }

    private void addIdsTo(@NotNull StrictHashSet<String> dst, @NotNull ModelObject object) {
        for (Field field : object.fields()) {
            dst.add(field.id());
        }
    }

    @NotNull
    public IterableWithSize<FieldDifferences> result() {
        return result.toImmutable();
    }
}
