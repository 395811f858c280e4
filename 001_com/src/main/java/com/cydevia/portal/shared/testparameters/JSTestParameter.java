/*
 * Holds one named test parameter with an optional value, plus flags for how it was edited
 * (removed, added, modified), how it relates to an inherited definition (inherited, overwritten),
 * and a read-only marker. The flags are independent: each has its own setter and getter, and
 * nothing links one flag to another. Three of the setters return this so calls can be chained.
 * myClone builds a separate object with the same name, value and five edit and inheritance flags.
 */
package com.cydevia.portal.shared.testparameters;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.reina.web.shared.IJSCloneable;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("serial")
public class JSTestParameter implements IsSerializable, IJSCloneable, Serializable {

    public static final String PROTO = "TestParameter";

    private String name;
    /**
     * May be null; isEmpty treats a null value the same way as blank text.
     */
    @Nullable
    private String value;
    private boolean removed;
    private boolean modified;
    private boolean added;
    private boolean inherited;
    private boolean overwritten;
    private boolean readOnly;

    public JSTestParameter() {
    }

    public @Nullable String getName() {
        return name;
    }

    /**
     * The no-argument constructor leaves name null until this is called, which is why getName is
     * marked nullable.
     */
    public void setName(@NotNull String name) {
        this.name = name;
    }

    public @Nullable String getValue() {
        return value;
    }

    public void setValue(@Nullable String value) {
        this.value = value;
    }

    public JSTestParameter(@NotNull String name, @Nullable String value) {
        this.name = name;
        this.value = value;
    }

    public void setRemove(boolean removed) {
        this.removed = removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setAdded(boolean added) {
        this.added = added;
    }

    public boolean isAdded() {
        return added;
    }

    /**
     * Returns this so calls can be chained, e.g. param.setModified(true).setInherited(false).
     */
    public @NotNull JSTestParameter setModified(boolean modified) {
        this.modified = modified;
        return this;
    }

    public boolean isModified() {
        return modified;
    }

    public boolean isInherited() {
        return inherited;
    }

    public @NotNull JSTestParameter setInherited(boolean inherited) {
        this.inherited = inherited;
        return this;
    }

    public boolean isOverwritten() {
        return overwritten;
    }

    /**
     * True when value is null or StringUtils.isEmptyTrimmed reports it empty. The ternary gives
     * the same result as the condition alone.
     */
    public boolean isEmpty() {
        return (value == null || StringUtils.isEmptyTrimmed(value)) ? true : false;
    }

    public @NotNull JSTestParameter setOverwritten(boolean overwritten) {
        this.overwritten = overwritten;
        return this;
    }

    @Override
    public JSTestParameter myClone() {
        // Fields are copied directly rather than through setters. The clone starts from the
        // no-argument constructor's defaults and then takes each copied field from this object.
        JSTestParameter clone = new JSTestParameter();
        clone.name = name;
        clone.value = value;
        clone.removed = removed;
        clone.modified = modified;
        clone.added = added;
        clone.inherited = inherited;
        clone.overwritten = overwritten;
        return clone;
    }
    
    public void setReadOnly(boolean val) {
        readOnly = val;
    }
    
    public boolean isReadOnly() {
        return readOnly;
    }

}
