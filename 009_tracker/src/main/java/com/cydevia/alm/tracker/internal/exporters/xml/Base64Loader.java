/*
 * Xalan extension function that loads a resource through the running transformer's URI resolver
 * and returns its bytes Base64 encoded.
 */
package com.cydevia.alm.tracker.internal.exporters.xml;

import com.cydevia.core.util.Base64;
import com.cydevia.core.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.apache.xalan.extensions.ExpressionContext;

/**
 * This class is implementation of a custom Xalan extension for
 * base-64 encoding of external resources.
 */
public class Base64Loader {
    public static String load(ExpressionContext expressionContext, String url) throws TransformerException, IOException {
        // The owner object of the XPath context is the transformer executing the stylesheet, so
        // the resolver that export set on it is reused.
        Transformer transformer = (Transformer) expressionContext.getXPathContext().getOwnerObject();
        URIResolver uriResolver = transformer.getURIResolver();

        // The base comes from the per-thread value set in export, so it is only correct on the
        // thread running that export.
        String base = AbstractXmlExporter.getBase();
        StreamSource source = (StreamSource) uriResolver.resolve(url, base);
        if (source == null) {
            throw new TransformerException("Failed to load href " + url + " with base " + base + ".");
        }

        InputStream in = source.getInputStream();
        String encoded = Base64.encodeBytes(StreamUtils.suckStreamThenClose(in));
        return encoded;
    }
}
