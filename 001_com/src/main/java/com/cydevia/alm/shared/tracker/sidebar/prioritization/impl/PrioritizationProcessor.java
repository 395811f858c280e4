/*
 * Recomputes numeric priorities for items a user has reordered in a tracker sidebar list, and
 * records the new value for each item URI. Callers first load per-item data with updateData, and
 * optionally enumerations and colors. calculate then takes the moved URIs and the item they now
 * sit under, and reads neighbour priorities by index from the context's root URI order. It spreads
 * the moved items evenly across the gap and writes each value back through setValue.
 * PrioritizationRescalingOperationPacket does the same for a selection split into contiguous
 * bundles, whose outer bounds can be adjusted within checked ranges before rescale. hasChanges,
 * clearChanges and reset report, undo or drop the accumulated state.
 */
package com.cydevia.alm.shared.tracker.sidebar.prioritization.impl;

import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.tracker.sidebar.TrackerSidebarPanelContext;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.web.internal.shared.JSPriorityOption;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Calculates new priorities of reordered items and keeps their prioritization data.
 */
public class PrioritizationProcessor {
    /** Maximum possible priority. */
    public static final float MAX_PRIORITY = 1000000f;
    /**
     * Supplies the displayed root URI order and receives position and data updates. It may be null
     * at construction, but calculate, sortInstances(List), setFixedValues and the packet
     * constructor all dereference it.
     */
    final private TrackerSidebarPanelContext context;
    /**
     * Per-URI data, created lazily and merged by updateData, in insertion order. It is null before
     * the first load and after reset; the packet constructor and setValue need it to be set.
     */
    private Map<String, PrioritizationData> data;
    /**
     * Optional per-URI enumeration. When a URI has an entry, results carry a JSPriorityOption with
     * a label and icon instead of a plain string.
     */
    private Map<String, PriorityEnumeration> urisToEnumeration;
    private Map<String, String> decorationColors;
    /**
     * Scratch bounds for calculate, cleared at the start of each call and adjusted by its helpers.
     * Packets keep their own bounds per bundle.
     */
    private Float topPriority;
    private Float bottomPriority;
    private String prioritizationModeField;
    /**
     * Spacing used to invent a missing bound as (moved items + 1) times this value; for example, 3
     * items with increment 10 give a gap of 40.
     */
    private final int prioritizationIncrement;
    @NotNull
    private StrictListImpl<String> readOnlyWIs = new StrictListImpl<String>();

    public PrioritizationProcessor(@Nullable TrackerSidebarPanelContext context, @NotNull String prioritizationModeField, int prioritizationIncrement) {
        this.context = context;
        setPrioritizationModeField(prioritizationModeField);
        this.prioritizationIncrement = prioritizationIncrement;
    }

    /**
     * Incoming entries overwrite existing ones with the same URI, and entries absent from the new
     * map are kept. The read-only list is swapped rather than merged.
     */
    public void updateData(@NotNull Map<String, PrioritizationData> data, @NotNull StrictListImpl<String> readOnlyWIs) {
        this.readOnlyWIs = readOnlyWIs;
        if (this.data == null) {
            this.data = new LinkedHashMap<String, PrioritizationData>();
        }
        this.data.putAll(data);
    }

    /**
     * True as soon as a single item is read-only.
     */
    public boolean isReadOnly() {
        return !readOnlyWIs.isEmpty();
    }

    @NotNull
    public StrictListImpl<String> getReadOnlyWIs() {
        return readOnlyWIs;
    }

    /**
     * Returns null both when nothing is loaded and when the URI has no entry.
     */
    @Nullable
    public PriorityValue getData(String uri) {
        if (data != null && data.get(uri) != null) {
            return data.get(uri).getValue();
        }
        return null;
    }

    @NotNull
    public String getFieldName() {
        return prioritizationModeField;
    }

    /**
     * Passes the nullable result through ObjectUtils.notNull, for callers that need a value, such
     * as the neighbour lookups in calculate.
     */
    @NotNull
    public PriorityValue getDataWithNullCheck(String existingUriData) {
        PriorityValue priorityData = getData(existingUriData);
        return ObjectUtils.notNull(priorityData);
    }

    /**
     * True only for URIs loaded through updateData with a non-null entry. False before the first
     * load and after reset.
     */
    public boolean wasRequested(@NotNull String uri) {
        if (data == null) {
            return false;
        }
        if (data.get(uri) != null) {
            return true;
        }

        return false;
    }

