// Stand-in for the host's factory of field types.
package com.cydevia.subterra.base.data.model;

import java.util.Objects;

public class TypeFactory {

    private static final TypeFactory INSTANCE = new TypeFactory();

    public static TypeFactory getInstance() {
        return INSTANCE;
    }

    /** The type of fields holding an option of the enumeration. */
    public IEnumType getEnumType(String enumerationId) {
        return new com.cydevia.subterra.base.data.model.internal.EnumType(enumerationId);
    }

    /** The type of fields holding values of the class. */
    public IPrimitiveType getPrimitiveType(Class<?> valueClass) {
        return new com.cydevia.subterra.base.data.model.internal.PrimitiveType(valueClass.getName());
    }

    /** The plain type with a subtype (e.g. "text/html"). */
    public IPrimitiveType getPrimitiveType(Class<?> valueClass, String subtype) {
        return new com.cydevia.subterra.base.data.model.internal.PrimitiveType(valueClass.getName(), subtype);
    }

    /** The type of fields holding lists of the item type (the name is not part of the type). */
    public IListType getListType(String name, IType itemType) {
        return new ListType(itemType);
    }

    /** The type of fields referring to objects of the prototype. */
    public IReferenceType getReferenceType(String prototypeName) {
        return new com.cydevia.subterra.base.data.model.internal.ReferenceType(prototypeName);
    }

    private static final class ListType implements IListType {
        private final IType itemType;

        ListType(IType itemType) {
            this.itemType = itemType;
        }

        @Override
        public IType getItemType() {
            return itemType;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ListType && Objects.equals(itemType, ((ListType) o).itemType);
        }

        @Override
        public int hashCode() {
            return 31 + Objects.hashCode(itemType);
        }

        @Override
        public String toString() {
            return "list[" + itemType + "]";
        }
    }

    /** The type of the structure with the id. */
    public IStructType getStructType(String structTypeId) {
        return new com.cydevia.subterra.base.data.model.internal.StructType(structTypeId);
    }
}
