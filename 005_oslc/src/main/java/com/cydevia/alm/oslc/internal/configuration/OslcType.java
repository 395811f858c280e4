package com.cydevia.alm.oslc.internal.configuration;

import com.cydevia.alm.oslc.configuration.IOslcNamespace;
import com.cydevia.alm.oslc.configuration.IOslcType;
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
public class OslcType implements IOslcType{

    /**
     * Both attributes are read as prefixed strings and turned into QName by the converter.
     */
    @XStreamAsAttribute
    @XStreamConverter(OslcSemanticConfigDataHandler.StringToQNameConverter.class)
    private QName type;
    @XStreamAsAttribute
    @XStreamConverter(OslcSemanticConfigDataHandler.StringToQNameConverter.class)
    private @Nullable QName usage;

    // Should not be constructed by client directly
    private OslcType() {
    }

    @Override
    public @NotNull QName getType() {
        return type;
    }

    @Override
    public @Nullable QName getUsage() {
        return usage;
    }

    /**
     * Both fields are replaced with the processed names. Usage is optional, so it is only
     * processed when the XML supplied it.
     */
    @Override
    public void processNamespacesPrefixes(@NotNull Collection<IOslcNamespace> namespaces) {
        type = processNamespacePrefixes(namespaces, type);
        if (usage != null) {
            usage = processNamespacePrefixes(namespaces, usage);
        }

    }
}
