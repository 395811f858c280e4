/*
 * Extends the read-only transaction with write operations: configuration updaters and adding
 * custom fields or enumeration values. isReadOnly() returns false, and the two updater methods
 * check the finished flag and resolve null scope or user like their read counterparts.
 * addCustomFields and addEnumeration follow one sequence: load the stored definitions for the
 * scope and type, merge in the new entries, rebuild the whole XML document and save it back.
 * Neither of these two calls checkNotFinished().
 */
package com.cydevia.alm.server.api.transaction;

import com.cydevia.alm.server.api.config.ContextConfigurationUpdaterImpl;
import com.cydevia.alm.server.api.config.UserConfigurationUpdaterImpl;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.config.internal.ContextConfigurationUpdater;
import com.cydevia.alm.shared.api.config.internal.UserConfigurationUpdater;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.tracker.web.internal.server.EnumerationDataProvider;
import com.cydevia.alm.tracker.web.internal.shared.EnumGlobalData;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.portal.server.CustomFieldsDataProvider;
import com.cydevia.portal.shared.CustomFieldInfo;
import com.cydevia.portal.shared.CustomFieldsData;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.statusdesigner.EnumerationInfo;
import com.cydevia.portal.shared.xmlbuilder.CollectionElementBuilder;
import com.cydevia.portal.shared.xmlbuilder.XMLBuilder;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WriteTransactionImpl extends ReadOnlyTransactionImpl implements InternalWriteTransaction {

    @Override
    public boolean isReadOnly() {
        return false;
    }

    /**
     * Null scope means the global scope, through the inherited getScope.
     */
    @Override
    @NotNull
    public ContextConfigurationUpdater updateConfiguration(@Nullable Scope scope) {
        checkNotFinished();
        return new ContextConfigurationUpdaterImpl(getScope(scope));
    }

    @Override
    @NotNull
    public UserConfigurationUpdater updateUserConfiguration(@Nullable String userId) {
        checkNotFinished();
        return new UserConfigurationUpdaterImpl(getUserId(userId));
    }

    /**
     * Loads the current custom field definitions for the scope and type, merges in the new ones,
     * then saves the full list back as one XML document.
     */
    @Override
    public void addCustomFields(@NotNull IScope scope, @Nullable String typeId,
            @NotNull Collection<CustomFieldInfo> newCustomFields) {
        CustomFieldsData customFieldsData;
        customFieldsData = CustomFieldsDataProvider.loadData(scope, "custom-fields.xml",
                JSPageWidgetEnum.CFDesigner, false, typeId);
        IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
        // Standard field ids come from the WorkItem prototype key names of the data service.
        IPrototype prototype = dataService.getPrototype("WorkItem");
        Collection<String> standardFieldId = prototype.getKeyNames();

        for (CustomFieldInfo newCf : newCustomFields) {
            // a new field must clash neither with a standard field nor with an existing custom field
            boolean isValid = standardFieldId.contains(newCf.id);
            // When the id is not a standard field, existing custom field ids are compared; the
            // flag becomes true on any match.
            if (!isValid) {
                for (CustomFieldInfo existedCf : customFieldsData.customFields) {
                    if (existedCf.id.equals(newCf.id)) {
                        isValid = true;
                        break;
                    }
                }
            }
            // A true flag means a clash, so the call stops with an exception before anything is
            // saved; fields accepted earlier in the loop exist only in the loaded data.
            if (isValid) {
                throw new IllegalArgumentException("Custom field [" + newCf.name + "] with id=" + newCf.id
                        + " for type=" + typeId + " already exists");
            }
            // Added to the same list that later ids are compared with, so two new fields with the
            // same id make the second one throw.
            customFieldsData.customFields.add(newCf);
        }
        // Rebuilds the whole list as a fields element, one element written by each
        // CustomFieldInfo.
        XMLBuilder xml = new XMLBuilder("fields");
        xml.addCollection(customFieldsData.customFields, new CollectionElementBuilder() {

            @Override
            public void buildElement(Object element) {
                CustomFieldInfo cf = (CustomFieldInfo) element;
                cf.buildXML(xml);
            }
        });
        CustomFieldsDataProvider.saveCustomFieldsDataByContext(scope, xml.toString(), typeId,
                JSPageWidgetEnum.CFDesigner);
    }

    /**
     * Merges new values into the stored enumeration for the scope, type and enum id; duplicates
     * are skipped silently rather than rejected.
     */
    @Override
    public void addEnumeration(@NotNull IScope scope, @Nullable String typeId, @NotNull String enumId,
            @NotNull Collection<EnumerationInfo> newEnumValues) {
        EnumGlobalData enumGlobalData = EnumerationDataProvider.loadEnumDataByContext(scope, typeId, enumId, false);
        for (EnumerationInfo newEnumValue : newEnumValues) {
            boolean canAdd = true;
            // Ids are compared only when a stored configuration exists; otherwise every new value
            // is added, including repeated ids.
            if (enumGlobalData.existsConfiguration) {
                for (EnumerationInfo enumeration : enumGlobalData.enumerations) {
                    if (enumeration.id.equals(newEnumValue.id)) {
                        canAdd = false;
                        break;
                    }
                }
            }
            // A value with the same id as an existing or earlier new value is dropped; e.g. adding
            // ids a, a to a stored enumeration containing b gives b, a.
            if (canAdd) {
                ((ArrayList<EnumerationInfo>) enumGlobalData.enumerations).add(newEnumValue);
            }
        }
        XMLBuilder xml = new XMLBuilder("enumeration");
        xml.addCollection(enumGlobalData.enumerations, new CollectionElementBuilder() {

            @Override
            public void buildElement(Object element) {
                EnumerationInfo enumerationInfo = (EnumerationInfo) element;
                enumerationInfo.buildXML(xml);
            }
        });
        // Saves the complete rebuilt enumeration, replacing the stored document for that scope,
        // type and enum id.
        EnumerationDataProvider.saveEnumerationDataByContext(scope, xml.toString(), typeId, enumId);
    }
}
