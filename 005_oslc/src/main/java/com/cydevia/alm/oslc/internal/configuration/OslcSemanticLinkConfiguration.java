/*
 * Describes one semantic link. The name and optional reverse come from attributes and are
 * converted to QNames, while from and to are child elements holding the end types. Prefix
 * resolution rewrites the name, rewrites reverse only when it is present, and then passes the same
 * namespace list to both end types.
 */
package com.cydevia.alm.oslc.internal.configuration;

import com.cydevia.alm.oslc.configuration.IOslcNamespace;
import com.cydevia.alm.oslc.configuration.IOslcSemanticLinkConfiguration;
import com.cydevia.alm.oslc.configuration.IOslcType;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;

import java.util.Collection;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XStreamAlias( "link" )
public class OslcSemanticLinkConfiguration implements IOslcSemanticLinkConfiguration
{
    @XStreamAsAttribute
    @XStreamConverter( OslcSemanticConfigDataHandler.StringToQNameConverter.class )
    private QName name;

    /**
     * Null when the reverse attribute is absent; the semantic configuration then treats the
     * forward name as its own reverse.
     */
    @XStreamAsAttribute
    @XStreamConverter( OslcSemanticConfigDataHandler.StringToQNameConverter.class )
    @Nullable
    private QName reverse;

    /**
     * With no alias, these map to child elements named from and to. Prefix processing calls both
     * unconditionally, so both must be present for loading to complete.
     */
    private IOslcType from;

    private IOslcType to;

    /**
     * Used by XStream to create Beans - do not remove!
     */
    @SuppressWarnings( "unused" )
    private OslcSemanticLinkConfiguration()
    {

    }

    @Override
    @NotNull
    public QName getName()
    {
        return name;
    }

    @Nullable
    @Override
    public QName getReverse()
    {
        return reverse;
    }

    @Override
    @NotNull
    public IOslcType getFrom()
    {
        return from;
    }

    @Override
    @NotNull
    public IOslcType getTo()
    {
        return to;
    }

    @Override
    public void processNamespacesPrefixes( @NotNull Collection<IOslcNamespace> namespaces )
    {
        name = processNamespacePrefixes( namespaces, name );
        if ( reverse != null )
        {
            reverse = processNamespacePrefixes( namespaces, reverse );
        }
        from.processNamespacesPrefixes( namespaces );
        to.processNamespacesPrefixes( namespaces );
    }
}
