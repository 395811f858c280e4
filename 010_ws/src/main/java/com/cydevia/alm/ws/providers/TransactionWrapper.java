/*
 * Runs each web service call inside a transaction: if the session's TransactionContainer reports
 * an open client transaction, the call and response serialization run on that container's worker
 * thread; otherwise a transaction is begun on the current thread and ended after the response is
 * serialized. The response message is replaced by a CachedMessage first so it can be serialized
 * while the transaction is still open.
 */
package com.cydevia.alm.ws.providers;

import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.spi.cache.DoNotDumpThreadsContext;

import java.io.IOException;
import java.lang.reflect.Method;

import org.apache.axis.AxisEngine;
import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.providers.BasicProvider;
import org.apache.axis.session.Session;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class TransactionWrapper extends ProviderWrapper {

	public static final String TRANSACTION_KEY = "cydevia.transaction";
	
	private static final Logger LOG=Logger.getLogger(TransactionWrapper.class);

	private ITransactionService transactionService=(ITransactionService)PlatformContext.getPlatform().lookupService(ITransactionService.class);
	
	public TransactionWrapper(BasicProvider delegate) {
		super(delegate);
	}

	@Override
	public void invoke(final MessageContext msgContext) throws AxisFault {
		// The context is closed when invokeImpl returns or throws.
		try (DoNotDumpThreadsContext context = new DoNotDumpThreadsContext()) {
			invokeImpl(msgContext);
		}
	}

	private void invokeImpl(@NotNull final MessageContext msgContext) throws AxisFault {
		Session session = msgContext.getSession();
		// The container must already be stored in the session under TRANSACTION_KEY.
		TransactionContainer transaction = (TransactionContainer) session.get(TRANSACTION_KEY);
		// Set before the delegate runs so both paths can call serialize on the response.
		msgContext.setResponseMessage(new CachedMessage(msgContext));
		LOG.debug("Active thread: " + Thread.currentThread());
		if (transaction.txExists()) {
			LOG.debug("Transaction for " + transaction + " exists.");
			invokeInTransaction(msgContext, transaction);
			return;
		}
		LOG.debug("No transaction for " + transaction + ". Automatically beginning transaction.");
		invokeWithTransaction(msgContext);
	}

	private void invokeWithTransaction(@NotNull final MessageContext msgContext) throws AxisFault {
		// Stays true unless the delegate ran and the response serialized, so endTx receives true
		// on any failure, including a serialization IOException.
		boolean failed = true;
		try {
			transactionService.beginTx();
			getDelegate().invoke(msgContext);
			try {
				((CachedMessage) msgContext.getResponseMessage()).serialize();
				failed=false;
			} catch (IOException e) {
				throw AxisFault.makeFault(e);
			}
		}
		finally{
			try {
				transactionService.endTx(failed);
			}catch (Exception e) {
				// An end failure after success becomes the fault; after a failure it is only
				// logged so the earlier exception keeps propagating.
				if(!failed){
					throw AxisFault.makeFault(e);
				}
				else{
					LOG.error(e);
				}
			}
		}
	}

	private void invokeInTransaction(final MessageContext msgContext, TransactionContainer transaction) throws AxisFault {
		try {
			transaction.runInTransaction(new TransactionContainer.Runnable(){
				@Override
				public Object run() throws Exception {
					// The worker thread has no Axis context of its own, so it is set before
					// invoking.
					// Axis 1.4 keeps this setter protected, so it is called reflectively.
					Method setCurrentMessageContext = AxisEngine.class.getDeclaredMethod("setCurrentMessageContext", MessageContext.class);
					setCurrentMessageContext.setAccessible(true);
					setCurrentMessageContext.invoke(null, msgContext);
					getDelegate().invoke(msgContext);
					((CachedMessage) msgContext.getResponseMessage()).serialize();
					return null;
				}
				
				@Override
				public String toString() {
					return "TransactionWrapper::getDelegate::invoke";
				}
			});
		} catch (Exception e) {
			// Any exception from the worker, including reflection errors, is rethrown here as an
			// AxisFault.
			throw AxisFault.makeFault(e);
		}
	}	
}
