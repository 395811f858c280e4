/*
 * Customizes how GWT-RPC requests are built so every bound service sends extra headers and
 * survives session expiry. setTo installs one shared builder on a service proxy. doCreate adds the
 * browser type and, inside a baseline, baseline and project headers, while doSetCallback wraps
 * each callback in MyRequestCallback. The wrapper copies cluster node and history flags from each
 * response into InitData and turns a 401 into sessionTimedOut, which queues the request and shows
 * the login window. loginSucessfull then asks the server for the user id: the same user replays
 * the queued requests, and a different user reloads the page.
 */
package com.cydevia.alm.ui.client.rpc;

import com.google.gwt.core.client.GWT;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.RpcRequestBuilder;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.ui.client.navigation.PortalDataService;
import com.cydevia.alm.ui.client.navigation.PortalDataServiceAsync;
import com.cydevia.portal.internal.shared.navigation.BaselineHelper;
import com.cydevia.portal.internal.shared.navigation.InitData;
import com.cydevia.portal.js.internal.LoginWindow;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * RequestBuilder pro volani pres GWT-RPC, ktery doplnuje hlavicky Polarionu
 * a po vyprseni session a znovuprihlaseni posle odlozene requesty znovu.
 */
public class CydeviaRPCRB extends RpcRequestBuilder {

	/**
	 * BROWSER_TYPE_HEADER is sent on each request; the other two headers are read from each
	 * response.
	 */
	public static final String BROWSER_TYPE_HEADER = "cydevia-browser-type";
	public static final String CLUSTER_NODE_HEADER = "cydevia-cluster-node";
	public static final String HISTORY_CREATOR_HEADER = "cydevia-dbhistory-running";

	/**
	 * Compared with the id returned after re-login; it is not assigned in this class.
	 */
	public static String currentUserID;
	
	/**
	 * True while a login prompt is pending, so later 401s are queued without opening another
	 * window. A successful or cancelled login clears it.
	 */
	private static boolean sessionTimedOut;
	
	/**
	 * Keeps the original RequestBuilder next to the caller's callback so the same payload can be
	 * posted again after re-login.
	 */
	private static class MyRequestCallback implements RequestCallback{

		private RequestCallback originalCallback;
		private RequestBuilder rb;
		
		public MyRequestCallback(final RequestCallback originalCallback, final RequestBuilder rb) {
			this.originalCallback = originalCallback;
			this.rb = rb;
		}
		
		public void onError(Request request, Throwable exception) {
			originalCallback.onError(request, exception);
		}

		public void onResponseReceived(Request request, Response response) {
			final String nodeId = response.getHeader(CLUSTER_NODE_HEADER);
			
			if (nodeId != null) {
				InitData.nodeId = nodeId;
			}
			
			final String dbHistoryRunning = response.getHeader(HISTORY_CREATOR_HEADER);
			
			// A missing header gives null, which parseBoolean turns into false, so the flag resets
			// on each response without it.
			InitData.dbHistoryRunning = Boolean.parseBoolean(dbHistoryRunning);
			
			final int statusCode = response.getStatusCode();
			// A 401 never reaches the original callback; the request is queued and answered later
			// by its replay.
			if(statusCode == 401){
				sessionTimedOut(this);
			}else{
				originalCallback.onResponseReceived(request, response);
			}
		}
		
		public void sendAgain(){
			// GET requests are left out of the replay, so their original callback gets no response
			// from it.
			if("GET".equalsIgnoreCase(rb.getHTTPMethod())){
				// GET requesty se znovu neposilaji
				return;
			}
			// A fresh POST to the same URL reuses this wrapper as its callback, so a second 401
			// queues it again.
			final RequestBuilder builder = new RequestBuilder(RequestBuilder.POST, rb.getUrl());
			
			builder.setCallback(this);
			builder.setHeader("Content-Type", rb.getHeader("Content-Type"));
			
			builder.setRequestData(rb.getRequestData());
			// Only the body and content type are copied from the old builder, so the GWT-RPC
			// permutation and module-base headers are set again here.
			builder.setHeader("X-GWT-Permutation", GWT.getPermutationStrongName());
			builder.setHeader("X-GWT-Module-Base", GWT.getModuleBaseURL());
			
			try {
				builder.send();
			} catch (final RequestException e) {
				// A failed send is reported with a null Request because none was created.
				originalCallback.onError(null, e);
			}
			
		}
	}
	
