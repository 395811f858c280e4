/*
 * Copies field values from one model object to another. Callers configure the command fluently
 * with include and exclude lists, denied-field skipping, all-custom-field inclusion and read-only
 * skipping, then call execute. execute may first prune fields the user cannot read on the source
 * or modify on the target, and records them as not copied. It then delegates to the old-API copyTo
 * and saves the target. The read-only check needs setReadOnlyFields to have been called, or it
 * never rejects a field.
 */
package com.cydevia.alm.server.api.model.copy;

import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.UpdatableModelObject;
import com.cydevia.alm.shared.api.model.copy.CopyCommand;
import com.cydevia.alm.shared.api.model.copy.CopyResult;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.wi.internal.ReadOnlyFields;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.platform.persistence.model.IPObject;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyCopyCommand implements CopyCommand {
    @NotNull
    private ModelObject source;

    @NotNull
    private UpdatableModelObject target;

    @Nullable
    private ReadOnlyFields readOnlyFields;

    /**
     * A null value means no include list was given. In that case, pruning adds ids to
     * excludedFields instead of removing them here.
     */
    private Set<String> includedFields;

    private Set<String> excludedFields;

    private boolean skipDeniedFields;

    private boolean includeAllCustomFields;
    /**
     * Set by skipReadOnlyFields and consulted only through isReadOnlyField.
     */
    private boolean checkReadOnlyFields;

    public ProxyCopyCommand(@NotNull ModelObject source, @NotNull UpdatableModelObject target) {
        this.source = source;
        this.target = target;
        this.includedFields = null;
        this.excludedFields = null;
    }

    public void setReadOnlyFields(@NotNull ReadOnlyFields readOnlyFields) {
        this.readOnlyFields = readOnlyFields;
    }

    @Override
    @NotNull
    public CopyCommand includeFields(@Nullable Iterable<String> fields) {
        this.includedFields = convert(fields);
        return this;
    }

    @Override
    @NotNull
    public CopyCommand excludeFields(@Nullable Iterable<String> fields) {
        this.excludedFields = convert(fields);
        return this;
    }

    @Override
    @NotNull
    public CopyResult execute() {
        IPObject targetPOJO = target.getOldApi();

        ProxyCopyResult result = new ProxyCopyResult();
        // Pruning must happen before copyTo, because it edits the include or exclude set that
        // copyTo receives.
        if (skipDeniedFields) {
            checkPermissions(result);
        }
        // The result's converted-custom-field set is passed in so copyTo can record into it.
        source.getOldApi().copyTo(targetPOJO, includedFields, excludedFields, includeAllCustomFields, null, result.convertedCopiedCustomFields);
        // execute saves the target itself, so callers do not save after copying.
        target.save();
        return result;
    }

    private void checkPermissions(@NotNull ProxyCopyResult result) {
        Field tempField;
        // With an include list, denied ids are removed from that list. Without one, they are added
        // to the exclude list.
        if (includedFields != null) {
            for (String fieldId : includedFields) {
                tempField = source.fields().get(fieldId);
                // A field unreadable on the source is recorded and skips the target check, so it
                // is listed only once.
                if (!tempField.can().read()) {
                    result.notCopiedFields.add(fieldId);
                    continue;
                }
                tempField = target.fields().get(fieldId);
                // A target field that is not defined passes the modify check and is blocked only
                // if it is flagged read-only.
                if ((tempField.is().defined() && !tempField.can().modify()) || isReadOnlyField(fieldId)) {
                    result.notCopiedFields.add(fieldId);
                }
            }

            // Removal runs in a second loop, so includedFields is not changed while it is being
            // iterated.
            for (String fieldId : result.notCopiedFields) {
                includedFields.remove(fieldId);
            }
        }
        else {
            // Example: field x is unreadable on the source and unmodifiable on the target. The
            // first loop excludes it and records it. In the second loop excludeField finds x
            // already excluded, so notCopiedFields lists it once.
            for (Field field : source.fields()) {
                if (!field.can().read()) {
                    excludeField(result, field);
                }
            }

            for (Field field : target.fields()) {
                if (!field.can().modify() || isReadOnlyField(field.id())) {
                    excludeField(result, field);
                }
            }
        }
    }

    private void excludeField(@NotNull ProxyCopyResult result, @NotNull Field field) {
        // The set is created lazily, because null stands for "no exclude list".
        if (excludedFields == null) {
            excludedFields = new HashSet<String>();
        }
        // Ids the caller had already excluded are not reported as not copied, since they were
        // never meant to be copied.
        if (!excludedFields.contains(field.id())) {
            excludedFields.add(field.id());
            result.notCopiedFields.add(field.id());
        }
    }

    private boolean isReadOnlyField(@NotNull String fieldId) {
        // The check applies only when skipReadOnlyFields(true) was called and a ReadOnlyFields was
        // supplied. Otherwise every field counts as editable.
        if (checkReadOnlyFields && readOnlyFields != null) {
            return !readOnlyFields.isFieldEditable(fieldId);
        }
        return false;
    }

    @Nullable
    private Set<String> convert(@Nullable Iterable<String> iterable) {
        // A null argument stays null, so "no list" remains distinct from an empty list.
        if (iterable == null) {
            return null;
        }
        return new StrictHashSet<String>(iterable).asSet();
    }

    @Override
    @NotNull
    public CopyCommand skipDeniedFields(boolean skip) {
        this.skipDeniedFields = skip;
        return this;
    }

    @Override
    @NotNull
    public CopyCommand includeAllCustomFields(boolean include) {
        this.includeAllCustomFields = include;
        return this;
    }

    @Override
    @NotNull
    public CopyCommand skipReadOnlyFields(boolean skip) {
        // Stored as checkReadOnlyFields, which isReadOnlyField reads during the permission pass.
        this.checkReadOnlyFields = skip;
        return this;
    }
}
