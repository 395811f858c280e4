/*
 * GWT RPC servlet base that guards, instruments and reports on remote calls. readContent rejects
 * stale client scripts and expired sessions and installs localization before the body is read.
 * processCall adds cluster and history headers, binds per-request thread state and can run the
 * call inside a baseline revision. onAfterRequestDeserialized opens a transaction-log block that
 * processCall closes in a finally. Failures reach doUnexpectedFailure, which writes plain-text
 * replies: "MSG:" for readable messages, "ERR:" plus a length for errors, and a 401 status for a
 * timed-out session.
 */
package com.cydevia.alm.ui.server.rpc;

import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.server.rpc.RPCRequest;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.UnexpectedException;
import com.cydevia.alm.server.RpcDetailsImpl;
import com.cydevia.alm.server.ThreadLocalBrowserType;
import com.cydevia.alm.server.rp.RichPageContextHandler;
import com.cydevia.alm.shared.UniversalService;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.cluster.ClusterService;
import com.cydevia.core.config.Configuration;
import com.cydevia.core.config.IUiConfiguration;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.exceptions.ExceptionUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.I18nService;
import com.cydevia.platform.internal.TxLogger;
import com.cydevia.platform.persistence.IPersistencePolicy;
import com.cydevia.portal.internal.server.navigation.InitDataProvider;
import com.cydevia.portal.internal.server.rpc.ServerLocalizationProvider;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.log4j.Logger;

