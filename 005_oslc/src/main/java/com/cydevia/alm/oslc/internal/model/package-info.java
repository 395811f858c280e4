/**
 * Declares the OSLC schema of the model package, binding the oslc_cm and oslc_rm prefixes to their
 * open-services.net namespace URIs.
 */
@OslcSchema({@OslcNamespaceDefinition(prefix = "oslc_cm", namespaceURI = "http://open-services.net/ns/cm#"),
        @OslcNamespaceDefinition(prefix = "oslc_rm", namespaceURI = "http://open-services.net/ns/rm#")})
package com.cydevia.alm.oslc.internal.model;

import org.eclipse.lyo.oslc4j.core.annotation.OslcNamespaceDefinition;
import org.eclipse.lyo.oslc4j.core.annotation.OslcSchema;
