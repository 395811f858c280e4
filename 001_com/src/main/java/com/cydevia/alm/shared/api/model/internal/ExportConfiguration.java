/*
 * Describes a stored export configuration as XML text plus existence, deletion and read-only
 * flags. It is serializable both by Java and by GWT RPC.
 */
package com.cydevia.alm.shared.api.model.internal;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public interface ExportConfiguration extends Serializable, IsSerializable {

    boolean exist();

    @NotNull
    String getXML();

    void setXML(String xml);

    void delete();

    boolean isDeleted();

    boolean isReadOnly();

}
