/*
 * Wraps a MetadataResult and an AttributeMap together with an import/export flag and answers the
 * direction-dependent questions, so callers ask for fixed or variable types without checking the
 * direction themselves. The fixed and variable type lists are always the two opposite sides of the
 * result, and the compatible-types data always comes from the fixed side.
 */
package com.cydevia.alm.shared.reqif;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.reqif.metadata.AttributeMap;
import com.cydevia.alm.shared.reqif.metadata.CompatibleTypesData;
import com.cydevia.alm.shared.reqif.metadata.MetadataResult;
import com.cydevia.alm.shared.reqif.metadata.TypeMetadata;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Maps ReqIF and Cydevia metadata onto "fixed" and "variable" sides according to the direction.
 * For import the ReqIF side is fixed; for export the Cydevia side is fixed.
 */
public class MetadataInformation {
    
    @NotNull
    private final MetadataResult metadataResult;
    
    @NotNull
    private final AttributeMap attributeMap;
    
    /**
     * True makes the ReqIF metadata the fixed side; false makes the Cydevia metadata fixed.
     */
    private final boolean forImport;
    
    public MetadataInformation(@NotNull MetadataResult metadataResult, @NotNull AttributeMap attributeMap, boolean forImport) {
        this.metadataResult = metadataResult;
        this.attributeMap = attributeMap;
        this.forImport = forImport;
    }
    
    @NotNull
    public ImmutableStrictList<TypeMetadata> getFixedTypes() {
        return this.forImport ? this.metadataResult.getReqIfMetadata().getTypeMetadatas() : this.metadataResult.getCydeviaMetadata().getTypeMetadatas();
    }
    
    @NotNull
    public ImmutableStrictList<TypeMetadata> getVariableTypes() {
        return this.forImport ? this.metadataResult.getCydeviaMetadata().getTypeMetadatas() : this.metadataResult.getReqIfMetadata().getTypeMetadatas();
    }
    
    @NotNull
    public CompatibleTypesData getCompatibleTypes() {
        return this.forImport ? this.metadataResult.getReqIfMetadata().getCompatibleTypesData() : this.metadataResult.getCydeviaMetadata().getCompatibleTypesData();
    }
    
    /**
     * Scans the fixed types in order and returns the first one whose type id equals the argument,
     * or null if none matches. For export, for example, the search runs over the Cydevia types.
     */
    @Nullable
    public TypeMetadata getFixedType(@NotNull String fixedTypeId) {
        for (TypeMetadata typeMetadata : this.getFixedTypes()) {
            if (typeMetadata.getType().getId().equals(fixedTypeId)) {
                return typeMetadata;
            }
        }
        return null;
    }
    
    @NotNull
    public AttributeMap getAttributeMap() {
        return this.attributeMap;
    }
    
    @NotNull
    public MetadataResult getMetadataResult() {
        return this.metadataResult;
    }
}