    /**
     * Rescaling plan for a selection. The constructor splits the selected URIs into bundles, each
     * a contiguous run in root order bounded by the priorities of its unselected neighbours.
     * Callers may query and change the outer bounds, then call rescale. It reads the outer data,
     * enumerations and increment.
     */
    public class PrioritizationRescalingOperationPacket {
        @NotNull
        private final List<PriorityBundle> bundles;
        /**
         * Whether the selection starts at the top or ends at the bottom of the list. Only then may
         * that outer bound be queried as a range or set.
         */
        private boolean canChangeTopPriority;
        private boolean canChangeBottomPriority;
        /**
         * When true, bundles also split where the label changes, and every selected item must
         * share one enumeration.
         */
        private final boolean keepEnumerations;

        public PrioritizationRescalingOperationPacket(@NotNull List<String> uris, boolean keepEnumerations) {
            this.keepEnumerations = keepEnumerations;
            // An empty selection has no first or last item for setupCanChangePriority.
            if (uris.size() == 0) {
                throw new IllegalArgumentException("size of uris cannot be 0");
            }
            List<String> allUris = context.getRootUris();

            setupCanChangePriority(uris, allUris);

            PriorityBundle bundle = new PriorityBundle();
            String lastGroup = null;
            PriorityEnumeration lastEnumeration = null;
            bundles = new ArrayList<>();
            bundles.add(bundle);
            // Each selected item joins the current bundle. An unselected item before any selected
            // one sets the bundle's top, and later ones overwrite it, so the nearest wins. An
            // unselected item after selected ones closes the bundle with its priority as bottom
            // and opens a new bundle topped by the same value. Example: A 90, B 80, C 70, D 60, E
            // 50 with B and C selected gives bundle [B, C], top 90, bottom 60.
            for (String uri : allUris) {
                PrioritizationData prioritizationData = data.get(uri);
                PriorityEnumeration enumeration = getEnumeration(uri);
                // Items with no loaded data are skipped: they neither bound a bundle nor join one.
                if (prioritizationData == null) {
                    continue;
                }
                PriorityValue value = prioritizationData.getValue();
                boolean sameGroups = JSSharedUtil.areEqual(lastGroup, value != null ? value.getLabel() : null);
                boolean isContained = uris.contains(uri);
                // Each selected item's enumeration must equal the previous selected one's. The
                // first selected item only records it.
                if (keepEnumerations && isContained) {
                    if (lastEnumeration != null) {
                        if (!JSSharedUtil.areEqual(lastEnumeration, enumeration)) {
                            throw new IllegalStateException("Cannot keep enumeration, because of different priorities enum");
                        }
                    }
                    lastEnumeration = enumeration;
                }
                // A label change between consecutive data-bearing items starts a fresh bundle with
                // no bounds; setupBundleTopPriority later derives its top. No split happens while
                // lastGroup is null.
                if (keepEnumerations && lastGroup != null) {
                    if (!sameGroups) {
                        bundle = new PriorityBundle();
                        bundles.add(bundle);
                    }
                }
                lastGroup = value != null ? value.getLabel() : null;
                if (!isContained && bundle.uris.isEmpty()) {
                    if (value != null) {
                        bundle.topPriority = value.getPriority();
                    }
                    continue;
                }
                if (isContained) {
                    bundle.uris.add(uri);
                } else {
                    if (value != null) {
                        bundle.bottomPriority = value.getPriority();
                    }
                    bundle = new PriorityBundle();
                    bundles.add(bundle);
                    if (value != null) {
                        bundle.topPriority = value.getPriority();
                    }
                }
            }

            // Bundles that received no selected item, such as the one opened after the last run,
            // are dropped. Later lookups take the first URI of the first or last bundle.
            for (Iterator<PriorityBundle> iterator = bundles.iterator(); iterator.hasNext();) {
                PriorityBundle priorityBundle = iterator.next();
                if (priorityBundle.uris.isEmpty()) {
                    iterator.remove();
                }
            }
            for (PriorityBundle priorityBundle : bundles) {
                setupBundlePriority(priorityBundle);
            }
        }

