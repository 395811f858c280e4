/*
 * Immutable build status value that pairs a required type with an optional message; equality and
 * hashing use both.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.alm.builder.model.IBuildStatus;
import com.cydevia.core.util.ObjectUtils;

import java.io.Serializable;

public class BuildStatus implements IBuildStatus, Serializable {
    
    private static final long serialVersionUID = 8376375429944L;

    private final IBuildStatus.BuildStatusType type;
    private final String message;

    public BuildStatus( IBuildStatus.BuildStatusType type, String message ) {
        if ( type == null ) throw new IllegalArgumentException( "type is null" );
        this.type = type;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public IBuildStatus.BuildStatusType getType() {
        return type;
    }
    
    @Override
    public boolean equals( Object obj ) {
        if ( this == obj ) return true;
        // Using instanceof rather than a class check lets a subclass instance equal a BuildStatus
        // with the same type and message.
        if ( obj instanceof BuildStatus ) {
            BuildStatus other = (BuildStatus) obj;
            if ( type.equals( other.type ) &&
                    ObjectUtils.equalsWithNull( message, other.message ) ) return true;
            return false;
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        // Type hash XOR message hash; a null message contributes nothing, so the hash is then just
        // the type's hash.
        int hash = type.hashCode();
        if ( message != null ) {
            hash ^= message.hashCode(); 
        }
        return hash;
    }
    
    @Override
    public String toString() {
        // Multi-line form, with one field per tab-indented line.
        return "BuildStatus[\n" +
            "\ttype: " + type + "\n" +
            "\tmessage: " + message + "\n" +
            "]";
    }
}
