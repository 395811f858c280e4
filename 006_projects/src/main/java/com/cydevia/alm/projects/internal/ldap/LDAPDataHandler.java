/*
 * Repository data handler for the LDAP configuration: processData parses the stored XML into an
 * LDAPConfig and attaches the bind password set through setBindPassword, while writeLocation
 * serializes a DOM document back to the repository location. Merging and config processing are not
 * supported and throw UnsupportedOperationException.
 */
package com.cydevia.alm.projects.internal.ldap;

import com.cydevia.alm.projects.ldap.LDAPConfig;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.repository.config.IDataHandler;
import com.cydevia.platform.repository.config.IDataHandlerContext;
import com.cydevia.platform.repository.spi.config.AbstractDataHandler;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.w3c.dom.Document;

public class LDAPDataHandler extends AbstractDataHandler implements IDataHandler {
    /**
     * Not taken from the XML; supplied separately and passed to every LDAPConfig built by
     * processData.
     */
    private String bindPassword;

    public void setBindPassword(String bindPassword) {
        this.bindPassword = bindPassword;
    }

    protected Object mergeData(final Object previousResult, final Object singleConf) throws Exception {
        throw new UnsupportedOperationException();
    }

    protected InputStream processConfig(final Object data) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void writeLocation(final ILocation location, final Object data, final IDataHandlerContext context) {
        // The data must be a DOM Document; any other type fails with ClassCastException.
        Document d = (Document) data;
        // The document is serialized fully into memory first, so a serialization failure is
        // rethrown as a RuntimeException before the repository content is touched.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            DOMHelper.writeDocument(d, baos);
        } catch (Exception e) {
            throw new RuntimeException("[Unexpected problem]", e);
        }
        context.getRepositoryService().getConnection(location).setContent(location, new ByteArrayInputStream(baos.toByteArray()));
    }

    protected Object processData(final InputStream content, final ILocation location) throws Exception {
        Document doc = DOMHelper.parseDocument(content, null);
        return new LDAPConfig(doc, bindPassword);
    }
}