public class RPCServlet extends RemoteServiceServlet
{
	
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(RPCServlet.class);
	/**
	 * Looked up once when the class loads and shared by every servlet instance.
	 */
	private static ITrackerService trackerService =(ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
	private static ClusterService clusterService = (ClusterService) PlatformContext.getPlatform().lookupService(ClusterService.class);
	
	/**
	 * Method override is intended to prevent using older JavaScript.
	 */
	@Override
	protected String readContent(HttpServletRequest request) throws ServletException, IOException
	{
		IUiConfiguration config = Configuration.getInstance().ui();
		// The version check runs before the session check, so a stale client is told so even after
		// its session expired.
		if (config.checkGWTClientVersion()) {
		    checkGWTClientVersion();
		}
		
		// A request with no principal is taken to mean the login session has expired; the
		// exception reaches doUnexpectedFailure, which answers with 401.
		boolean sessionExpired = getThreadLocalRequest().getUserPrincipal() == null;

		if (sessionExpired) 
		{
			throw new RPCSessionTimeoutException();
		}
		
		initLocale();		
		
		return super.readContent(request);
	}

	/**
	 * Fails only for a non-blank strong name that is missing from the available set; a client
	 * sending no name passes.
	 */
	private void checkGWTClientVersion()
	{
		String strongName = getPermutationStrongName();
		Set<String> permutations = PermutationHelper.getAvailablePermutations();
		if (strongName != null && !(strongName.trim().isEmpty()) && !(permutations.contains(strongName)))
		{
			logger.info("Mismatched GWT permutations - client: " + strongName + " available: " + permutations);
	        throw new ClientVersionMismatchException();
		} 
	}

	/**
	 * 
	 * Method override is intended to add some debug information into each call.
	 */
	@Override
	public String processCall(final String payload) throws SerializationException
	{
		debugDelay();
		RpcDetailsImpl.startMeasuring();
		try
		{
			String nodeId = getNodeId();
			// The header is added only in a cluster, since getNodeId returns null otherwise.
			if (nodeId != null) getThreadLocalResponse().addHeader("cydevia-cluster-node", nodeId);
			
			if (InitDataProvider.isHistoryCreatorRunning())
			{
				getThreadLocalResponse().addHeader("cydevia-dbhistory-running", Boolean.TRUE.toString());
			}
			RichPageContextHandler.bindToSession(getThreadLocalRequest().getSession());
			ThreadLocalBrowserType.setByString(getThreadLocalRequest().getHeader("cydevia-browser-type"));
			// When this header is present, the whole call runs against that baseline revision.
			final String baselineRevision = getThreadLocalRequest().getHeader("cydevia-baseline");
			try
			{
				if (baselineRevision != null)
				{
					return processCallInBaseline(payload, baselineRevision);
				}
				else
				{
					return super.processCall(payload);
				}
			}
			finally
			{
				// Closes the block opened in onAfterRequestDeserialized, even when the call or the
				// baseline check throws.
				TxLogger.blockEnded();
			}
		}
		finally
		{
			RpcDetailsImpl.logElapsedTime();
			// Clears the browser type so a pooled thread does not carry it into the next request.
			ThreadLocalBrowserType.remove();
		}
	}
	
	/**
	 * Labels the transaction-log block as SimpleClass.method. For UniversalService calls with
	 * exactly one argument, the argument's class name replaces the interface name, e.g. an
	 * argument of class Foo passed to method run gives "Foo.run".
	 */
	@Override
	protected void onAfterRequestDeserialized(RPCRequest rpcRequest)
	{
		if (rpcRequest == null)
		{
			return;
		}
		Method method = rpcRequest.getMethod();
		if (method == null)
		{
			return;
		}
		String className = method.getDeclaringClass().getSimpleName();
		if (method.getDeclaringClass().equals(UniversalService.class))
		{
			Object[] parameters = rpcRequest.getParameters();
			if (parameters != null && parameters.length == 1)
			{
				className = parameters[0].getClass().getSimpleName();
			}
		}
		TxLogger.blockBegan(className + "." + method.getName());
	}

	
	/**
	 * Calls through RPCServlet.super so GWT's handler runs inside the baseline without re-entering
	 * this override and repeating its setup.
	 */
	private String processCallInBaseline(final String payload, final String baselineRevision)
	{
		final String projectId = getThreadLocalRequest().getHeader("cydevia-project");
		if (canBrowseBaselines(projectId))
		{
			return trackerService.getDataService().doInBaseline(baselineRevision, new RunnableWEx<String>()
			{
				@Override
				public String runWEx() throws Exception
				{
					return RPCServlet.super.processCall(payload);
				}
			});
		}
		else
		{
			throw new UserFriendlyRuntimeException("Sorry, you are not allowed to browse the baselines.");
		}
	}

	
	private void debugDelay()
	{
		// Defaults to -1, so with the property unset nothing sleeps; a value of 500 delays each
		// call by 500 ms.
		Integer delay = Integer.getInteger("com.cydevia.ui.serverDelay", -1);
		if (delay != null && delay.intValue() > -1)
		{
			try
			{
				Thread.sleep(delay);
			}
			catch (InterruptedException e)
			{
				// ignored here
			}
		}
	}
	
	/**
	 * Needs both the tracker policy's baseline switch and read access to Baseline objects. The
	 * access check uses the project's context, or a null context when no project id is given or
	 * the project cannot be resolved.
	 */
	protected boolean canBrowseBaselines(String projectId)
	{
		boolean canBrowseBaselines = trackerService.getTrackerPolicy().canUseBaselines();
		if (canBrowseBaselines)
		{
			IContextId contextId = null;
			if (projectId != null)
			{
				ITrackerProject project = trackerService.getTrackerProject(projectId);
				contextId = !project.isUnresolvable() ? project.getContextId() : null;
			}
			IPersistencePolicy persistencePolicy = trackerService.getDataService().getPersistencePolicy();
			canBrowseBaselines = persistencePolicy.canReadInstances("Baseline", contextId);
		}
		return canBrowseBaselines;
	}
	
	/**
	 * The provider is a static field, so once one request installs it, later requests on any
	 * thread share it.
	 */
	private void initLocale() {
		// installs the server localization provider unless it is already in place
		if (Localization.provider == null || !(Localization.provider instanceof ServerLocalizationProvider)) {
			Localization.provider = new ServerLocalizationProvider(I18nService.getAllLocalizations(), com.cydevia.platform.i18n.Localization.isShowExternalized());
		}
	}
	
	@Override
	protected void doUnexpectedFailure(Throwable e)
	{
		// A stale script gets a localized friendly message and an expired session a bare 401.
		// Anything else becomes a friendly message when one can be derived, or a full error
		// otherwise.
		if (e instanceof ClientVersionMismatchException) {
			sendFriendlyMessage(Localization.getString("dialog.error.oldJavaScript"), null);
		} else if (e instanceof RPCSessionTimeoutException) {
			HttpServletResponse response = getThreadLocalResponse();
			try
			{
				response.reset();
				response.setContentType("text/plain");
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				try
				{
					// Falls back to the writer because the stream cannot be used once a writer has
					// been taken for this response.
					response.getOutputStream().write("Session Timeout".getBytes("UTF-8"));
				}
				catch (IllegalStateException ise)
				{
					response.getWriter().write("Session Timeout");
				}
			}
			catch (IOException ex)
			{
				getServletContext().log("Failure in sending 'Session Timeout'", ex);
			}
		} else {
			String message = ExceptionUtils.handleUserFriendlyExceptions(e);
			if (message != null) {
				sendFriendlyMessage(message, e);
			} else {
		        // GWT wraps undeclared exceptions from service methods in UnexpectedException; its
		        // cause is reported so the client sees the real failure.
		        if (e instanceof UnexpectedException) {
		        	UnexpectedException unexpected = (UnexpectedException)e;
		        	e = unexpected.getCause();  
		        }	
				sendError(e);
			}
		}
	}

	private void sendError(Throwable e)
	{
		String message = ExceptionUtils.getMessage(e);
		String stackTrace = ExceptionUtils.getStackTrace(e);
		// The length prefix lets the client split the message from the stack trace, e.g. message
		// "Boom" yields "ERR:4", then "Boom", then the trace.
		String data = "ERR:" + message.length() + "\n" + message + "\n" + stackTrace;
		try
		{
			// Reset throws once the response is committed; nothing can be written then, so the
			// original exception is rethrown, wrapped with the reply text.
			getThreadLocalResponse().reset();
		}
		catch (IllegalStateException e1)
		{
			throw new RuntimeException("Unable to send error: " + data, e); // the original exception
		}
		ServletContext servletContext = getServletContext();
		HttpServletResponse response = getThreadLocalResponse();
		try
		{
			response.setContentType("text/plain");
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			try
			{
				response.getOutputStream().write(data.getBytes("UTF-8"));
			}
			catch (IllegalStateException ise)
			{
				response.getWriter().write(data);
			}
		}
		catch (IOException ex)
		{
			// A write failure caused by a disconnected client is not logged.
			if (ExceptionUtils.findException(e, ClientAbortException.class) == null)
			{
				servletContext.log("sendError failed while sending the error details to the client.", ex);
			}
		}
	}
	
	private void sendFriendlyMessage(String message, Throwable e)
	{
		// The prefix sets readable messages apart from "ERR:" replies; both are sent with status
		// 500.
		message = "MSG:" + message;
		try
		{
			getThreadLocalResponse().reset();
		}
		catch (IllegalStateException e1)
		{
			throw new RuntimeException("Unable to send message: " + message, e); // the original exception
		}
		ServletContext servletContext = getServletContext();
		HttpServletResponse response = getThreadLocalResponse();
		try
		{
			response.setContentType("text/plain");
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			try
			{
				response.getOutputStream().write(message.getBytes("UTF-8"));
			}
			catch (IllegalStateException ise)
			{
				response.getWriter().write(message);
			}
		}
		catch (IOException ex)
		{
			servletContext.log("sendFriendlyMessage failed while sending the message to the client.", ex);
		}
	}
	
	public String getUserAgent() {
		return getThreadLocalRequest().getHeader("user-agent");
	}
	
	/**
	 * Full id of this node in a cluster, null on a single server.
	 */
	private String getNodeId() {
		return clusterService.isCluster() ? clusterService.info().getThisNode().getFullId() : null;
	}
}
