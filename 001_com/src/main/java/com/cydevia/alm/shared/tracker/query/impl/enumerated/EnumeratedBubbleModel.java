/*
 * Holds the items an enumerated filter can offer, together with the current selection, and keeps
 * the inherited any/none flags in step with that selection. trySelect matches a raw value against
 * the full list. When nothing matches, it appends a new item whose label and value are both that
 * raw value and which carries the default icon, so later lookups for the same value find it.
 * select and setSelection write selectedItems and fire a notification, and merge goes through
 * trySelect. Cloning runs createClone and then configureClone, which copies the list, the
 * selection and the default icon before the base class finishes.
 */
package com.cydevia.alm.shared.tracker.query.impl.enumerated;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.tracker.query.BubbleModel;
import com.cydevia.alm.shared.tracker.query.impl.AbstractBubbleModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EnumeratedBubbleModel extends AbstractBubbleModel {
    /**
     * Grows whenever trySelect meets an unknown value; callers only ever see it through the
     * immutable copy from getFullList.
     */
    private StrictListImpl<EnumeratedBubleItem> fullList;
    /**
     * Insertion order is the order in which values were selected, and duplicates collapse because
     * item equality rests on the id alone.
     */
    protected LinkedHashSet<EnumeratedBubleItem> selectedItems = new LinkedHashSet<EnumeratedBubleItem>();
    @Nullable
    private String defaultIcon;

    /**
     * Leaves fullList null; createClone uses this constructor, and configureClone then fills the
     * fields in.
     */
    protected EnumeratedBubbleModel() {
    }

    public EnumeratedBubbleModel(@NotNull Collection<EnumeratedBubleItem> items) {
        this(items, false);
    }

    public EnumeratedBubbleModel(boolean isCustom) {
        this(new ArrayList<EnumeratedBubleItem>(), isCustom);
    }

    public EnumeratedBubbleModel(@NotNull Collection<EnumeratedBubleItem> items, boolean isCustom) {
        super(isCustom);
        this.fullList = new StrictListImpl<EnumeratedBubleItem>(items);
        // A new model starts in the any state with an empty selection.
        this.any = true;
    }

    /**
     * Returns a copy, so callers cannot change the selection without going through select or
     * setSelection and their notification.
     */
    public Set<EnumeratedBubleItem> getSelectedItems() {
        return new LinkedHashSet<EnumeratedBubleItem>(selectedItems);
    }

    public void trySelect(String enumerationValue) {
        // Subclasses may normalise the value first, and the result must be non-null because equals
        // is called on it.
        enumerationValue = transformEnumerationValue(enumerationValue);
        // The first exact, case-sensitive match wins; for example, "open" selects an item with id
        // "open" but not one with id "Open".
        for (EnumeratedBubleItem item : fullList) {
            if (enumerationValue.equals(item.getValue())) {
                select(item);
                return;
            }
        }
        EnumeratedBubleItem unresolvedItem = createUnresolvedItem(enumerationValue);        
        select(unresolvedItem);
    }
    
    protected String transformEnumerationValue(String enumerationValue) {
        return enumerationValue; //do nothing by default
    }

    private EnumeratedBubleItem createUnresolvedItem(String value) {
        EnumeratedBubleItem item = new EnumeratedBubleItem(value, value);
        item.setIcon(getDefaultIcon());
        fullList.add(item);
        return item;
    }

    @Nullable
    private String getDefaultIcon() {
        return defaultIcon;
    }

    /**
     * Set icon for items which are not listed in fullList of enumerated model, i.e. values
     * selected by {@link #trySelect(String)} for which no exact match is found in items' list.
     */
    public void setDefaultIcon(@Nullable String defaultIcon) {
        this.defaultIcon = defaultIcon;
    }

    @Override
    protected void clearValue() {
        this.selectedItems.clear();
    }

    protected void select(EnumeratedBubleItem item) {
        // Any concrete selection clears both any and none, while the not flag is left as it was.
        any = false;
        none = false;
        this.selectedItems.add(item);
        fireNotification();
    }

    public void setSelection(Collection<? extends EnumeratedBubleItem> selectedItems) {
        // Compares as sets, so the same items in a different order count as no change and fire
        // nothing.
        if (this.selectedItems.containsAll(selectedItems) && selectedItems.containsAll(this.selectedItems)) {
            return;
        }
        // An empty collection puts the model back to any; for example, setSelection of an empty
        // list gives any true and no selected items.
        this.any = selectedItems.isEmpty();
        none = false;
        this.selectedItems.clear();
        this.selectedItems.addAll(selectedItems);
        fireNotification();
    }

    protected boolean merge(EnumeratedBubbleModel anotherModel) {
        // The flags are copied first, but each trySelect below resets any and none to false, so a
        // source with selections ends up concrete. Values are added to the existing selection, not
        // swapped in, each one fires its own notification, and the result is always true.
        any = anotherModel.any;
        none = anotherModel.none;
        not = anotherModel.not;

        for(EnumeratedBubleItem enumValueToClone : anotherModel.selectedItems) {
            this.trySelect(enumValueToClone.getValue());
        }

        return true;
    }

    public ImmutableStrictList<EnumeratedBubleItem> getFullList() {
        return fullList.toImmutable();
    }

    @Override
    @NotNull
    protected BubbleModel createClone() {
        return new EnumeratedBubbleModel();
    }

    @Override
    protected BubbleModel configureClone(@NotNull BubbleModel clone) {
        // The cast holds because createClone returns this class.
        EnumeratedBubbleModel typedClone = (EnumeratedBubbleModel) clone;
        // New collections are made so the clone and the original never share a list or set; the
        // item objects themselves are shared.
        typedClone.fullList = new StrictListImpl<EnumeratedBubleItem>(fullList);
        typedClone.selectedItems = new LinkedHashSet<EnumeratedBubleItem>(selectedItems);
        typedClone.defaultIcon = defaultIcon;
        return super.configureClone(clone);
    }
}
