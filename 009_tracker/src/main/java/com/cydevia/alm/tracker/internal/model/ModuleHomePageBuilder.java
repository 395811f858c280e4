/*
 * Assembles HTML home-page content for a module as one line per heading or work item, and writes
 * it to the module in set(). heading and workItem return fluent sub-builders that collect options
 * and, on add, append a line from ModulePageTool and hand back this parent so calls can chain.
 * lastWorkItemIndent is shared by the sub-builders and limits how deep the next work item may go.
 * After set the buffer is dropped, and any later heading, workItem, add or set throws
 * IllegalStateException.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.internal.importer.ModulePageTool;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModuleHomePageBuilder;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.types.Text;
import com.cydevia.ooxml.util.ModuleWorkItemReference;
import com.cydevia.ooxml.util.WorkItemId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModuleHomePageBuilder implements IModuleHomePageBuilder {

    @NotNull
    private IModule module;
    private StringBuilder builder = new StringBuilder();
    /**
     * Indent of the last work item added, or -1 at the start and after each heading; a new work
     * item may be at most one level deeper than this.
     */
    private int lastWorkItemIndent = -1;

    private class HeadingBuilder implements IModuleHomePageBuilder.IHeadingBuilder {

        @NotNull
        private IModuleHomePageBuilder parentBuilder;
        @NotNull
        private IWorkItem workItem;
        private int level;
        /**
         * Set by add so each sub-builder contributes at most one line; later calls on it throw
         * IllegalStateException.
         */
        boolean finished;

        public HeadingBuilder(@NotNull IWorkItem workItem, @NotNull IModuleHomePageBuilder parentBuilder) {
            checkNotFinished();
            this.parentBuilder = parentBuilder;
            this.workItem = workItem;
        }

        @Override
        @NotNull
        public IModuleHomePageBuilder.IHeadingBuilder level(int level) {
            checkNotFinished();
            if (level < 0) {
                throw new IllegalArgumentException("level is negative: " + level);
            }
            this.level = level;
            return this;
        }

        @Override
        @NotNull
        public IModuleHomePageBuilder add() {
            checkNotFinished();
            finished = true;
            // The heading line uses the work item's project and id plus the level, which stays 0
            // if level was never called.
            appendLine(ModulePageTool.createHeadingPart(getWorkItemId(workItem), level));
            // Resetting to -1 means the first work item after a heading must have indent 0.
            lastWorkItemIndent = -1;
            return parentBuilder;
        }

        private void checkNotFinished() {
            if (finished) {
                throw new IllegalStateException("This builder was already finished");
            }
        }
    }

    private class WorkItemBuilder implements IModuleHomePageBuilder.IWorkItemBuilder {

        @NotNull
        private IModuleHomePageBuilder parentBuilder;
        @NotNull
        private IWorkItem workItem;
        private int indent;
        private int layout;
        private boolean external;
        private String revision;
        boolean finished;

        public WorkItemBuilder(@NotNull IWorkItem workItem, @NotNull IModuleHomePageBuilder parentBuilder) {
            this.workItem = workItem;
            this.parentBuilder = parentBuilder;

        }

        @Override
        @NotNull
        public IModuleHomePageBuilder.IWorkItemBuilder indent(int indent) {
            checkNotFinished();
            if (indent < 0) {
                throw new IllegalArgumentException("indent is negative: " + indent);
            }
            this.indent = indent;
            return this;
        }

        @Override
        @NotNull
        public IModuleHomePageBuilder.IWorkItemBuilder layout(int layout) {
            checkNotFinished();
            if (indent < 0) {
                throw new IllegalArgumentException("layout is negative: " + indent);
            }
            this.layout = layout;
            return this;
        }

        @Override
        @NotNull
        public IModuleHomePageBuilder.IWorkItemBuilder external(boolean external) {
            checkNotFinished();
            this.external = external;
            return this;
        }

        @Override
        @NotNull
        public IModuleHomePageBuilder.IWorkItemBuilder revision(@Nullable String revision) {
            checkNotFinished();
            this.revision = revision;
            return this;
        }

        @Override
        @NotNull
        public IModuleHomePageBuilder add() {
            checkNotFinished();

            // Example: after a heading the limit is 0, so indents 0, 1, 2, 1 are accepted in turn,
            // while 0 followed by 2 fails because the limit is then 1. The check runs before
            // finished is set, so a rejected builder can be re-indented and added again.
            if (indent > lastWorkItemIndent + 1) {
                throw new RuntimeException("indent cannot be greater than " + (lastWorkItemIndent + 1) + " at the current location of the document: " + indent);
            }
            finished = true;
            // Layout and indent default to 0, external to false and revision to null when their
            // setters were not called.
            ModuleWorkItemReference workItemRef = new ModuleWorkItemReference(getWorkItemId(workItem), layout, indent, external, revision);
            appendLine(ModulePageTool.createWorkItemPart(workItemRef, workItem.getProjectId()));
            // Recorded after the line is appended, so it bounds only the next work item.
            lastWorkItemIndent = indent;
            return parentBuilder;
        }

        private void checkNotFinished() {
            if (finished) {
                throw new IllegalStateException("This builder was already finished");
            }
        }

    }

    public ModuleHomePageBuilder(@NotNull IModule module) {
        this.module = module;
    }

    @Override
    @NotNull
    public IModuleHomePageBuilder.IHeadingBuilder heading(@NotNull IWorkItem workItem) {
        checkNotFinished();
        return new HeadingBuilder(workItem, this);
    }

    @Override
    @NotNull
    public IModuleHomePageBuilder.IWorkItemBuilder workItem(@NotNull IWorkItem workItem) {
        checkNotFinished();
        return new WorkItemBuilder(workItem, this);
    }

    @NotNull
    private WorkItemId getWorkItemId(@NotNull IWorkItem workItem) {
        // Heading and work item lines both identify the item by project id plus id.
        return new WorkItemId(workItem.getProjectId(), workItem.getId());
    }

    private void appendLine(@NotNull String line) {
        checkNotFinished();
        // Each part ends with a newline, so the content holds one line per added heading or work
        // item.
        builder.append(line).append("\n");
    }

    @Override
    public void set() {
        module.setHomePageContent(createResult());
    }

    @NotNull
    private Text createResult() {
        checkNotFinished();
        Text result = Text.html(builder.toString());
        // Clearing builder is what marks this builder finished, since checkNotFinished tests it
        // for null; set therefore succeeds only once.
        builder = null;
        return result;
    }

    private void checkNotFinished() {
        if (builder == null) {
            throw new IllegalStateException("This builder was already finished");
        }
    }

}