        /**
         * Bottom is resolved first because the incremented fallback for top adds to
         * bundle.bottomPriority. With both bounds set, base is the bottom and part is the upward
         * step.
         */
        private void setupBundlePriority(PriorityBundle priorityBundle) {
            Float bottomPriority = setupBundleBottomPriority(priorityBundle);
            Float topPriority = setupBundleTopPriority(priorityBundle);
            Float part = getPart(priorityBundle.uris, topPriority, bottomPriority);
            Float base = bottomPriority != null ? bottomPriority : topPriority;
            priorityBundle.bundlePart = part;
            priorityBundle.bundleBase = base;
        }

        /**
         * Uses the order of uris as given, not root order, so the caller's first and last entries
         * decide. A URI missing from allUris gives index -1 and false.
         */
        private void setupCanChangePriority(@NotNull List<String> uris, @NotNull List<String> allUris) {
            canChangeTopPriority = allUris.indexOf(uris.get(0)) == 0;
            canChangeBottomPriority = allUris.indexOf(uris.get(uris.size() - 1)) == allUris.size() - 1;
        }

        /**
         * Upper limit for a new top bound. Without enumerations it is MAX_PRIORITY. With them it
         * is MAX_PRIORITY only when the top item is in the first enumeration level, and otherwise
         * the current top, so the item cannot climb into a higher level.
         */
        public float getTopMaxValue() {
            checkCanChangeTopPriority();
            if (!keepEnumerations) {
                return MAX_PRIORITY;
            }
            int index = getPriorityIndexOfTopBundle();
            if (index == 0) {
                return MAX_PRIORITY;
            }
            return bundles.get(0).topPriority;
        }

        /**
         * Lower limit for a new top bound. It is 0 when a single bundle runs to the list bottom
         * and, with enumerations, its item is in the last level. Otherwise it is the first
         * bundle's bottom bound.
         */
        public float getTopMinValue() {
            checkCanChangeTopPriority();
            if (keepEnumerations) {
                String uri = getWiUriFromLastBundle();
                PriorityEnumeration enumeration = getEnumerationWhenKeepEnum(uri);
                int index = getEnumIndexOfGivenPriority(uri, enumeration);
                if (canChangeBottomPriority && index == enumeration.enums.size() - 1 && bundles.size() == 1) {
                    return 0f;
                }
            } else if (canChangeBottomPriority && bundles.size() == 1) {
                return 0f;
            }
            return bundles.get(0).bottomPriority;
        }

        private String getWiUriFromLastBundle() {
            return bundles.get(bundles.size() - 1).uris.get(0);
        }

        /**
         * Maps the item's current priority to its nearest enumeration level and returns that
         * level's index in the enumeration list.
         */
        private int getEnumIndexOfGivenPriority(@NotNull String existingUriData, @NotNull PriorityEnumeration enumeration) {
            PriorityValue priorityData = getDataWithNullCheck(existingUriData);
            PriorityValue priority = getNearestPriorityEnum(existingUriData, priorityData.getPriority());
            int index = enumeration.enums.indexOf(priority);
            return index;
        }

        /**
         * Upper limit for a new bottom bound. It is MAX_PRIORITY when a single bundle spans from
         * the list top or, with enumerations, its top item is in the first level. Otherwise it is
         * the last bundle's top.
         */
        public float getBottomMaxValue() {
            checkCanChangeBottomPriority();
            if (keepEnumerations) {
                int index = getPriorityIndexOfTopBundle();
                if (canChangeBottomPriority && bundles.size() == 1 && index == 0) {
                    return MAX_PRIORITY;
                }
            }
            if (!keepEnumerations && bundles.size() == 1 && canChangeTopPriority) {
                return MAX_PRIORITY;
            }
            return bundles.get(bundles.size() - 1).topPriority;
        }

        /**
         * Lower limit for a new bottom bound. It is 0 without enumerations, or when the last
         * bundle's first item is in the last level. Otherwise it is the current bottom.
         */
        public float getBottomMinValue() {
            checkCanChangeBottomPriority();
            if (!keepEnumerations) {
                return 0f;
            }
            String uri = getWiUriFromLastBundle();
            PriorityEnumeration enumeration = getEnumerationWhenKeepEnum(uri);
            int index = getEnumIndexOfGivenPriority(uri, enumeration);
            if (index == enumeration.enums.size() - 1) {
                return 0f;
            }
            return bundles.get(bundles.size() - 1).bottomPriority;
        }

