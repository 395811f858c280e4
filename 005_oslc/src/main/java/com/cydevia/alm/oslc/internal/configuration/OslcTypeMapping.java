/*
 * Holds one mapping from a Cydevia type name to an OSLC type QName and an optional usage QName.
 * XStream fills it from a "type-mapping" element whose three values are XML attributes, or it is
 * built through the public constructor. After loading, processNamespacesPrefixes rewrites both
 * QNames against a namespace list.
 */
package com.cydevia.alm.oslc.internal.configuration;

import com.cydevia.alm.oslc.configuration.IOslcNamespace;
import com.cydevia.alm.oslc.configuration.IOslcTypeMapping;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;

import java.util.Collection;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class is used for deserialising XML to a model object without explicitly creating a builder.
 * It should not be constructed by client directly, but rather instantiated by XStream.
 */
@XStreamAlias(value = "type-mapping")
public class OslcTypeMapping implements IOslcTypeMapping {

    /**
     * Read from the cydeviaType attribute as a plain string, with no converter.
     */
    @XStreamAsAttribute
    private String cydeviaType;
    /**
     * The shared StringToQNameConverter turns the attribute text into a QName.
     */
    @XStreamConverter(OslcSemanticConfigDataHandler.StringToQNameConverter.class)
    @XStreamAsAttribute
    private QName oslcType;
    /**
     * Stays null when the attribute is absent, and getOslcUsage then returns null.
     */
    @XStreamConverter(OslcSemanticConfigDataHandler.StringToQNameConverter.class)
    @XStreamAsAttribute
    private @Nullable QName oslcUsage;

    // Should not be constructed by client directly
    private OslcTypeMapping() {
    }

    public OslcTypeMapping(@NotNull String cydeviaType, @NotNull QName oslcType, @Nullable QName oslcUsage) {
        this.cydeviaType = cydeviaType;
        this.oslcType = oslcType;
        this.oslcUsage = oslcUsage;
    }

    @Override
    public @NotNull String getCydeviaType() {
        return cydeviaType;
    }

    @Override
    public @NotNull QName getOslcType() {
        return oslcType;
    }

    @Override
    public @Nullable QName getOslcUsage() {
        return oslcUsage;
    }

    /**
     * Replaces oslcType with the result of the inherited processNamespacePrefixes helper. The
     * usage is rewritten only when present, so a mapping without a usage keeps null.
     */
    @Override
    public void processNamespacesPrefixes(@NotNull Collection<IOslcNamespace> namespaces) {
        oslcType = processNamespacePrefixes(namespaces, oslcType);
        if (oslcUsage != null) {
            oslcUsage = processNamespacePrefixes(namespaces, oslcUsage);
        }

    }
}
