/*
 * A serializable range of text given by a start and an end SharedPosition, usable in GWT RPC and
 * Java serialization.
 */
package com.cydevia.alm.shared.widget.input.highlightarea;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public interface SharedInterval extends IsSerializable, Serializable {
    @NotNull
    SharedPosition from();

    @NotNull
    SharedPosition to();
}
