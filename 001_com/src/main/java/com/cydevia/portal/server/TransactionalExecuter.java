/*
 * Runs code inside a platform transaction, together with a per-thread TransformerContext (created
 * if the thread has none) and a DisposableContext, then commits or rolls back. The instance method
 * execute runs a subclass's executeImpl, executeInTransaction wraps a plain Runnable, and the
 * static execute and executeReadOnly variants take a RunnableWEx; all of them end in the private
 * static executeImpl. That method begins the transaction, runs the code, removes the thread's
 * TransformerContext, and then ends the transaction. Runtime exceptions that carry a resource
 * conflict or a user-friendly exception are replaced by user-facing runtime exceptions before the
 * rollback, and any other Throwable is rethrown unchanged.
 */
package com.cydevia.portal.server;

import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.DisposableContext;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.exceptions.ExceptionUtils;
import com.cydevia.core.util.exceptions.IUserFriendlyException;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.service.repository.ResourceConflictException;
import com.cydevia.platform.spi.cache.ReadOnlyTransactionContext;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public abstract class TransactionalExecuter<T>
{

	private static final Logger logger = Logger.getLogger(TransactionalExecuter.class);
	/**
	 * Shared by every call on every thread and looked up once, when the class is initialized.
	 */
	private static ITransactionService tx = (ITransactionService) PlatformContext.getPlatform().lookupService(ITransactionService.class);

	public TransactionalExecuter()
	{
		super();
	}

	/**
	 * Always commits when the subclass's executeImpl returns normally, and returns its result as
	 * is.
	 */
	public final T execute()
	{
		return TransactionalExecuter.execute(true, new RunnableWEx<T>()
		{
			@Override
			public T runWEx() throws Exception
			{
				return executeImpl();
			}
		});
	}

	public abstract T executeImpl();
		
	public static void executeInTransaction(final Runnable runnable)
	{
		TransactionalExecuter.execute(true, new RunnableWEx<Void>()
		{
			@Override
			public Void runWEx() throws Exception
			{
				runnable.run();
				return null;
			}
		});
	}

	public static final <T> T execute(RunnableWEx<T> runnable)
	{
		return execute(true, runnable);
	}

	public static final <T> T executeReadOnly(RunnableWEx<T> runnable)
	{
		// One configuration flag drives both commit and read-only mode. With it on, the code runs
		// under a ReadOnlyTransactionContext and is committed; with it off, it runs as a normal
		// context and the transaction is rolled back, so nothing it changed is kept.
		boolean optimizeReadOnlyTransactions = Configuration.getInstance().ui().optimizeReadOnlyTransactions();
		return executeImpl(optimizeReadOnlyTransactions, optimizeReadOnlyTransactions, runnable);
	}

	public static final <T> T execute(boolean commit, RunnableWEx<T> runnable)
	{
		return executeImpl(commit, false, runnable);
	}

	private static final <T> T executeImpl(boolean commit, boolean readOnly, RunnableWEx<T> runnable)
	{
		try {
			tx.beginTx();
			// Stays true until the runnable finishes normally, so every failure path ends the
			// transaction with a rollback whatever commit says.
			boolean rollback = true;
			T result;
			try {
				try {
					// Creates a context only when the thread has none; both the failure path and
					// the success path below remove it afterwards.
					TransformerContext.initLocalInstance();
					if (readOnly) {
						// Both resources are closed in reverse order of creation before the
						// transaction ends, even when the runnable throws.
						try (ReadOnlyTransactionContext readOnlyTransactionContext = new ReadOnlyTransactionContext(); DisposableContext disposableContext = new DisposableContext()) {
							result = runnable.runWRet();
						}
					} else {
						try (DisposableContext disposableContext = new DisposableContext()) {
							result = runnable.runWRet();
						}
					}
				} catch (RuntimeException e) {
					// This may throw a user-facing replacement; if it returns, the original
					// exception is rethrown, and either way the handler below rolls back.
					handleUserFriendlyException(e);
					throw e;
				}
			} catch (Throwable e) {
				// failure: clean up and roll back, then rethrow
				try {
					// A failure here is only logged, so the transaction is still ended.
					TransformerContext.removeLocalInstance();
				} catch (Throwable t) {
					logger.error("Error while removing local " + TransformerContext.class, t);
				}
				try {
					// If ending the transaction fails, that exception, or its user-facing form,
					// propagates in place of the original failure.
					tx.endTx(rollback);
				} catch (Exception e1) {
					handleUserFriendlyException(e1);
					logger.error(e1.getMessage(), e1);
					throw new RuntimeException(e1);
				}
				throw e;
			}
			// commit=false turns a successful run into a rollback; for example, execute(false, r)
			// runs r and keeps none of its changes.
			rollback = !commit;
			try {
				TransformerContext.removeLocalInstance();
			} catch (Throwable t) {
				logger.error("Error while removing local " + TransformerContext.class, t);
			}
			try {
				tx.endTx(rollback);
				return result;
			} catch (Exception e) {
				handleUserFriendlyException(e);
				logger.error(e.getMessage(), e);
				throw new RuntimeException(e);
			}
		} catch (Throwable t) {
			// Rethrows any Throwable, checked ones included, without wrapping it and without this
			// method declaring it.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Searches e with ExceptionUtils.findException. A ResourceConflictException becomes a
	 * UserFriendlyRuntimeException with the localized resource-conflict message. Otherwise an
	 * IUserFriendlyException is rethrown itself when it is a RuntimeException, or wrapped by its
	 * message when it is not. When neither is found the method returns normally and the caller
	 * rethrows e.
	 */
	private static void handleUserFriendlyException(@NotNull Exception e)
	{
		ResourceConflictException rce = (ResourceConflictException) ExceptionUtils.findException(e, ResourceConflictException.class);
		if (rce != null) {
			throw new UserFriendlyRuntimeException(Localization.getString("core.message.resourceConflict"), rce);
		}

		Throwable userFriendlyException = ExceptionUtils.findException(e, IUserFriendlyException.class);
		if (userFriendlyException != null) {
			if (userFriendlyException instanceof RuntimeException) {
				throw (RuntimeException) userFriendlyException;
			}
			throw new UserFriendlyRuntimeException(userFriendlyException.getMessage());
		}
	}

	/**
	 * The cast to T is erased at run time, so t is thrown as whatever it is, and because T is
	 * inferred as an unchecked type the compiler asks for no throws clause; the RuntimeException
	 * return type only lets callers write throw sneakyThrow(t).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
	{
		throw (T) t;
	}
}
