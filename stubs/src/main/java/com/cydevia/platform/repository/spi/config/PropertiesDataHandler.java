// Stand-in for the host's data handler of .properties configuration files: the files of a context and its parents merged into one Properties (the inner file wins).
package com.cydevia.platform.repository.spi.config;

import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesDataHandler extends AbstractDataHandler {

    @Override
    protected Object processData(InputStream content, ILocation location) throws Exception {
        Properties props = new Properties();
        props.load(content);
        return props;
    }

    @Override
    protected Object mergeData(Object previousResult, Object singleConf) throws Exception {
        Properties merged = new Properties();
        merged.putAll((Properties) previousResult);
        merged.putAll((Properties) singleConf);
        return merged;
    }

    @Override
    protected InputStream processConfig(Object data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ((Properties) data).store(out, null);
        return new ByteArrayInputStream(out.toByteArray());
    }
}
