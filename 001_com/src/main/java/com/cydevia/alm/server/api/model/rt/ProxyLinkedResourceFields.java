/*
 * Exposes the attributes of one RT link record as typed fields. Each string attribute is a
 * ProxyStringField keyed by its enum constant's name. The two position fields also get a label
 * from the record and a back-reference to this fields object. objectFromRevision holds the
 * container object as it was at the record's revision. Every accessor returns a field made once in
 * the constructor, and get finds a field by its enum name.
 */
package com.cydevia.alm.server.api.model.rt;

import com.cydevia.alm.server.api.model.fields.AbstractFields;
import com.cydevia.alm.server.api.model.fields.ProxyModelObjectField;
import com.cydevia.alm.server.api.model.fields.ProxyStringField;
import com.cydevia.alm.server.api.model.fields.UndefinedField;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.ModelObjectField;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.model.rt.LinkedResourceFields;
import com.cydevia.alm.shared.api.model.rt.LinkedResourceFieldsEnum;
import com.cydevia.alm.shared.api.model.rt.LinkedResourcePositionField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.rt.communication.connection.links.RtLinkData;

import org.jetbrains.annotations.NotNull;

public class ProxyLinkedResourceFields extends AbstractFields implements LinkedResourceFields {
    @NotNull
    private final ProxyStringField role;
    @NotNull
    private final ProxyStringField fileName;
    @NotNull
    private final ProxyStringField branch;
    @NotNull
    private final ProxyStringField location;
    @NotNull
    private final ProxyStringField message;
    @NotNull
    private final ProxyStringField element;
    @NotNull
    private final ProxyStringField repositoryId;
    @NotNull
    private final ProxyStringField parserId;
    @NotNull
    private final ProxyLinkedResourcePositionField elementPosition;
    @NotNull
    private final ProxyLinkedResourcePositionField linkPosition;

    @NotNull
    private final ProxyStringField category;

    @NotNull
    private final ProxyModelObjectField objectFromRevision;

    
    public ProxyLinkedResourceFields(@NotNull ModelObject containerObject, @NotNull RtLinkData data, @NotNull InternalReadOnlyTransaction transaction) {
        // The superclass receives every LinkedResourceFieldsEnum constant. Each field below is
        // keyed by one constant's name, the same name get resolves with valueOf.
        super(LinkedResourceFieldsEnum.values());
        this.role = new ProxyStringField(LinkedResourceFieldsEnum.role.name(), data, transaction);        
        this.fileName = new ProxyStringField(LinkedResourceFieldsEnum.fileName.name(), data, transaction);
        this.branch =  new ProxyStringField(LinkedResourceFieldsEnum.branch.name(), data, transaction);
        this.location = new ProxyStringField(LinkedResourceFieldsEnum.location.name(), data, transaction);
        this.message = new ProxyStringField(LinkedResourceFieldsEnum.message.name(), data, transaction);
        this.element = new ProxyStringField(LinkedResourceFieldsEnum.element.name(), data, transaction);
        this.repositoryId = new ProxyStringField(LinkedResourceFieldsEnum.repositoryId.name(), data, transaction);
        this.parserId = new ProxyStringField(LinkedResourceFieldsEnum.parserId.name(), data, transaction);
        // this is passed before construction ends; linkPosition, category and objectFromRevision
        // are still unassigned here, which matters only if a position field read through it while
        // being built. The label is the record's elementPositionLabel, and a null label makes the
        // field fall back to a localized default when rendered.
        this.elementPosition = new ProxyLinkedResourcePositionField(LinkedResourceFieldsEnum.elementPosition.name(), data, data.elementPositionLabel, this, transaction);
        this.linkPosition = new ProxyLinkedResourcePositionField(LinkedResourceFieldsEnum.linkPosition.name(), data, data.linkPositionLabel, this, transaction);
        this.category = new ProxyStringField(LinkedResourceFieldsEnum.category.name(), data, transaction);
        // The revision lookup runs eagerly, once per fields object, through the container's
        // reference and the record's objectRevision. It happens even if objectFromRevision is
        // never read.
        this.objectFromRevision =  new ProxyModelObjectField(LinkedResourceFieldsEnum.objectFromRevision.name(), containerObject.getReference().getFromRevision(transaction, data.objectRevision), transaction);
    }
    
    @NotNull
    @Override
    public StringField role() {
        return role;
    }
    
    @NotNull
    @Override
    public StringField fileName() {
        return fileName;
    }
    
    @NotNull
    @Override
    public StringField branch() {
        return branch;
    }
    
    @NotNull
    @Override
    public StringField location() {
        return location;
    }
    
    @NotNull
    @Override
    public StringField message() {
        return message;
    }
    
    @NotNull
    @Override
    public StringField element() {
        return element;
    }
    
    @NotNull
    @Override
    public StringField repositoryId() {
        return repositoryId;
    }
    
    @NotNull
    @Override
    public StringField parserId() {
        return parserId;
    }
    
    @NotNull
    @Override
    public LinkedResourcePositionField elementPosition() {
        return elementPosition;
    }
    
    @NotNull
    @Override
    public LinkedResourcePositionField linkPosition() {
        return linkPosition;
    }
    
    @NotNull
    @Override
    public StringField category() {
        return category;
    }
    
    @NotNull
    @Override
    public ModelObjectField objectFromRevision() {
        return objectFromRevision;
    }
    
    @Override
    @NotNull
    public Field get(@NotNull String id) {
        try {
            // valueOf needs the exact constant name: "fileName" resolves through the constant's
            // get on this object, while "FileName" does not.
            return LinkedResourceFieldsEnum.valueOf(id).get(this);
        }
        catch (IllegalArgumentException e) {
            // Unknown ids do not throw: the IllegalArgumentException from valueOf becomes an
            // UndefinedField carrying the requested id.
            return new UndefinedField(id);
        }
    }
    
}