        @NotNull
        private PriorityEnumeration getEnumerationWhenKeepEnum(@NotNull String uri) {
            if (!keepEnumerations) {
                throw new IllegalStateException("Method can be called only when keepEnumeration is true");
            }
            PriorityEnumeration enumeration = getEnumeration(uri);
            if (enumeration == null) {
                throw new IllegalStateException("Enumeration cannot be null when keepEnumeration is true");
            }
            return enumeration;
        }

        private int getPriorityIndexOfTopBundle() {
            String uri = bundles.get(0).uris.get(0);
            PriorityEnumeration enumeration = getEnumerationWhenKeepEnum(uri);
            int index = getEnumIndexOfGivenPriority(uri, enumeration);
            return index;
        }

        private void checkCanChangeTopPriority() {
            if (!canChangeTopPriority) {
                throw new UnsupportedOperationException("Cannot get value, because top priority cannot be changed");
            }
        }

        private void checkCanChangeBottomPriority() {
            if (!canChangeBottomPriority) {
                throw new UnsupportedOperationException("Cannot get value, because bottom priority cannot be changed");
            }
        }

        public float getTopPriorityValue() {
            return bundles.get(0).topPriority;
        }

        public float getBottomPriorityValue() {
            return bundles.get(bundles.size() - 1).bottomPriority;
        }

        public boolean canChangeTopPriority() {
            return canChangeTopPriority;
        }

        public boolean canChangeBottomPriority() {
            return canChangeBottomPriority;
        }

        public void setTopPriorityValue(float value) throws IllegalStateException {
            if (!canChangeTopPriority) {
                throw new IllegalStateException("Cannot setTopPriorityValue");
            }
            // Both getters recheck changeability. After the new bound is stored, only the step
            // changes, because setupBundlePriority keeps bounds that are already set.
            checkInRange(getTopMinValue(), getTopMaxValue(), value);
            PriorityBundle bundle = bundles.get(0);
            bundle.topPriority = value;
            setupBundlePriority(bundle);
        }

        public void setBottomPriorityValue(float value) throws IllegalStateException {
            if (!canChangeBottomPriority) {
                throw new IllegalStateException("Cannot setBottomPriorityValue");
            }
            checkInRange(getBottomMinValue(), getBottomMaxValue(), value);
            PriorityBundle bundle = bundles.get(bundles.size() - 1);
            bundle.bottomPriority = value;
            setupBundlePriority(bundle);
        }

        /**
         * Both ends are inclusive, so 0 passes when the minimum is 0.
         */
        private void checkInRange(float minValue, float maxValue, float value) throws IllegalStateException {
            if (maxValue >= value && value >= minValue) {
                return;
            }

            throw new IllegalStateException("Value " + value + " is not between " + minValue + " and " + maxValue);
        }

        /**
         * Reverses each bundle in place so its lowest item comes first, matching base + (i+1)*part
         * climbing from the bottom bound. A second call would see the original order again.
         * Example: [B, C] with bottom 60 and part 10 gives C 70, B 80.
         */
        @NotNull
        public LinkedHashMap<String, Object> rescale() {
            LinkedHashMap<String, Object> result = new LinkedHashMap<String, Object>();
            for (PriorityBundle priorityBundle : bundles) {
                Collections.reverse(priorityBundle.uris);
                result.putAll(recalculatePriorities(priorityBundle.uris, priorityBundle.bundlePart, priorityBundle.bundleBase));
            }
            return result;
        }

        /**
         * An existing top is kept. Otherwise the first, highest-placed item decides: with
         * enumerations, getPreviousPriority of its value; if that is null or enumerations are off,
         * bottom + (n+1)*increment. Example: bottom 60, two items, increment 10 gives 90.
         */
        private Float setupBundleTopPriority(PriorityBundle bundle) {
            if (bundle.topPriority != null) {
                // continue
            } else if (bundle.uris.size() > 0) {
                String uri = bundle.uris.get(0);
                PriorityValue value = getDataWithNullCheck(uri);
                if (keepEnumerations) {
                    PriorityEnumeration priorityEnumeration = urisToEnumeration.get(uri);
                    PriorityValue previousPriority = priorityEnumeration.getPreviousPriority(value.getPriority());
                    if (previousPriority == null) {
                        bundle.topPriority = getIncrementedBundleTopPriority(bundle);
                    } else {
                        bundle.topPriority = previousPriority.getPriority();
                    }
                } else {
                    bundle.topPriority = getIncrementedBundleTopPriority(bundle);
                }
            }
            return bundle.topPriority;
        }

