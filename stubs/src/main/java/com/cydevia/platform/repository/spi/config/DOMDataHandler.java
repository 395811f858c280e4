// Stand-in for the host platform's data handler of XML configuration files: the data is the DOM document; an inner context's file replaces the outer ones.
package com.cydevia.platform.repository.spi.config;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.w3c.dom.Document;

public class DOMDataHandler extends AbstractDataHandler {

    @Override
    protected Object processData(InputStream content, ILocation location) throws Exception {
        return DOMHelper.parseDocument(content, "UTF-8");
    }

    @Override
    protected Object mergeData(Object previousResult, Object singleConf) throws Exception {
        return singleConf;
    }

    @Override
    protected InputStream processConfig(Object data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DOMHelper.writeDocument((Document) data, out);
        return new ByteArrayInputStream(out.toByteArray());
    }
}
