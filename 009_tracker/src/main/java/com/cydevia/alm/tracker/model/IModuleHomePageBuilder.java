/*
 * Declares a fluent builder for a document home page. heading or workItem opens a sub-builder
 * whose setters return itself, and add returns the outer builder, so entries chain before set is
 * called.
 */
package com.cydevia.alm.tracker.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IModuleHomePageBuilder {

    @NotNull
    IHeadingBuilder heading(@NotNull IWorkItem heading);

    @NotNull
    IWorkItemBuilder workItem(@NotNull IWorkItem workItem);

    void set();

    interface IHeadingBuilder {

        @NotNull
        IHeadingBuilder level(int level);

        @NotNull
        IModuleHomePageBuilder add();
    }

    interface IWorkItemBuilder {

        @NotNull
        IWorkItemBuilder indent(int indent);

        @NotNull
        IWorkItemBuilder layout(int layout);

        @NotNull
        IWorkItemBuilder external(boolean external);

        @NotNull
        IWorkItemBuilder revision(@Nullable String revision);

        @NotNull
        IModuleHomePageBuilder add();
    }
}