        private float getIncrementedBundleTopPriority(PriorityBundle bundle) {
            return bundle.bottomPriority + (bundle.uris.size() + 1) * prioritizationIncrement;
        }

        /**
         * With enumerations, takes the first entry in list order whose priority does not exceed
         * the last item's value; the labelled break exits once one is found. Without enumerations,
         * it takes that item's value or 0. A bound still null afterwards becomes 0.
         */
        private Float setupBundleBottomPriority(PriorityBundle bundle) {
            name: if (bundle.bottomPriority != null) {
                // continue
            } else if (bundle.uris.size() > 0) {
                String uri = bundle.uris.get(bundle.uris.size() - 1);
                PriorityValue value = getData(uri);
                if (keepEnumerations) {
                    PriorityEnumeration priorityEnumeration = urisToEnumeration.get(uri);
                    for (PriorityValue enumValue : priorityEnumeration.enums) {
                        if (value != null && enumValue.getPriority() <= value.getPriority()) {
                            bundle.bottomPriority = enumValue.getPriority();
                            break name;
                        }
                    }
                } else {
                    bundle.bottomPriority = value != null ? value.getPriority() : 0;
                }
            }
            if (bundle.bottomPriority == null) {
                bundle.bottomPriority = 0f;
            }
            return bundle.bottomPriority;
        }

        public boolean keepEnumerations() {
            return keepEnumerations;
        }
    }

    /**
     * Throws IllegalArgumentException for an empty list, and IllegalStateException when
     * enumerations must be kept but differ.
     */
    public PrioritizationRescalingOperationPacket prepareRescalingOperation(@NotNull List<String> uris, boolean keepEnumerations) {
        return new PrioritizationRescalingOperationPacket(uris, keepEnumerations);
    }

    @NotNull
    public Map<String, Object> calculate(@NotNull List<String> uris, @Nullable String referenceUri) {
        List<String> allUris = context.getRootUris();

        List<String> sortedInstances = sortInstances(uris, allUris);
        // Reversed so index 0 is the lowest item; recalculatePriorities counts upward from the
        // bottom bound.
        Collections.reverse(sortedInstances);
        topPriority = null;
        bottomPriority = null;
        if (referenceUri != null) {
            topPriority = getDataWithNullCheck(referenceUri).getPriority();
            int indexOfReferenceUri = allUris.indexOf(referenceUri);
            // Example: reference at index 2 with three moved items at 3 to 5 puts the bottom
            // neighbour at 6.
            int indexOfBottomNode = indexOfReferenceUri + sortedInstances.size() + 1;
            if (allUris.size() > indexOfBottomNode) {
                bottomPriority = getDataWithNullCheck(allUris.get(indexOfBottomNode)).getPriority();
            } else {
                // no item below the moved items, so the bottom priority is calculated from the reference item
                setupLowestPriority(sortedInstances);
            }

            // Equal bounds would make part 0 and give every item the same priority, so the range
            // is widened upward.
            if (checkBetweenSamePriorities()) {
                processItemsBetweenSamePriorities(allUris, sortedInstances, indexOfReferenceUri);
            }
        } else {
            // With no reference the block fills indices 0 to n-1, so index n is the first item
            // below it.
            bottomPriority = getDataWithNullCheck(allUris.get(sortedInstances.size())).getPriority();
            setupHighestTopPriority(sortedInstances);
        }

        Float part = getPart(sortedInstances, topPriority, bottomPriority);
        Float base = bottomPriority != null ? bottomPriority : topPriority;
        Map<String, Object> result = recalculatePriorities(sortedInstances, part, base);

        return result;
    }

    private void setupLowestPriority(@NotNull List<String> sortedInstances) {
        // Clamped at zero: top 15 with 3 items and increment 10 gives 15 - 40, which becomes 0.
        bottomPriority = topPriority - (sortedInstances.size() + 1) * prioritizationIncrement;
        if (bottomPriority < 0) {
            bottomPriority = 0f;
        }
    }

    private boolean checkBetweenSamePriorities() {
        return topPriority.equals(bottomPriority);
    }

