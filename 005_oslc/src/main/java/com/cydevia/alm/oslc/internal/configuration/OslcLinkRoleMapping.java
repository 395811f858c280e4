package com.cydevia.alm.oslc.internal.configuration;

import com.cydevia.alm.oslc.configuration.IOslcLinkRoleMapping;
import com.cydevia.alm.oslc.configuration.IOslcNamespace;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;

import java.util.Collection;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;

/**
 * Class used to hold mappings between OSLC link properties (also linkTypes
 * property or simply link-properties or link-types), and linkRoles.
 * 
 */
@XStreamAlias("link-role-mapping")
public class OslcLinkRoleMapping implements IOslcLinkRoleMapping {
	
	/**
	 * Cydevia link role id, stored as an XML attribute and matched verbatim by
	 * OslcMappingConfiguration lookups.
	 */
	@XStreamAsAttribute
	private String linkRole;
	
	/**
	 * Read as a plain string and turned into a QName with no namespace; processNamespacesPrefixes
	 * later replaces it with the resolved form.
	 */
	@XStreamAsAttribute
	@XStreamConverter(OslcSemanticConfigDataHandler.StringToQNameConverter.class)
	private QName oslcLinkProperty;
	
	/**
	 * Used by XStream to create Beans - do not remove!
	 */
	@SuppressWarnings("unused")
	private OslcLinkRoleMapping() {	}
	
	/**
	 * Creates a configuration object from a Cydevia linkRole and a OSLC link
	 * property.
	 * 
	 * @param linkRole
	 *            a Cydevia linkRole
	 * @param oslcLinkProperty
	 *            a QName for an OSLC link type.
	 */
	public OslcLinkRoleMapping ( @NotNull String linkRole,
			@NotNull QName oslcLinkProperty )
	{
		this.linkRole = linkRole;
		this.oslcLinkProperty = oslcLinkProperty;
	}
	
	@Override
	@NotNull
	public String getLinkRole()
	{
		return linkRole;
	}
	
	@Override
	@NotNull
	public QName getOslcLinkProperty()
	{
		return oslcLinkProperty;
	}

	@Override
	public void processNamespacesPrefixes( @NotNull Collection<IOslcNamespace> namespaces )
	{
		// Replaces the field rather than mutating it, so callers holding the old QName keep the
		// unresolved value.
		oslcLinkProperty = processNamespacePrefixes( namespaces, oslcLinkProperty );
	}
}
