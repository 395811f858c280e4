/*
 * Gives each signature field an enum constant whose get(fields) returns the same-named field of a
 * SignatureFields, so generic code can reach fields by constant. All six constants delegate one to
 * one.
 */
package com.cydevia.alm.shared.api.model.signatures;

import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldAccessor;

import org.jetbrains.annotations.NotNull;

public enum SignatureFieldsEnum implements FieldAccessor<SignatureFields> {
    signedBy {
        @NotNull
        @Override
        public Field get(@NotNull SignatureFields fields) {
            return fields.signedBy();
        }
    },
    verdict {
        @NotNull
        @Override
        public Field get(@NotNull SignatureFields fields) {
            return fields.verdict();
        }
    },
    verdictTime {
        @NotNull
        @Override
        public Field get(@NotNull SignatureFields fields) {
            return fields.verdictTime();
        }
    },
    signedRevision {
        @NotNull
        @Override
        public Field get(@NotNull SignatureFields fields) {
            return fields.signedRevision();
        }
    },
    signerRole {
        @NotNull
        @Override
        public Field get(@NotNull SignatureFields fields) {
            return fields.signerRole();
        }
    },
    /**
     * The generic verdictComment() needs no type argument here, because its result is used only as
     * a plain Field.
     */
    verdictComment {
        @NotNull
        @Override
        public Field get(@NotNull SignatureFields fields) {
            return fields.verdictComment();
        }
    };

}