	/**
	 * Holds requests stopped by a 401 until login succeeds; it is emptied after the replay.
	 */
	private static List<MyRequestCallback> timedOutRequests = new ArrayList<CydeviaRPCRB.MyRequestCallback>();
	
	/**
	 * Unique per class and permutation. It is sent with getCurrentUserId so sessionTimedOut can
	 * recognise that check request in a payload.
	 */
	private static final String source = CydeviaRPCRB.class.getName()+"-"+GWT.getPermutationStrongName();
	
	private static void sessionTimedOut(final MyRequestCallback requestCallback){
		final String requestData = requestCallback.rb.getRequestData();
		// Payloads mentioning saveUICustomizationData are neither queued nor prompt a login.
		if(requestData.contains("saveUICustomizationData")){
			return;
		}
		
		final String request = PortalDataService.class.getName()+"|getCurrentUserId";
		// The login window opens on the first 401, or when the post-login user-id check itself
		// returns 401. Any other 401 during a pending prompt is only queued.
		if (!sessionTimedOut || (requestData.contains(request)
				&&requestData.contains(source))){
			LoginWindow.show();
			sessionTimedOut = true;
		}
		
		timedOutRequests.add(requestCallback);
	}
	
	public static void loginSucessfull(){
		// The new proxy is bound to this builder, so the check itself goes through the 401
		// handling above.
		final PortalDataServiceAsync service = setTo(GWT.create(PortalDataService.class));
		
		service.getCurrentUserId(source,new RPCCallback<String>() {
			
			@Override
			public void callback(final String userid) {
				sessionTimedOut = false;
				// Example: if currentUserID is "a" and the reply is "b", the window reloads; equal
				// ids replay the queue instead.
				if(!JSSharedUtil.areStringsEqual(userid,currentUserID)){
					//je prihlasen uplne jiny user, to cele okno refresnu
					Window.Location.reload();
				}else{
					sendTimedOutRequestsAgain();
				}
			}
		});

	}
	
	private static void sendTimedOutRequestsAgain() {
		for(final MyRequestCallback callback:timedOutRequests){
			callback.sendAgain();
		}
		
		// Cleared after the loop because sendAgain only starts the requests and their replies
		// arrive later.
		timedOutRequests.clear();
	}

	public static void loginCanceled(){
		sessionTimedOut = false;
	}
	
	private static CydeviaRPCRB instance;
	
	/**
	 * Creates one instance on first use and shares it with every service. The service must be a
	 * GWT proxy implementing ServiceDefTarget, and the return cast is unchecked.
	 */
	public static <T> T setTo(final Object service){
		
		if(instance == null){
			instance = new CydeviaRPCRB();
		}
		
		((ServiceDefTarget)service).setRpcRequestBuilder(instance);
		
		return (T)service;
	}
	
	@Override
	protected void doSetCallback(RequestBuilder rb, RequestCallback callback) {
		// Every callback is wrapped, so each call through this builder gets header reading and 401
		// handling.
		rb.setCallback(new MyRequestCallback(callback, rb));
	}

	@Override
	protected RequestBuilder doCreate(String serviceEntryPoint) {
		final RequestBuilder builder = super.doCreate(serviceEntryPoint);
		
		builder.setHeader(BROWSER_TYPE_HEADER, ClientUiContext.browserType.name());
		
		// Inside a baseline the baseline header is always set, and the project header only when a
		// project id is known.
		if (BaselineHelper.isInBaseline()) {
			// add baseline revision header to RPC
			builder.setHeader("cydevia-baseline", BaselineHelper.getBaseline());
		
			final String projectId = BaselineHelper.getBaselineProjectId();
			if (projectId != null) {
				builder.setHeader("cydevia-project", projectId);
			}
		}
		
		return builder;
	}
}
