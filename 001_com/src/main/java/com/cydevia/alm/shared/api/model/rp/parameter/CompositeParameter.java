/*
 * Parameter that groups named child parameters, which are added through a builder and read back by
 * name.
 */
package com.cydevia.alm.shared.api.model.rp.parameter;

import org.jetbrains.annotations.NotNull;

public interface CompositeParameter extends RichPageParameter {

    /**
     * The type T is inferred at the call site; nothing in the signature ties it to the actual type
     * of the stored child.
     */
    @NotNull
    <T extends RichPageParameter> T get(@NotNull String name);

    interface Builder extends CompositeParameter.BuilderBase<CompositeParameter, Builder> {

        /**
         * @return builder
         */
        @Override
        @NotNull
        Builder add(@NotNull String name, @NotNull RichPageParameter parameter);

        @NotNull
        Builder collapsedByDefault(boolean collapsedByDefault);
    }

    /**
     * B is the concrete builder type, so add returns that builder and chained calls keep its extra
     * methods; Builder does this by narrowing add.
     */
    @SuppressWarnings("PMD") // B is a generics parameter with compatible type
    interface BuilderBase<P extends CompositeParameter, B extends BuilderBase> extends RichPageParameter.Builder<P, B> {

        /**
         * @return builder
         */
        @NotNull
        B add(@NotNull String name, @NotNull RichPageParameter parameter);
    }
}
