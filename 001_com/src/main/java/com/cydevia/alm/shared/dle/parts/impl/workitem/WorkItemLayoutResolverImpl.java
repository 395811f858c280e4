/*
 * Resolves a zero-based layout index to a work item layout. It holds the rendering layouts, a
 * matching list of page layouters and a separate heading layout. The constructor fixes an active
 * count: the number of layouts before the first one flagged as removed. Any index at or past that
 * count gets a fresh fallback layout, which borrows its type and icon from layout 0 when one is
 * active. Type lookups and validity checks go through getLayout, so they follow the same cut-off.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.api.model.wi.internal.WorkItemTypeItem;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.dle.parts.LayoutContentType;
import com.cydevia.alm.shared.dle.parts.WorkItemLayout;
import com.cydevia.alm.shared.dle.parts.WorkItemLayoutResolver;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.ui.shared.tracker.JSModulePageLayouter;
import com.cydevia.alm.ui.shared.tracker.JSModuleRenderingLayout;
import com.cydevia.portal.shared.DefaultIconProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemLayoutResolverImpl implements WorkItemLayoutResolver {

    /**
     * Stored as given, removed entries included; only the count limits which entries getLayout
     * wraps.
     */
    private ImmutableStrictList<JSModuleRenderingLayout> layouts;
    private ImmutableStrictList<JSModulePageLayouter> layouters;
    /**
     * Number of leading layouts not flagged as removed; set once by the constructor.
     */
    private int count;
    private JSModuleRenderingLayout headingLayouter;
    private String defaultLabelMessage;

    public WorkItemLayoutResolverImpl(@NotNull ImmutableStrictList<JSModuleRenderingLayout> layouts,
                                      @NotNull ImmutableStrictList<JSModulePageLayouter> layouters,
                                      @NotNull JSModuleRenderingLayout headingLayouter,
                                      @NotNull SharedLocalization localization) {
        this.layouts = layouts;
        this.layouters = layouters;
        this.headingLayouter = headingLayouter;
        // Stays at the full size when nothing is removed. Example: [A, B removed, C] stops at i =
        // 1, so count is 1 and C is never served by index.
        this.count = layouts.size();
        for (int i = 0; i < layouts.size(); i++) {
            if (layouts.get(i).isRemoved()) {
                this.count = i;
                break;
            }
        }

        // Looked up once here; every fallback layout shows this same label.
        defaultLabelMessage = localization.getString("definition.default");
    }

    /**
     * Leaves every field null and count at zero.
     */
    private WorkItemLayoutResolverImpl() {
        super();
    }

    /**
     * Returns the raw list, so entries past the count and removed ones are visible here.
     */
    @Deprecated
    @NotNull
    public ImmutableStrictList<JSModuleRenderingLayout> getLayouts() {
        return layouts;
    }

    @NotNull
    @Override
    public JSModuleRenderingLayout getHeadingLayout() {
        return headingLayouter;
    }

    @Deprecated
    @NotNull
    public ImmutableStrictList<JSModulePageLayouter> getLayouters() {
        return layouters;
    }

    @NotNull
    @Override
    public WorkItemLayout getLayout(int index) {
        // Negative indexes are not caught here and go on to the list lookup.
        if (index >= getLayoutCount()) {
            return getDefaultLayout();
        }
        // A new wrapper is built on each call, so callers should not compare results by identity.
        return new WorkItemLayoutProxy(layouts.get(index));
    }

    @Override
    public int getLayoutCount() {
        return count;
    }

    @Override
    public int getFirstLayoutForWorkItemType(@Nullable String workItemType, boolean includeHidden) {
        if (workItemType == null) {
            return -1;
        }

        // Walks the full stored list, but getLayout maps every index at or past the count to the
        // fallback layout, which is never hidden and reports layout 0's type.
        for (int i = 0; i < layouts.size(); i++) {
            WorkItemLayout layout = getLayout(i);
            if (!includeHidden && layout.isHidden()) {
                continue;
            }

            // Returns the first match only; a later layout of the same type is never reported.
            if (workItemType.equals(layout.getWorkItemType().getId())) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public boolean isLayoutValid(@Nullable String typeId) {
        // Hidden layouts count here, so a type that only has hidden layouts is still valid unless
        // it is flagged as not in the project.
        int layoutIndex = getFirstLayoutForWorkItemType(typeId, true);
        if (layoutIndex < 0) {
            return false;
        }

        WorkItemLayout layout = getLayout(layoutIndex);
        if (layout.isTypeNotInProject()) {
            return false;
        }

        return true;
    }

    @NotNull
    private WorkItemLayout getDefaultLayout() {
        // A new anonymous instance on each call; it holds no fields of its own and reads the
        // resolver's state each time.
        return new WorkItemLayout() {
            @Override
            public boolean isHidden() {
                return false;
            }

            @Override
            public boolean isTypeNotInProject() {
                return false;
            }

            @NotNull
            @Override
            public String getLabel() {
                return defaultLabelMessage;
            }

            @Override
            public @NotNull WorkItemTypeItem getWorkItemType() {
                // With no active layouts it falls back to an empty type item. getLayout(0) returns
                // a wrapped real layout here, so this does not loop back into the fallback.
                return getLayoutCount() > 0 ? getLayout(0).getWorkItemType() : new WorkItemTypeItem();
            }

            @NotNull
            @Override
            public LayoutContentType getContentType() {
                return LayoutContentType.DESCRIPTION;
            }

            @NotNull
            @Override
            public ImmutableStrictList<Field> getFieldsAtStart() {
                return ImmutableStrictList.EMPTY;
            }

            @NotNull
            @Override
            public ImmutableStrictList<Field> getFieldsAtEnd() {
                return ImmutableStrictList.EMPTY;
            }

            @NotNull
            @Override
            public ImmutableStrictList<Field> getSidebarWorkItemFields() {
                return ImmutableStrictList.EMPTY;
            }

            @Override
            public boolean fieldsAtEndAsTable() {
                return false;
            }

            @NotNull
            @Override
            public HtmlLink getIconUrl() {
                // Uses the default "type" icon from the portal only when there is no active layout
                // 0 to copy from.
                return getLayoutCount() > 0 ? getLayout(0).getIconUrl() : ObjectUtils.notNull(HtmlLinkFactory.fromEncodedRelativeUrl(DefaultIconProvider.getDefaultIcon("type")));
            }

            @Nullable
            @Override
            public String getTemplateDescriptionHtml() {
                return null;
            }

            @Nullable
            @Override
            public String getTemplateTestStepsHtml() {
                return null;
            }
            

            @Override
            public boolean noPageBreak() {
                return false;
            }
            
        };
    }
    
}
