package com.cydevia.alm.shared.api.model.rp.parameter;

import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.PrototypeSelector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Parameter referring to one model object, chosen through a selector.
 */
public interface ObjectSelectorParameter extends RichPageParameter {

    /**
     * Special path value meaning the object that holds the current rich page.
     */
    String CURRENT = "@current";

    @Nullable
    <T extends ModelObject> T value();

    @NotNull
    Setter set();

    interface Builder extends Setter, RichPageParameter.Builder<ObjectSelectorParameter, Builder> {
        @Override
        @NotNull
        PrototypeSelector<Builder> prototype();

        /**
         * At least one prototype is required; any further ones are optional varargs.
         */
        @Override
        @NotNull
        Builder allowedPrototypes(@NotNull final PrototypeEnum prototype, @Nullable final PrototypeEnum... otherPrototypes);

        /**
         * This overload takes prototype XML names instead of enum constants.
         */
        @Override
        @NotNull
        Builder allowedPrototypes(@NotNull final Iterable<String> prototypesXmlNames);

        @Override
        @NotNull
        Builder selectTemplates(final boolean selectTemplates);

        @Override
        @NotNull
        Builder allowedObjectsQuery(@Nullable final String allowedObjectsQuery);

        @Override
        @NotNull
        Builder objectPath(@Nullable final String objectPath);

        @Override
        @NotNull
        Builder current();

        @Override
        @NotNull
        Builder defaultQuery(@Nullable final String defaultQuery);

        @Override
        @NotNull
        Builder defaultSort(@Nullable final String defaultSort);

        @Override
        @NotNull
        Builder defaultColumns(@NotNull final Iterable<String> defaultColumns);

        @Override
        @NotNull
        Builder addCurrentScopeToDefaultQuery(final boolean addCurrentScopeToDefaultQuery);
    }

    interface Setter {

        @NotNull
        PrototypeSelector<? extends Setter> prototype();

        @NotNull
        Setter allowedPrototypes(
                @NotNull final PrototypeEnum prototype, @Nullable final PrototypeEnum... otherPrototypes);

        @NotNull
        Setter allowedPrototypes(@NotNull final Iterable<String> prototypesXmlNames);

        @NotNull
        Setter selectTemplates(final boolean selectTemplates);

        /**
         * Velocity is NOT applied
         * @param allowedObjectsQuery can be null
         */
        @NotNull
        Setter allowedObjectsQuery(@Nullable final String allowedObjectsQuery);

        /**
         * Allows to set starting path for Wiki Page Selector and Tracker Document Selector
         * Can be arbitrary path
         * Can be also "@current" (see {@link ObjectSelectorParameter#CURRENT}) which refers to the object on which the current Rich Page located.
         */
        @NotNull
        Setter objectPath(@Nullable final String objectPath);

        /**
         * Presumably selects the current object, the same as the CURRENT path; the implementation
         * is not shown.
         */
        @NotNull
        Setter current();

        /**
         * Velocity is NOT applied
         */
        @NotNull
        Setter defaultQuery(@Nullable final String defaultQuery);

        /**
         * @param defaultSort can be null to not specify sort
         */
        @NotNull
        Setter defaultSort(@Nullable final String defaultSort);

        /**
         * @param defaultColumns can be empty to not specify columns
         */
        @NotNull
        Setter defaultColumns(@NotNull final Iterable<String> defaultColumns);

        /**
         * property addCurrentScopeToDefaultQuery works like this:
         *      For documents and wiki pages - adds their current SPACE
         *      For global template pages     - adds NO constraint
         *      For template pages         - adds their Pages Overview document (current SPACE is empty)
         *      For other objects - adds their current scope
         */
        @NotNull
        Setter addCurrentScopeToDefaultQuery(final boolean addCurrentScopeToDefaultQuery);

    }
}
