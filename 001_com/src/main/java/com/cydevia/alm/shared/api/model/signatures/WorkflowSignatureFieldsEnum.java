/*
 * Maps each workflow-signature field to an enum constant whose get(fields) returns the same-named
 * field, so generic code can select fields by constant. The four constants match the four
 * accessors one to one.
 */
package com.cydevia.alm.shared.api.model.signatures;

import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldAccessor;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("EmptyMethod")
public enum WorkflowSignatureFieldsEnum implements FieldAccessor<WorkflowSignatureFields> {
    targetStatus {
        @NotNull
        @Override
        public Field get(@NotNull WorkflowSignatureFields fields) {
            return fields.targetStatus();
        }
    },
    transitionRevision {
        @NotNull
        @Override
        public Field get(@NotNull WorkflowSignatureFields fields) {
            return fields.transitionRevision();
        }
    },
    /**
     * signatures yields a SignaturesField, an iterable of Signature, still handed back as a plain
     * Field.
     */
    signatures {
        @NotNull
        @Override
        public Field get(@NotNull WorkflowSignatureFields fields) {
            return fields.signatures();
        }
    },
    signatureState {
        @NotNull
        @Override
        public Field get(@NotNull WorkflowSignatureFields fields) {
            return fields.signatureState();
        }
    };
}
