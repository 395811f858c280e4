/*
 * Supplies CustomFieldDeserializer instances to Axis; they all share one IDataService, looked up
 * from the platform when the factory is created.
 */
package com.cydevia.alm.ws.encoding.customfields;

import com.cydevia.alm.ws.encoding.EncodingConstants;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;

import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.encoding.Deserializer;

import org.apache.axis.encoding.DeserializerFactory;

public class CustomFieldDeserializerFactory implements DeserializerFactory {

    private IDataService dataService = PlatformContext.getPlatform().lookupService(IDataService.class);

    /**
     * Both constructor arguments are ignored.
     */
    public CustomFieldDeserializerFactory(Class _javaType, QName _xmlType) {
    }

    @Override
    public Deserializer getDeserializerAs(String _mechanismType) {
        return new CustomFieldDeserializer(dataService);
    }

    @Override
    public Iterator getSupportedMechanismTypes() {
        return EncodingConstants.getSupportedMechanismTypes();
    }

}
