/*
 * Kinds of structure, with TestRecord as the single constant, dispatched the same way as
 * PrototypeEnum: select calls the matching StructureSelector method, so a new constant needs a new
 * selector method.
 */
package com.cydevia.alm.shared.api.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public enum StructureEnum implements IsSerializable, Serializable {
    TestRecord {
        @Override
        @NotNull
        public <T> T select(@NotNull StructureSelector<T> selector) {
            return selector.testRecord();
        }
    };

    @NotNull
    public abstract <T> T select(@NotNull StructureSelector<T> selector);

}
