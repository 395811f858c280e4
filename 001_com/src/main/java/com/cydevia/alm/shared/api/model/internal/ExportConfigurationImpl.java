/*
 * Holds an export configuration's XML and flags as plain fields. delete only sets a flag and
 * leaves the XML in place. exist and isReadOnly are fixed by the constructor and have no setters.
 */
package com.cydevia.alm.shared.api.model.internal;

import org.jetbrains.annotations.NotNull;

public class ExportConfigurationImpl implements ExportConfiguration {

    private String  xml;
    private boolean exist;
    private boolean delete;
    private boolean isReadOnly;

    /**
     * No-argument constructor used by GWT RPC deserialization, which needs one. All fields keep
     * their default values.
     */
    @SuppressWarnings("unused")
    private ExportConfigurationImpl() {
    }

    public ExportConfigurationImpl(final @NotNull String xml, final boolean exist, final boolean isReadOnly) {
        this.xml = xml;
        this.exist = exist;
        this.isReadOnly = isReadOnly;
    }

    @Override
    public boolean exist() {
        return exist;
    }

    @Override
    @NotNull
    public String getXML() {
        return xml;
    }

    @Override
    public void setXML(final String xml) {
        this.xml = xml;
    }

    @Override
    public void delete() {
        this.delete = true;
    }

    @Override
    public boolean isDeleted() {
        return this.delete;
    }

    @Override
    public boolean isReadOnly() {
        return isReadOnly;
    }

}