    private void processItemsBetweenSamePriorities(@NotNull List<String> allUris, @NotNull List<String> sortedInstances, int indexOfReferenceUri) {
        // Walks up from the reference item. Each item with the same priority is appended, so it is
        // rescaled too and stays above the moved ones. The first differing priority becomes the
        // new top, and reaching index 0 invents the top from the bottom instead.
        for (int topIndex = indexOfReferenceUri; topIndex > -1; topIndex--) {
            String extraPriorityUri = allUris.get(topIndex);
            Float extraPriorityValue = getDataWithNullCheck(extraPriorityUri).getPriority();
            if (topPriority.equals(extraPriorityValue)) {
                sortedInstances.add(extraPriorityUri);
                if (topIndex - 1 < 0) {
                    setupHighestTopPriority(sortedInstances);
                }
            } else {
                topPriority = getDataWithNullCheck(extraPriorityUri).getPriority();
                break;
            }
        }
    }

    private void setupHighestTopPriority(@NotNull List<String> sortedInstances) {
        // Capped: bottom 999990 with 1 item and increment 10 gives 1000010, which becomes
        // MAX_PRIORITY.
        topPriority = bottomPriority + (sortedInstances.size() + 1) * prioritizationIncrement;
        if (topPriority > MAX_PRIORITY) {
            topPriority = MAX_PRIORITY;
        }
    }

    /**
     * Example: bottom 10, top 50 and 3 items give part 10, so 20, 30, 40. A part of at least 1
     * rounds to whole numbers. A smaller part is truncated to three decimals so the values stay
     * distinct: base 5, part 0.25 gives 5.25, 5.5, 5.75.
     */
    private Map<String, Object> recalculatePriorities(@NotNull List<String> sortedInstances, @NotNull Float part, @NotNull Float base) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();

