/*
 * Defines how one rich page parameter reads its initial value. Typed getters return null when the
 * source holds nothing, getChildParameters gives keyed nesting, getList gives positional nesting,
 * and the widget flag, scope and page parameter map give the context each nested initializer reads
 * in.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.init;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterEnum;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterInternal;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RichPageParameterInitializer {
    boolean isWidgetParameter();

    @NotNull
    Scope getScope();

    @NotNull
    ReadOnlyStrictMap<String, RichPageParameterInternal> getPageParameters();

    @Nullable
    String getUrlParameter();

    @Nullable
    String getInheritedPageParameterKey();

    @Nullable
    String getString();

    @Nullable
    String getFormattedString();

    @Nullable
    Boolean getBool();

    @Nullable
    Integer getInteger();

    @Nullable
    Date getDateOnly();

    @NotNull
    RichPageParametersInitializer getChildParameters();

    @NotNull
    ImmutableStrictList<RichPageParameterInitializer> getList();

    @Nullable
    RichPageParameterEnum getType();

    @Nullable
    String getLabel();

    /**
     * The HTML implementation returns one with the same context and resolver but no element, so it
     * holds no value of its own.
     */
    @NotNull
    RichPageParameterInitializer createEmptyInitializer();
}
