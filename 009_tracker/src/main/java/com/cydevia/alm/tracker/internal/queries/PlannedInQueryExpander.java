/*
 * Reorders work item search results by the plans each item is planned in, when the sort string
 * starts with plannedIn or ~plannedIn. Query text passes through untouched. sortResult loads every
 * work item through the injected data service and wraps each URI with its plans in an Element, or
 * an ElementDescending for ~. It sorts those elements and returns the URIs in the new order.
 * setDataService must be called before sortResult reaches the loading step.
 */
package com.cydevia.alm.tracker.internal.queries;

import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.spi.IQueryExpander;
import com.cydevia.subterra.base.SubterraURI;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sorts work item results by the plans they are planned in when the sort
 * starts with plannedIn (or ~plannedIn for descending order).
 */
public class PlannedInQueryExpander implements IQueryExpander {

    /**
     * We are comparing plans with following criteria:
     * 1) oldest dueDate goes first
     * 2) then alphabetically by label of the first plan, ignoring case
     * 3) then oldest first by created date 
     */
    public static class Element implements Comparable<Element> {
        @NotNull
        private final SubterraURI uri;
        /**
         * Earliest readable due date in epoch milliseconds; see findOldestDueDate for the sentinel
         * values.
         */
        private final long dueDate;
        @Nullable
        private final String label;
        private final long created;

        public Element(@NotNull SubterraURI uri, @NotNull List<IPlan> plannedIn) {
            this.uri = uri;
            this.dueDate = findOldestDueDate(plannedIn);
            if (plannedIn.isEmpty()) {
                this.label = null;
            } else {
                this.label = plannedIn.get(0).getLabel();
            }
            this.created = findOldestCreated(plannedIn);
        }

        /**
         * Returns Long.MAX_VALUE when there are no plans, but Long.MAX_VALUE - 1 when plans exist
         * and none has a readable due date. In ascending order, an item whose plans lack due dates
         * therefore still sorts before an unplanned item. Plans whose dueDate may not be read are
         * skipped.
         */
        private static long findOldestDueDate(@NotNull List<IPlan> plannedIn) {
            if (plannedIn.isEmpty()) {
                return Long.MAX_VALUE;
            }
            long result = Long.MAX_VALUE - 1;
            for (IPlan plan : plannedIn) {
                if (!plan.can().readKey("dueDate")) {
                    continue;
                }
                DateOnly dueDate = plan.getDueDate();
                if (dueDate != null) {
                    try {
                        // A parse failure of the due date's own text is rethrown unchecked, which
                        // aborts the whole sort.
                        long time = DateOnly.parse(dueDate.toString()).getDate().getTime();
                        if (time < result) {
                            result = time;
                        }
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            return result;
        }

        /**
         * Uses the same sentinel scheme as findOldestDueDate, applied to readable creation dates.
         */
        public long findOldestCreated(@NotNull List<IPlan> plannedIn) {
            if (plannedIn.isEmpty()) {
                return Long.MAX_VALUE;
            }
            long result = Long.MAX_VALUE - 1;
            for (IPlan plan : plannedIn) {
                if (!plan.can().readKey("created")) {
                    continue;
                }
                Date created = plan.getCreated();
                if (created != null) {
                    long time = created.getTime();
                    if (time < result) {
                        result = time;
                    }
                }
            }
            return result;
        }

        @Override
        public int compareTo(Element o) {
            int result = Long.compare(dueDate, o.dueDate);
            if (result != 0) {
                return result;
            }
            // Labels decide only when both are non-null. If just one is null, result stays 0 from
            // the equal due dates and creation time breaks the tie.
            if (label != null) {
                if (o.label != null) {
                    result = label.compareToIgnoreCase(o.label);
                }
            } else if (o.label == null) {
                result = 0;
            }
            if (result != 0) {
                return result;
            }
            return Long.compare(created, o.created);
        }

    }

    private IDataService dataService;

    public void setDataService(IDataService dataService) {
        this.dataService = dataService;
    }

    @Override
    public String expandQuery(String index, String query) {
        return query;
    }

    @Override
    public List<SubterraURI> sortResult(String index, List<SubterraURI> uris, String sort) {
        // Results of other indexes, lists of zero or one URI, and other sort keys come back as the
        // very same list.
        if (!"WorkItem".equals(index) || uris.size() <= 1 || !isSortByPlannedIn(sort)) {
            return uris;
        }
        boolean descending = sort.trim().startsWith("~");
        List<Element> elements = new ArrayList<>(uris.size());
        for (SubterraURI uri : uris) {
            IWorkItem wi = (IWorkItem) dataService.getInstance(uri);
            // An item whose plannedIn field can't be read is treated like an unplanned one.
            List<IPlan> plannedIn = wi.can().readKey("plannedIn") ? wi.getPlannedIn() : Collections.EMPTY_LIST;
            elements.add(descending ? new ElementDescending(uri, plannedIn) : new Element(uri, plannedIn));
        }
        // Collections.sort is stable, so items that compare equal keep their incoming order.
        Collections.sort(elements);
        List<SubterraURI> result = new ArrayList<>(uris.size());
        for (Element element : elements) {
            result.add(element.uri);
        }
        return result;
    }

    private boolean isSortByPlannedIn(@Nullable String sort) {
        if (sort == null) {
            return false;
        }
        sort = sort.trim();
        // This is a prefix test, so any text after plannedIn still selects this sort.
        if (!sort.startsWith("plannedIn") && !sort.startsWith("~plannedIn")) {
            return false;
        }
        return true;
    }

    private static class ElementDescending extends Element {

        private ElementDescending(@NotNull SubterraURI uri, @NotNull List<IPlan> plannedIn) {
            super(uri, plannedIn);
        }

        @Override
        public int compareTo(Element o) {
            // Negating the full comparison reverses every tier, so in descending order unplanned
            // items (Long.MAX_VALUE) come first.
            return -1 * super.compareTo(o);
        }

    };

}
