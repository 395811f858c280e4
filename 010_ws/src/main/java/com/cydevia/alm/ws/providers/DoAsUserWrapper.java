/*
 * Wraps a provider so each call runs as the subject stored in the caller's Axis session, refusing
 * sessions without a subject except for the session service itself.
 */
package com.cydevia.alm.ws.providers;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.security.ISecurityService;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.providers.BasicProvider;
import org.apache.axis.session.Session;
import org.apache.log4j.Logger;

public class DoAsUserWrapper extends ProviderWrapper {

	private static final Logger LOG=Logger.getLogger(DoAsUserWrapper.class);
	
	private ISecurityService securityService=((ISecurityService)PlatformContext.getPlatform().lookupService(ISecurityService.class));
	
	public DoAsUserWrapper(BasicProvider delegate) {
		super(delegate);
	}
	
	
	@Override
	public void invoke(final MessageContext msgContext) throws AxisFault {
		Session session=msgContext.getSession();
		LOG.debug(session);
		// The message context must carry a session; the subject is read under the cydevia.subject
		// key.
		Subject subject=(Subject)session.get("cydevia.subject");
		// SessionWebService is exempt so a client without a subject can still reach it; it then
		// runs with a null subject.
		if(subject==null&&!"SessionWebService".equals(msgContext.getTargetService())){
			throw new AxisFault("Not authorized.");
		}
		try {
			securityService.doAsUser(subject, new PrivilegedExceptionAction<Object>(){

				@Override
				public Object run() throws Exception {
					getDelegate().invoke(msgContext);
					return null;
				}});
		} catch (PrivilegedActionException e) {
			// The exception thrown inside the privileged action is unwrapped so the fault carries
			// it rather than the PrivilegedActionException.
			throw AxisFault.makeFault(e.getException());
		} catch (Exception e) {
			throw AxisFault.makeFault(e);
		}
	}
	
}
