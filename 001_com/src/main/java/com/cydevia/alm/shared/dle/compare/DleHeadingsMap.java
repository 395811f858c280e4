/*
 * Matches a heading work item from a second document to one in a first document, first by identity
 * and then by title. Construction resolves the heading parts of both matchers to work items, maps
 * titles to headings for the first side, and keeps only the unique title keys for the second side.
 * Blank titles and titles carried by more than one heading are left out of both maps, so a title
 * match needs a title that is unique on each side.
 */
package com.cydevia.alm.shared.dle.compare;

import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.NotStrictTransformer;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.dle.parts.impl.workitem.HeadingPart;
import com.cydevia.alm.shared.util.StringUtils;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleHeadingsMap {
    @NotNull
    private final StrictHashSet<WorkItem> firstHeadings;
    @NotNull
    private final StrictMap<String, WorkItem> firstTitleMap;
    @NotNull
    private final Set<String> uniqueHeadingsInSecond;

    public DleHeadingsMap(@NotNull final DleWorkitemsMatcher first, @NotNull final DleWorkitemsMatcher second) {
        super();
        // Both first-side fields come from the first matcher; the second matcher adds only its
        // title key set.
        firstHeadings = getAllHeadings(first);
        firstTitleMap = getTitle2workItemMap(firstHeadings);
        uniqueHeadingsInSecond = getTitle2workItemMap(getAllHeadings(second)).keySet();
    }

    @Nullable
    private static String getTitle(@NotNull WorkItem heading) {
        return StringUtils.getNullOrNotEmptyTrimmed(heading.fields().title().getIfCan());
    }

    @NotNull
    private static StrictMap<String, WorkItem> getTitle2workItemMap(@NotNull StrictHashSet<WorkItem> headings) {
        // duplicatedTitles keeps a removed title from being added again. Example: for titles A, B,
        // A, A, the first A is put, B is put, the second A removes A and marks it as duplicated,
        // and the third A is skipped, so the result holds only B.
        final StrictMapImpl<String, WorkItem> result = new StrictMapImpl<String, WorkItem>();
        final Set<String> duplicatedTitles = new HashSet<String>();
        for (final WorkItem heading : headings) {
            final String title = heading.fields().title().getIfCan();
            if (StringUtils.isEmptyTrimmed(title) || duplicatedTitles.contains(title)) {
                continue;
            }
            if (result.containsKey(title)) {
                result.remove(title);
                duplicatedTitles.add(title);
            } else {
                result.put(title, heading);
            }
        }
        return result;
    }

    @NotNull
    private static StrictHashSet<WorkItem> getAllHeadings(@NotNull final DleWorkitemsMatcher wiMatcherFirst) {
        // Each heading part is resolved to the work item the matcher returns for its id handler's
        // work item reference.
        return wiMatcherFirst.getAllHeadingParts().toTransformed(new NotStrictTransformer<HeadingPart, WorkItem>() {
            @Override
            @Nullable
            public WorkItem transform(@NotNull HeadingPart from) {
                WorkItemReference wi = from.getIdHandler().getWorkItemReference();
                return wiMatcherFirst.get(wi);
            }
        });
    }

    @Nullable
    public WorkItem findHeading(@NotNull WorkItem headingFromSecondDocument) {
        // Identity match comes first: a heading that is also among the first document's headings
        // is returned as it is.
        if (firstHeadings.contains(headingFromSecondDocument)) {
            return headingFromSecondDocument;
        }
        final String title = getTitle(headingFromSecondDocument);
        // The title fallback applies only when the heading has a non-blank title that is unique in
        // the second document. The result is then the first side's heading with that title, or
        // null when the first side has none or has duplicates of it.
        if (title == null || !uniqueHeadingsInSecond.contains(title)) {
            return null;
        }
        final WorkItem leftWorkItem = firstTitleMap.get(title);
        if (leftWorkItem != null) {
            return leftWorkItem;
        }
        return null;
    }

}
