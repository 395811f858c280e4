/*
 * Turns the text of a SOAP element into a SubterraURI and also records the context of the object
 * that URI names. onStartElement captures the Axis message context first. makeValue then resolves
 * the URI through the platform data service, reports the object's context id to the message's
 * ContextHandler and stores it as the message property "contextId".
 */
package com.cydevia.alm.ws.encoding.subterrauri;

import com.cydevia.alm.ws.encoding.ContextHandler;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.MessageContext;

import org.apache.axis.encoding.DeserializationContext;
import org.apache.axis.encoding.ser.SimpleDeserializer;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SubterraUriDeserializer extends SimpleDeserializer {

	/**
	 * Set in onStartElement and read by makeValue, which Axis calls later for the same element.
	 */
	private MessageContext myMessageContext;

	public SubterraUriDeserializer(Class javaType, QName xmlType) {
		super(javaType, xmlType);
	}

	@Override
	public Object makeValue(String source) throws Exception {
		SubterraURI uri = SubterraURI.getSubterraURI(source);
		IDataService ds = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
		IContextId context = ds.getObjectIdForSubterraURI(uri).getContextId();
		ContextHandler.getInstance(myMessageContext).reportContext(context);
		myMessageContext.setProperty("contextId", context);
		return uri;
	}

	@Override
	public void onStartElement(String namespace, String localName, String prefix, Attributes attributes,
			DeserializationContext context) throws SAXException {
		super.onStartElement(namespace, localName, prefix, attributes, context);
		myMessageContext = context.getMessageContext();
	}
	
}
