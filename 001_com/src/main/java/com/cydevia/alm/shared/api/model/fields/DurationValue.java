/*
 * Contract for duration arithmetic: add, sub, negate and normalize each return a non-null
 * DurationValue, and isZero and isNegative test the value. It extends both GWT IsSerializable and
 * java.io.Serializable, so values fit GWT RPC as well as standard Java serialization.
 */
package com.cydevia.alm.shared.api.model.fields;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("serial")
public interface DurationValue extends IsSerializable, Serializable {

    @NotNull
    public DurationValue add(@NotNull DurationValue other);
    
    @NotNull
    public DurationValue sub(@NotNull DurationValue other);
    
    @NotNull
    public DurationValue negate();

    @NotNull
    public DurationValue normalize();

    public boolean isZero();

    public boolean isNegative();
    
    
}
