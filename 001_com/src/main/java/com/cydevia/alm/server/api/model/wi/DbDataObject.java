/*
 * Wraps a DataObject with its persistence prototype and an optional revision. getValue looks up
 * the key's declared type from the prototype, trying standard keys first and then custom fields
 * when the prototype allows them. When that type is the Text primitive, the stored string becomes
 * a Text object, HTML or plain according to its prefix; other values pass through unchanged.
 */
package com.cydevia.alm.server.api.model.wi;

import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.object.DataObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of {@link IDbDataObject}.
 */
public class DbDataObject extends DataObject implements IDbDataObject {

    private static final long serialVersionUID = 1L;

    @NotNull
    private final IPrototype prototype;

    /**
     * Stays null until setRevision is called.
     */
    @Nullable
    private Long revision;

    /**
     * Constructor.
     * 
     * @param id of this data object
     * @param prototype of this data object
     */
    public DbDataObject(@Nullable SubterraURI id, @NotNull IPrototype prototype) {
        super(id, prototype.getUri());
        this.prototype = prototype;
    }

    public void setRevision(@Nullable Long revision) {
        this.revision = revision;
    }

    @Override
    @Nullable
    public Long getRevision() {
        return this.revision;
    }

    @Override
    public Object getValue(@Nullable String key) {
        if (key == null) {
            return null;
        }

        Object value = super.getValue(key);
        
        IType fieldType = null;
        // If neither branch finds a type, fieldType stays null and the raw value is returned.
        if (prototype.isKeyDefined(key)) {
            // Standard field.
            fieldType = prototype.getKeyType(key);
        } else if (prototype.allowsCustomFields()) {
            // Custom field.
            ICustomField customFieldPrototype = prototype.getCustomFieldPrototype(key);
            if (customFieldPrototype != null) {
                fieldType = customFieldPrototype.getType();
            }
        }
        
        if (fieldType instanceof IPrimitiveType) {
            IPrimitiveType primitiveType = (IPrimitiveType) fieldType;
            String typeName = primitiveType.getTypeName();
            // The match is on the fully qualified name of Text, and the cast below assumes the
            // stored value is a String.
            if (Text.class.getName().equals(typeName)) {
                return getText((String) value);
            }
        }
        
        return value;
    }

    @NotNull
    private static Text getText(@Nullable String content) {

        // A missing value yields empty plain Text rather than null.
        if (content == null) {
            return Text.plain("");
        }
        
        // The prefix is followed by one separator character, which is also dropped:
        // "text/html:<b>" gives HTML "<b>".
        if (content.startsWith("text/html")) {
            return Text.html(content.substring("text/html".length() + 1));
        } 
        
        // Any content without the HTML prefix is treated as plain, losing its first eleven
        // characters.
        return Text.plain(content.substring("text/plain".length() + 1));
        
    }
}