        for (int i = 0; i < sortedInstances.size(); i++) {
            String uri = sortedInstances.get(i);
            float newPriority = base + ((i + 1) * part);
            // part can be less than 1, if top and bottom are equal
            float priority = (float) (part >= 1 ? Math.round(newPriority) : ((int) (newPriority * 1000)) / 1000.0d);

            updateDataAndResult(result, uri, priority, new PriorityValue(priority, null, null, null));
        }
        return result;
    }

    /**
     * Every URI gets the same priority and label, with no spacing.
     */
    private Map<String, Object> calculateFixedValue(@NotNull List<String> uris, PriorityValue fixedValue) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        for (String uri : uris) {
            updateDataAndResult(result, uri, fixedValue.getPriority(), fixedValue);
        }
        return result;
    }

    /**
     * Items with an enumeration get a JSPriorityOption, others a shortened string; data is updated
     * either way.
     */
    private void updateDataAndResult(Map<String, Object> result, String uri, float priority, PriorityValue newPriorityValue) {
        if (urisToEnumeration != null && urisToEnumeration.get(uri) != null) {
            updateValueDataFromEnumeration(priority, result, uri);
        } else {
            setValue(uri, newPriorityValue);
            result.put(uri, shortenPriority(priority + ""));
        }
    }

    /**
     * Label, icon and color come from the level nearest the new number, so crossing a level
     * boundary also changes the label.
     */
    private void updateValueDataFromEnumeration(Float priority, Map<String, Object> result, String uri) {

        JSPriorityOption value = new JSPriorityOption();
        value.priorityValue = shortenPriority(priority + "");
        result.put(uri, value);

        PriorityValue nearestPriorityEnum = getNearestPriorityEnum(uri, priority);
        value.iconURL = nearestPriorityEnum.getIcon();
        value.name = nearestPriorityEnum.getLabel();

        setValue(uri, new PriorityValue(priority, nearestPriorityEnum.getLabel(), nearestPriorityEnum.getColor(), nearestPriorityEnum.getIcon()));

        if (prioritizationModeField.equals("priority")) {
            decorationColors.put(uri, nearestPriorityEnum.getColor());
        }
    }

    /**
     * The URI must already be in data, loaded by updateData; otherwise get returns null and this
     * throws NullPointerException.
     */
    public void setValue(@NotNull String uri, @Nullable PriorityValue value) {
        data.get(uri).setCurrentValue(value);
    }

    @NotNull
    private PriorityValue getNearestPriorityEnum(@NotNull String uri, float priority) {
        if (urisToEnumeration == null) {
            return new PriorityValue(priority, null, null, null);
        } else {
            PriorityEnumeration priorityEnumeration = urisToEnumeration.get(uri);
            if (priorityEnumeration == null || priorityEnumeration.enums == null || priorityEnumeration.enums.isEmpty()) {
                return new PriorityValue(priority, null, null, null);
            }
            for (PriorityValue value : priorityEnumeration.enums) {
                if (priority >= value.getPriority()) {
                    return value;
                }
            }
            return priorityEnumeration.enums.get(priorityEnumeration.enums.size() - 1);
        }
    }

    @NotNull
    public String shortenPriority(@NotNull String priority) {
        if (priority.contains(".")) {
            while (priority.endsWith("0")) {
                if (priority.endsWith(".0")) {
                    return priority;
                }
                priority = priority.substring(0, priority.length() - 1);
            }
        } else {
            priority = priority + ".0";
        }
        return priority;
    }

    @NotNull
    private Float getPart(@NotNull List<String> uris, Float topPriority, Float bottomPriority) {
        Float part = null;
        if (topPriority == null) {
            part = new Float(1f);
        } else if (bottomPriority == null) {
            part = new Float(-1f);
        } else {
            float difference = topPriority - bottomPriority;
            part = difference / (uris.size() + 1);
        }
        return part;
    }

    @NotNull
    private List<String> sortInstances(@NotNull List<String> uris, @NotNull List<String> rootUris) {
        List<String> result = new ArrayList<>();
        for (String uri : rootUris) {
            if (uris.contains(uri)) {
                result.add(uri);
            }
        }
        return result;
    }

    @NotNull
    public List<String> sortInstances(@NotNull List<String> uris) {
        return sortInstances(uris, context.getRootUris());
    }

    /**
     * True if any loaded entry reports a modification.
     */
    public boolean hasChanges() {
        if (data == null) {
            return false;
        }
        Collection<PrioritizationData> values = data.values();
        for (PrioritizationData value : values) {
            if (value.isModified()) {
                return true;
            }
        }
        return false;
    }

    public Map<String, PrioritizationData> getData() {
        return data;
    }

    @Nullable
    public String getColor(@NotNull String uri) {
        if (decorationColors == null) {
            return null;
        }
        return decorationColors.get(uri);
    }

    public void updateUrisToEnumeration(@NotNull Map<String, PriorityEnumeration> urisToEnumeration) {
        this.urisToEnumeration = urisToEnumeration;
    }

    @Nullable
    public PriorityEnumeration getEnumeration(@NotNull String uri) {
        if (urisToEnumeration == null) {
            return null;
        }
        return urisToEnumeration.get(uri);
    }

    public void updateDecorationColors(@NotNull Map<String, String> decorationColors) {
        this.decorationColors = decorationColors;
    }

    /**
     * Resets each entry in place, keeping the entries themselves.
     */
    public void clearChanges() {
        if (data == null) {
            return;
        }
        Collection<PrioritizationData> values = data.values();
        for (PrioritizationData prioritizationData : values) {
            prioritizationData.reset();
        }
    }

    /**
     * Keeps readOnlyWIs and the mode field; only the loaded maps are dropped.
     */
    public void reset() {
        data = null;
        urisToEnumeration = null;
        decorationColors = null;
    }

    /**
     * The reference is found from current values before calculateFixedValue overwrites the moved
     * items' values.
     */
    public void setFixedValues(List<String> uris, PriorityValue value) {
        String referenceUri = findReferenceUri(value);
        Map<String, Object> priorityValues = calculateFixedValue(uris, value);
        context.updateSelectedNodesPosition(uris, referenceUri);
        context.updateItemsData(priorityValues, prioritizationModeField);
    }

    /**
     * Last position in root order whose priority is at least the fixed value: 90, 70, 50 with a
     * fixed value of 60 gives index 1. Returns null when all are lower or none are loaded.
     */
    private String findReferenceUri(PriorityValue value) {
        List<String> rootUris = context.getRootUris();
        int position = -1;
        for (int i = 0; i < rootUris.size(); i++) {
            String uri = rootUris.get(i);
            PriorityValue data = this.getData(uri);
            if (data != null && data.getPriority() >= value.getPriority()) {
                position = i;
            }
        }
        String referenceUri = null;
        if (position >= 0) {
            referenceUri = rootUris.get(position);
        }
        return referenceUri;
    }

    /**
     * An empty list yields true.
     */
    public boolean hasEnumerations(@NotNull List<String> uris) {
        for (String uri : uris) {
            if (getEnumeration(uri) == null) {
                return false;
            }
        }
        return true;
    }

    public void setPrioritizationModeField(String prioritizationModeField) {
        this.prioritizationModeField = prioritizationModeField;
    }

}
