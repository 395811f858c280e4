/*
 * One-shot fluent selector for a single rich page. project and revision may be called any number
 * of times; then path or spaceAndName ends the selection and hands a SelectedRichPage to the
 * subclass's selected method. Any call after that throws IllegalStateException. SelectedRichPage
 * is an inner class that reads the project id and revision from the selector that made it.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.IRichPageSelector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RichPageSelector<T> implements IRichPageSelector<T> {

    private boolean finished;

    private String projectId; // may be null

    private String revision; // may be null

    private void checkFinished() {
        if (finished) {
            throw new IllegalStateException("selection was already finished");
        }
    }

    @Override
    @NotNull
    public final IRichPageSelector<T> project(@Nullable String projectId) {
        checkFinished();
        this.projectId = projectId;
        return this;
    }

    @Override
    @NotNull
    public final IRichPageSelector<T> revision(@Nullable String revision) {
        checkFinished();
        // A null, empty or whitespace-only revision becomes null. A non-blank revision is kept as
        // given, untrimmed.
        this.revision = revision == null ? null : revision.trim().isEmpty() ? null : revision;
        return this;
    }

    @Override
    @NotNull
    public final T path(@NotNull String pagePath) {
        checkFinished();
        if (pagePath == null) {
            throw new IllegalArgumentException("'pagePath' is null");
        }
        // The selector is marked finished before the path is parsed. A malformed path therefore
        // uses it up too, and a retry on the same selector throws IllegalStateException.
        finished = true;
        return selected(new SelectedRichPage(pagePath));
    }

    @Override
    @NotNull
    public final T spaceAndName(@Nullable String spacePath, @NotNull String pageName) {
        checkFinished();
        if (pageName == null) {
            throw new IllegalArgumentException("'pageName' is null");
        }
        finished = true;
        return selected(new SelectedRichPage(spacePath, pageName));
    }

    @NotNull
    protected abstract T selected(@NotNull SelectedRichPage selectedPage);

    public final class SelectedRichPage {

        @NotNull
        private final String spacePath;
        @NotNull
        private final String pageName;

        /**
         * Trims, then rejects a leading or trailing slash and splits at the last slash: "a/b/Page"
         * gives space "a/b" and name "Page", while "Page" alone falls into space "_default".
         */
        public SelectedRichPage(@NotNull String pagePath) {
            pagePath = pagePath.trim();
            if (pagePath.startsWith("/") || pagePath.endsWith("/")) {
                throw new IllegalArgumentException("pagePath must not start or end with '/', value: " + pagePath);
            }
            int index = pagePath.lastIndexOf('/');
            if (index < 0) {
                this.spacePath = "_default";
                this.pageName = pagePath;
            } else {
                this.spacePath = pagePath.substring(0, index);
                this.pageName = pagePath.substring(index + 1);
            }
        }

        /**
         * A null space becomes "_default". The name is stored untrimmed, unlike in the path
         * constructor.
         */
        public SelectedRichPage(@Nullable String spacePath, @NotNull String pageName) {
            this.spacePath = spacePath != null ? spacePath : "_default";
            this.pageName = pageName;
        }

        @Nullable
        public String getProjectId() {
            return projectId;
        }

        @Nullable
        public String getRevision() {
            return revision;
        }

        /**
         * Always joins space and name with '/', so a page "Page" in the default space gives
         * "_default/Page".
         */
        @NotNull
        public String getPagePath() {
            return spacePath + '/' + pageName;
        }

        @NotNull
        public String getSpacePath() {
            return spacePath;
        }

        @NotNull
        public String getPageName() {
            return pageName;
        }

    }

}
