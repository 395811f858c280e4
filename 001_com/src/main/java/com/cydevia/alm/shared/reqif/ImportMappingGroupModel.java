/*
 * Models one import mapping group, in which the ReqIF type stays fixed and the Cydevia work item
 * type is chosen from a combo. The Cydevia and ReqIF type getters map onto the base class's
 * variable-side and fixed-side ids, and type selection fills in the Cydevia attributes. The view
 * it creates puts the fixed type label on the left and the type combo on the right.
 */
package com.cydevia.alm.shared.reqif;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.reqif.metadata.AttributeMetadata;
import com.cydevia.alm.shared.reqif.metadata.TypeMetadata;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Mapping group for import: the ReqIF type is the fixed side and the Cydevia work item type is
 * the one the user selects.
 */
public class ImportMappingGroupModel extends AbstractMappingGroupModel {
    
    private static final long serialVersionUID = 1L;
    
    @SuppressWarnings("unused")
    private ImportMappingGroupModel() { }
    
    public ImportMappingGroupModel(@NotNull String reqIfTypeId, @Nullable String cydeviaTypeId) {
        super(reqIfTypeId, cydeviaTypeId);
    }
    
    @Override
    public boolean isForImport() {
        return true;
    }
    
    @Override
    protected void handleVariableTypeSelection(@NotNull ReadOnlyStrictList<AttributeMetadata> result) {
        initializeCydeviaAttributes(result);
    }
    
    @Override
    public @Nullable String getCydeviaTypeId() {
        return getVariableSideTypeId();
    }
    
    @Override
    public @Nullable String getReqIfTypeId() {
        return getFixedSideTypeId();
    }
    
    /**
     * A group counts as a heading when the fixed ReqIF type id ends in "_no_text", or when the
     * fixed type's label equals the localized heading label or the literal "Heading". This assumes
     * init data with a fixed type has been set.
     */
    public boolean isHeading() {
        if (getFixedSideTypeId().endsWith("_no_text") ||
                getInitData().getFixedType().getType().getLabel().equals(Localization.getString("reqif.headingLabel")) ||
                getInitData().getFixedType().getType().getLabel().equals("Heading")) {
            return true;
        }
        else
        {
            return false;
        }
    }
    @Override
    
    @NotNull
    protected AbstractMappingGroupView createView(@NotNull UiContext context) {
        return new AbstractMappingGroupView(this, context) {
            
            @Override
            protected @NotNull SharedWidget getLeftWidget() {
                // Left and right follow the import direction: the ReqIF type is shown as fixed
                // text, and the Cydevia type is chosen in the combo.
                return fixedTypeLabel;
            }
            
            @Override
            protected @NotNull SharedWidget getRightWidget() {
                return variableTypeCombo;
            }
            
            @Override
            protected @NotNull String getArrowUrl() {
                return "/cydevia/ria/images/leftright.png";
            }
            
            @Override
            protected @NotNull String getSelectTypePrompt(@NotNull SharedLocalization localization) {
                return localization.getString("dialog.reqif.mainConfiguration.selectCydeviaType");
            }
            
            @Override
            protected @NotNull String getNoTypeError(@NotNull SharedLocalization localization) {
                return localization.getString("dialog.reqif.mainConfiguration.noWorkItemTypeError");
            }
        };
    }
    
    @Override
    public @NotNull AbstractMappingGroupModel duplicate() {
        // Builds the copy with the private constructor and assigns only the mappings and both type
        // ids; no other fields are set here.
        ImportMappingGroupModel result = new ImportMappingGroupModel();
        result.attributeMappings = this.attributeMappings;
        result.fixedSideTypeId = this.fixedSideTypeId;
        result.selectableSideTypeId = this.selectableSideTypeId;
        return result;
    }
    
    @Override
    protected void initializeFixedSide(@NotNull TypeMetadata result) {
        // The fixed side holds the ReqIF attributes; they are initialized together with the init
        // data's compatible types and its update-metadata flag.
        initializeReqIfAttributes(result.getContent(), getInitData().getCompatibleTypes(), getInitData().isUpdateMetadata());
        
    }
}
