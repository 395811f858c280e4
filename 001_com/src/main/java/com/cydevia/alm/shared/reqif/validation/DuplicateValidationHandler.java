/*
 * Finds which items point at the same space and document, and keeps each item's shared-document
 * collection in step. loadItemsSharingDocument asks the supplied closure for all items and
 * collects those whose configuration matches the checked item's. checkUnique compares that result
 * with the checked item's previous group. When the two differ, it rewrites the group on the
 * current members and on the members that dropped out. setAllItems supplies the item source that
 * both methods read.
 */
package com.cydevia.alm.shared.reqif.validation;

import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictCollection;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.reqif.CydeviaConfigurationData;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationData;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.ui.shared.Closure;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DuplicateValidationHandler {

    @Nullable
    private Closure<ReadOnlyStrictCollection<CanCheckUnique>> allItemsClosure;
    
    public void setAllItems(Closure<ReadOnlyStrictCollection<CanCheckUnique>> allItemsClosure) {
        this.allItemsClosure = allItemsClosure;
    }
    
    @NotNull
    public StrictList<CanCheckUnique> loadItemsSharingDocument(@NotNull CanCheckUnique checkedItem){
        StrictList<CanCheckUnique> result = new StrictListImpl<CanCheckUnique>();
        SpecificationConfigurationData checkedConfiguration = checkedItem.getConfiguration();
        CydeviaConfigurationData checkedCydeviaConfiguration = ObjectUtils.notNull(checkedConfiguration).getCydeviaConfiguration();
        // If the closure's result includes the checked item, that item matches itself and appears
        // in its own result.
        for(CanCheckUnique otherItem:ObjectUtils.notNull(allItemsClosure).execute()){
            SpecificationConfigurationData otherConfiguration = otherItem.getConfiguration();
            // Items without a configuration are skipped rather than compared.
            if(otherConfiguration != null){
                CydeviaConfigurationData otherCydeviaConfiguration = otherConfiguration.getCydeviaConfiguration();
                if(isItemsEquals(checkedCydeviaConfiguration,otherCydeviaConfiguration)){
                    result.add(otherItem);
                }
            }
        }
        return result;
    }
    
    public void checkUnique(@NotNull CanCheckUnique checkedItem){
        ReadOnlyStrictCollection<CanCheckUnique> lastSharingDocument = checkedItem.getSharesDocumentWith();
        StrictList<CanCheckUnique> sharingDocument = loadItemsSharingDocument(checkedItem);
        // The old and new groups are compared as whole collections. When they are equal, no item
        // is touched.
        if (!ObjectUtils.areEqual(lastSharingDocument,sharingDocument)){
            ReadOnlyStrictCollection<CanCheckUnique> previous = lastSharingDocument;
            ReadOnlyStrictCollection<CanCheckUnique> current = sharingDocument;
            // Every current member receives the same new collection instance, including the
            // checked item when it is present.
            for(CanCheckUnique items:current){
                items.setSharesDocumentWith(current);
            }
            // Items that were in the old group but not the new one get the old group minus the
            // checked item. For example, with old group {A,B,C}, checked item A and new group {A},
            // both B and C get {B,C}.
            for (CanCheckUnique item:previous) {
                // A fresh copy is built on each pass, so dropped-out items do not share one list
                // instance.
                StrictList<CanCheckUnique> newSharingDocument = new StrictListImpl<CanCheckUnique>(previous);
                newSharingDocument.remove(checkedItem);
                if ((item != checkedItem) && (!current.contains(item))) {
                    item.setSharesDocumentWith(newSharingDocument);
                }
            }
            
            // The checked item's group is set last. This also covers the case where the checked
            // item is missing from its own result, which the loop above would not reach.
            checkedItem.setSharesDocumentWith(sharingDocument);
        }
    }

    private boolean isItemsEquals(@NotNull CydeviaConfigurationData checkedCydeviaConfiguration,@NotNull CydeviaConfigurationData otherCydeviaConfiguration) {
        // Two configurations count as the same document only when both space and document compare
        // equal.
        if (    ObjectUtils.areEqual(checkedCydeviaConfiguration.getSpace(),otherCydeviaConfiguration.getSpace())&&
                ObjectUtils.areEqual(checkedCydeviaConfiguration.getDocument(),otherCydeviaConfiguration.getDocument())){
            return true;
        } else {
            return false;
        }
    }
}
