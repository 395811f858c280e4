/*
 * Builds ILayoutFilter instances, where isFilteredOut returning true means a field is hidden.
 * createFilterUsing parses a comma-separated spec into a chain. HideShowNextFilter checks explicit
 * hides, then explicit shows, then defers to ConditionalNextFilter. That filter applies an
 * optional required-field rule before the final show-all or hide-all filter. A lazily created
 * singleton caches the stateless show-all, hide-all and bulk-edit filters, so callers share one
 * instance of each.
 */
package com.cydevia.alm.portal.web.shared.layouts;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class LayoutFilterFactory {
    public interface IRequiredFieldAccessor {
        boolean isRequired(String fieldId);
    }

    /**
     * Negates the wrapped filter. Around HideRequired it keeps required fields and filters out all
     * others.
     */
    public static class InverseFilter implements ILayoutFilter {

        protected final ILayoutFilter original;

        public InverseFilter(ILayoutFilter original) {
            this.original = original;
        }

        @Override
        public boolean isFilteredOut(String fieldId) {
            boolean b = !original.isFilteredOut(fieldId);
            return b;
        }
    }

    private static final String REQUIRED_FIELDS = "@required";

    /**
     * Each is created on first request and then reused.
     */
    private ILayoutFilter showAllFilter;
    private ILayoutFilter hideAllFilter;
    private ILayoutFilter bulkFilter;
    private static LayoutFilterFactory instance;

    public static LayoutFilterFactory getInstance() {
        if (instance == null) {
            instance = new LayoutFilterFactory();
        }
        return instance;
    }

    private LayoutFilterFactory() {
        // singleton
    }

    /**
     * Hides the attachments, votes and description fields and keeps every other id.
     */
    public ILayoutFilter getBulkEditFilter() {
        if (bulkFilter == null) {
            bulkFilter = new ILayoutFilter() {
                @Override
                public boolean isFilteredOut(String fieldId) {
                    if (fieldId.equals("attachments") || fieldId.equals("votes") || fieldId.equals("description")) {
                        return true;
                    }
                    return false;
                }
            };
        }
        return bulkFilter;
    }

    public ILayoutFilter getHideAllFilter() {
        if (hideAllFilter == null) {
            hideAllFilter = new ILayoutFilter() {

                @Override
                public boolean isFilteredOut(String fieldId) {
                    return true;
                }
            };
        }
        return hideAllFilter;
    }

    public ILayoutFilter getShowAllFilter() {
        if (showAllFilter == null) {
            showAllFilter = new ILayoutFilter() {

                @Override
                public boolean isFilteredOut(String fieldId) {
                    return false;
                }
            };
        }
        return showAllFilter;
    }

    /**
     * Short-circuits on the first filter: when its answer equals condition, that answer is
     * returned, otherwise next decides. A null first always defers to next. With condition true
     * and HideRequired, a required field is hidden at once and others go to next. With condition
     * false and the inverted filter, a required field is kept at once, because the inverse gives
     * false, and others go to next.
     */
    public static final class ConditionalNextFilter implements ILayoutFilter {
        private final boolean condition;
        private final ILayoutFilter first;
        private final ILayoutFilter next;

        public ConditionalNextFilter(boolean firstFilterResolveIf, ILayoutFilter firstFilter, ILayoutFilter nextFilter) {
            condition = firstFilterResolveIf;
            first = firstFilter;
            next = nextFilter;

            // Checked only when assertions are enabled; isFilteredOut dereferences next whenever
            // first does not settle the result.
            assert next != null;
        }

        @Override
        public boolean isFilteredOut(String fieldId) {
            if (first != null) {
                if (first.isFilteredOut(fieldId) == condition) {
                    return condition;
                }
            }

            return next.isFilteredOut(fieldId);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
            result = prime * result + (condition ? 1231 : 1237);
            result = prime * result + ((first == null) ? 0 : first.hashCode());
            result = prime * result + ((next == null) ? 0 : next.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            final ConditionalNextFilter other = (ConditionalNextFilter) obj;
            if (condition != other.condition) {
                return false;
            }
            if (first == null) {
                if (other.first != null) {
                    return false;
                }
            } else if (!first.equals(other.first)) {
                return false;
            }
            if (next == null) {
                if (other.next != null) {
                    return false;
                }
            } else if (!next.equals(other.next)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Hide takes precedence, so an id in both sets is filtered out, and ids in neither set are
     * passed to next. Both sets are scanned element by element with equals, so lookup cost grows
     * with set size.
     */
    public static final class HideShowNextFilter implements ILayoutFilter {
        private final Set show;
        private final Set hide;
        private final ILayoutFilter next;

        /**
         * Takes hide before show, the reverse of the field declaration order.
         */
        public HideShowNextFilter(Set hide, Set show, ILayoutFilter nextFilter) {
            this.show = show;
            this.hide = hide;
            this.next = nextFilter;
        }

        @Override
        public boolean isFilteredOut(String fieldId) {

            for (Iterator hideIter = hide.iterator(); hideIter.hasNext();) {
                Object hidedId = hideIter.next();
                if (hidedId.equals(fieldId)) {
                    return true;
                }
            }
            for (Iterator showIter = show.iterator(); showIter.hasNext();) {
                Object showId = showIter.next();
                if (showId.equals(fieldId)) {
                    return false;
                }
            }

            return next.isFilteredOut(fieldId);
        }
    }

    public static ILayoutFilter createFilterUsing(String metaFields, IRequiredFieldAccessor requiredFieldAccessor, ICustomFieldAccesor customFieldAccessor) {
        if (metaFields.length() == 0) {
            return null;
        }
        Set show = new HashSet();
        Set hide = new HashSet();
        // Default when no "@all" token appears, so fields named nowhere are hidden. A later "@all"
        // or "-@all" token replaces it, and the last such token wins.
        ILayoutFilter allFilter = LayoutFilterFactory.getInstance().getHideAllFilter();
        ILayoutFilter requiredFilter = null;
        boolean requiredFilterResolveIf = true;

        for (String element : metaFields.split(",")) {
            String fieldOrTag = element;

            // Strips leading spaces only, so "a, b" works but a trailing space stays part of the
            // id.
            while (fieldOrTag.startsWith(" ")) {
                fieldOrTag = fieldOrTag.substring(1);
            }

            if (fieldOrTag.startsWith("-")) {
                String withoutMinus = fieldOrTag.substring(1);
                if (FieldIdHelper.ALL_FIELDS.equals(withoutMinus)) {
                    allFilter = LayoutFilterFactory.getInstance().getHideAllFilter();
                } else if (REQUIRED_FIELDS.equals(withoutMinus)) {
                    requiredFilter = new HideRequired(requiredFieldAccessor);
                } else if (FieldIdHelper.ALL_CUSTOM_FIELDS.equals(withoutMinus)) {
                    // A null custom id set hides nothing.
                    Set customFieldIds = customFieldAccessor.getCustomFieldIds();
                    if (customFieldIds != null) {
                        hide.addAll(customFieldIds);
                    }
                } else {
                    hide.add(withoutMinus);
                }
            } else {
                if (fieldOrTag.startsWith("+")) {
                    fieldOrTag = fieldOrTag.substring(1);
                }
                if (FieldIdHelper.ALL_FIELDS.equals(fieldOrTag)) {
                    allFilter = LayoutFilterFactory.getInstance().getShowAllFilter();
                } else if (REQUIRED_FIELDS.equals(fieldOrTag)) {
                    // Condition false pairs with the inverted filter, so required fields resolve
                    // as kept and all others fall through.
                    requiredFilterResolveIf = false;
                    requiredFilter = new InverseFilter(new HideRequired(requiredFieldAccessor));
                } else if (FieldIdHelper.ALL_CUSTOM_FIELDS.equals(fieldOrTag)) {
                    Set customFieldIds = customFieldAccessor.getCustomFieldIds();
                    if (customFieldIds != null) {
                        show.addAll(customFieldIds);
                    }
                } else {
                    show.add(fieldOrTag);
                }
            }
        }

        assert allFilter != null;
        // Chain order: explicit hides, explicit shows, the required-field rule, then the all
        // filter.
        return new HideShowNextFilter(hide, show, new ConditionalNextFilter(requiredFilterResolveIf, requiredFilter, allFilter));
    }

    /**
     * Filters out exactly the fields the accessor reports as required.
     */
    private static final class HideRequired implements ILayoutFilter {
        protected final IRequiredFieldAccessor requiredFieldAccessor;

        public HideRequired(IRequiredFieldAccessor requiredFieldAccessor) {
            this.requiredFieldAccessor = requiredFieldAccessor;
        }

        @Override
        public boolean isFilteredOut(String fieldId) {
            return requiredFieldAccessor.isRequired(fieldId);
        }
    }
}
