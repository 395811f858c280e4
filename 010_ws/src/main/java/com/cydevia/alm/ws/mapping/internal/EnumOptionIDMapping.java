/*
 * Converts enumeration option values into EnumOptionId wrappers that carry only the option id, and
 * converts them back into options. The backward step needs the context from the current Axis
 * request, because the enumeration is looked up per context through the data service. The static
 * overloads let other code do the same lookup given either the enum type or its id.
 */
package com.cydevia.alm.ws.mapping.internal;

import com.cydevia.alm.ws.encoding.ContextHandler;
import com.cydevia.alm.ws.encoding.enumerations.EnumOptionId;
import com.cydevia.alm.ws.mapping.FieldMapping;
import com.cydevia.alm.ws.mapping.MappingException;
import com.cydevia.alm.ws.mapping.NameMappingRule;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;

import org.apache.axis.MessageContext;

public class EnumOptionIDMapping implements FieldMapping {
    /**
     * Shared by all instances: every enum field mapped this way is published with the EnumOptionId
     * primitive type, whatever the incoming type.
     */
    private static final IType resultType = TypeFactory.getInstance()
            .getPrimitiveType(EnumOptionId.class);

    private IDataService dataService;

    private IEnumType enumType;

    public EnumOptionIDMapping(IDataService dataService,
            IEnumType enumType) {
        this.dataService = dataService;
        this.enumType = enumType;
    }

    public NameMappingRule getNameMappingRule() {
        return NameMappingRule.EMPTY;
    }

    public IType mapIType(IType subterraType)
            throws MappingException {
        return resultType;
    }

    /**
     * Casts to IEnumOption and keeps only its id; null stays null.
     */
    public Object mapValue(Object newValue) throws MappingException {
        if (newValue == null) {
            return null;
        }
        return new EnumOptionId(((IEnumOption) newValue).getId());
    }

    public Object reverseMapping(Object newValue, Object oldValue)
            throws MappingException {
        if (newValue == null) {
            return null;
        }
        // The context is read from the handler bound to the current Axis message, so this only
        // works while a web service request is being processed.
        MessageContext messageContext = MessageContext.getCurrentContext();
        IContextId context = ContextHandler.getInstance(messageContext)
                .getCurrentContext();
        // Without a context the enumeration cannot be located, so the call fails instead of
        // guessing.
        if (context == null) {
            throw new MappingException(
                    "Unabled to reverse mapping for enum id. No context.");
        }
        return reverseMapping((EnumOptionId) newValue, context, this.enumType,
                this.dataService);
    }

    /**
     * Fetches the enumeration for the type within the given context and wraps the id as an option
     * of it.
     */
    public static IEnumOption reverseMapping(EnumOptionId value,
            IContextId context, IEnumType enumType, IDataService dataService) {
        IEnumeration enumeration = dataService.getEnumerationForEnumId(
                enumType, context);
        return enumeration.wrapOption(value.getId());
    }

    /**
     * Resolves the enum type from its id through the type factory, then delegates to the overload
     * above.
     */
    public static IEnumOption reverseMapping(EnumOptionId value,
            IContextId context, String enumId, IDataService dataService) {
        IEnumType enumType = TypeFactory.getInstance().getEnumType(enumId);
        return reverseMapping(value, context, enumType, dataService);
    }

}
