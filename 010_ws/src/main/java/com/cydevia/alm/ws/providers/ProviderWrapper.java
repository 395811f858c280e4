/*
 * Base for providers that decorate another provider: every BasicProvider method except invoke
 * forwards to the delegate, so configuration, operations, options and WSDL generation all act on
 * the wrapped instance. Subclasses supply invoke and reach the wrapped provider through
 * getDelegate, as DoAsUserWrapper and TransactionWrapper do when they call its invoke inside a
 * surrounding context.
 */
package com.cydevia.alm.ws.providers;

import java.util.Hashtable;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.soap.SOAPService;
import org.apache.axis.providers.BasicProvider;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class ProviderWrapper extends BasicProvider {
	
	/**
	 * The wrapped provider, set at construction and the target of every forwarded call.
	 */
	private BasicProvider delegate;

	protected BasicProvider getDelegate() {
		return delegate;
	}

	public ProviderWrapper(BasicProvider delegate) {
		super();
		this.delegate = delegate;
	}

	@Override
	public void addOperation(String ncName, QName qName) {
		delegate.addOperation(ncName, qName);
	}

	@Override
	public boolean canHandleBlock(QName qname) {
		return delegate.canHandleBlock(qname);
	}

	@Override
	public void cleanup() {
		delegate.cleanup();
	}

	@Override
	public boolean equals(Object obj) {
		// Equality, hashing and toString also come from the delegate, so wrapper.equals(x) gives
		// the same answer as delegate.equals(x), and logs show the delegate's text.
		return delegate.equals(obj);
	}

	@Override
	public void generateWSDL(MessageContext msgContext) throws AxisFault {
		delegate.generateWSDL(msgContext);
	}

	@Override
	public Element getDeploymentData(Document doc) {
		return delegate.getDeploymentData(doc);
	}

	@Override
	public String getName() {
		return delegate.getName();
	}

	@Override
	public String getOperationName(QName _qname) {
		return delegate.getOperationName(_qname);
	}

	@Override
	public String[] getOperationNames() {
		return delegate.getOperationNames();
	}

	@Override
	public QName[] getOperationQNames() {
		return delegate.getOperationQNames();
	}

	@Override
	public Object getOption(String key) {
		// Options are read and written only on the delegate; this wrapper's own inherited option
		// storage is not used by these methods.
		return delegate.getOption(key);
	}

	@Override
	public Hashtable getOptions() {
		return delegate.getOptions();
	}

	@Override
	public List getUnderstoodHeaders() {
		return delegate.getUnderstoodHeaders();
	}

	@Override
	public int hashCode() {
		return delegate.hashCode();
	}

	@Override
	public void init() {
		delegate.init();
	}

	@Override
	public void initServiceDesc(SOAPService service, MessageContext msgContext) throws AxisFault {
		delegate.initServiceDesc(service, msgContext);
	}

	@Override
	public abstract void invoke(MessageContext msgContext) throws AxisFault;

	@Override
	public void onFault(MessageContext msgContext) {
		delegate.onFault(msgContext);
	}

	@Override
	public void setName(String name) {
		delegate.setName(name);
	}

	@Override
	public void setOption(String key, Object value) {
		delegate.setOption(key, value);
	}

	@Override
	public boolean setOptionDefault(String key, Object defaultValue) {
		return delegate.setOptionDefault(key, defaultValue);
	}

	@Override
	public void setOptions(Hashtable opts) {
		delegate.setOptions(opts);
	}

	@Override
	public String toString() {
		return delegate.toString();
	}
}
