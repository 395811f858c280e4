/*
 * Adds a project scope and an optional baseline to smart hyperlinks. The baseline comes either
 * from a leading "baseline/<name>" pair of URL path parts or from the data-baseline attribute, and
 * the scope comes from data-scope or, when that is blank, from the current project. initialize
 * runs the subclass hook initializeImpl inside that baseline when one is set. Rendering writes the
 * baseline when it is set, and writes the scope only when it is global or names a project other
 * than the current one; renderForSave copies both attributes unchanged from the source element.
 */
package com.cydevia.alm.shared.rt.actions.links.parser;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.impl.ScopeFactoryImpl;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.RunnableWithResult;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * base class for "new" hyperlinks with scope
 *
 */
public abstract class SmartHyperlinkWithScope extends SmartHyperlinkBase {

    private static final String BASELINE = "baseline"; //$NON-NLS-1$
    public static final String PROJECT = "project"; //$NON-NLS-1$
    public static final String ATTR_BASELINE = "data-baseline"; //$NON-NLS-1$
    public static final String ATTR_SCOPE = "data-scope"; //$NON-NLS-1$

    @Nullable
    protected String currentProjectId;

    protected Scope scope;

    private String baseline;

    protected SmartHyperlinkWithScope(@NotNull ReadOnlyTransaction transaction, @Nullable String currentProjectId) {
        super(transaction);
        this.currentProjectId = currentProjectId;
    }

    protected SmartHyperlinkWithScope() {
    }

    /**
     * Every write goes through getNullOrNotEmptyTrimmed, so the null checks in initialize and
     * renderInternal treat the value this helper returns as "no baseline".
     */
    private void setBaseline(@Nullable String baseline) {
        this.baseline = StringUtils.getNullOrNotEmptyTrimmed(baseline);
    }

    @Nullable
    protected String getBaseline() {
        return StringUtils.getNullOrNotEmptyTrimmed(baseline);
    }

    /**
     * Removes the first two parts only when the first is exactly "baseline" and a name follows it.
     * For example, ["baseline","b1","wiki","Home"] leaves ["wiki","Home"] with baseline "b1",
     * while ["baseline"] alone is left untouched. The list is changed in place, so the caller's
     * later path checks see only the rest of the path.
     */
    protected void parseBaseline(@NotNull StrictList<String> pathParts) {
        if (pathParts.size() >= 2 && BASELINE.equals(pathParts.get(0))) {
            pathParts.remove(0);
            setBaseline(pathParts.remove(0));
        }
    }

    /**
     * Performs initialization when the component is already created.
     * If additional baseline is defined, then {@link #initializeImpl()} will be called inside
     * the {@link ReadOnlyTransaction#utils()}.executeInBaseline().
     */
    @Override
    protected final void initialize() {
        // An instance built with the no-argument constructor has no transaction, so initializeImpl
        // is never run for it.
        if (transaction == null) {
            return;
        }

        String baseline = getBaseline();
        if (baseline != null) {
            // Runs the subclass lookups against the data as it was in the named baseline rather
            // than the current data.
            transaction.utils().executeInBaseline(baseline, new RunnableWithResult<Void>() {

                @Override
                public @Nullable Void run() {
                    initializeImpl();
                    return null;
                }

            });
        } else {
            initializeImpl();
        }
    }

    /**
     * Hook for subclasses; it does nothing by default and is reached only through initialize.
     */
    protected void initializeImpl() {

    }

    @Override
    protected void renderForSave(@Nullable HtmlElement sourceElement, @NotNull HtmlTagBuilder destElement) {
        super.renderForSave(sourceElement, destElement);

        // With no source element, nothing is copied and the saved tag has no scope or baseline
        // attributes from this class.
        if (sourceElement != null) {
            destElement.attributes().byName(ATTR_SCOPE, sourceElement.getAttribute().byName(ATTR_SCOPE));
            destElement.attributes().byName(ATTR_BASELINE, sourceElement.getAttribute().byName(ATTR_BASELINE));
        }
    }

    @Override
    protected void initializeIfNeeded(@Nullable HtmlElement sourceElement) {
        super.initializeIfNeeded(sourceElement);

        if (sourceElement != null) {
            // The source attribute replaces any baseline parsed from a URL earlier; a missing
            // attribute is passed through setBaseline like any other value.
            setBaseline(sourceElement.getAttribute().byName(ATTR_BASELINE));
            initializeScope(sourceElement);
        }
    }

    @Override
    protected void renderInternal(@NotNull HtmlTagBuilder builder) {
        super.renderInternal(builder);

        String baseline = getBaseline();
        if (baseline != null) {
            builder.attributes().byName(ATTR_BASELINE, baseline);
        }
        setScopeAttribute(builder);
    }

    private final void initializeScope(@NotNull HtmlElement sourceElement) {
        String scopePath = sourceElement.getAttribute().byName(ATTR_SCOPE);
        if (StringUtils.isEmptyTrimmed(scopePath)) {
            // A missing or blank data-scope means the current project; currentProjectId may itself
            // be null here.
            scope = new ScopeFactoryImpl().project(currentProjectId);
        } else {
            scope = new ScopeFactoryImpl().fromPath(scopePath);
        }
    }

    private void setScopeAttribute(@NotNull HtmlTagBuilder builder) {
        // For example, with current project "A", a project scope "A" writes no attribute, while
        // scope "B" or a global scope writes its path.
        if (scope != null && (scope.isGlobal() || !StringUtils.areEqual(currentProjectId, scope.projectId()))) {
            builder.attributes().byName(ATTR_SCOPE, scope.path());
        }
    }

    @NotNull
    protected final SpaceReference createSpaceReference(@Nullable String spaceName) {
        // The project id is null when no scope has been set yet.
        return new SpaceReference(scope == null ? null : scope.projectId(), spaceName);
    }

}
