/*
 * Holds the outcome of one copy. It keeps the custom fields converted during the copy and the ids
 * of fields that were skipped. Both fields are package-private so ProxyCopyCommand can fill them
 * directly during execute.
 */
package com.cydevia.alm.server.api.model.copy;

import com.cydevia.alm.shared.api.model.copy.CopyResult;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ProxyCopyResult implements CopyResult {
    Set<String> convertedCopiedCustomFields;
    StrictHashSet<String> notCopiedFields;

    public ProxyCopyResult() {
        convertedCopiedCustomFields = new HashSet<String>();
        notCopiedFields = new StrictHashSet<String>();
    }

    @Override
    @NotNull
    public IterableWithSize<String> convertedCopiedCustomFields() {
        // The field is a plain Set, so each call wraps it in a new StrictHashSet to satisfy the
        // IterableWithSize return type.
        return new StrictHashSet<String>(convertedCopiedCustomFields);
    }

    @Override
    @NotNull
    public IterableWithSize<String> notCopiedFields() {
        // Returns the live set that the command filled during its permission pass.
        return notCopiedFields;
    }

}
