/*
 * Keeps one worker thread per Axis session so a transaction begun by one web service call can be
 * used, committed or rolled back by later calls on that same thread. Callers hand a Runnable to
 * the worker through a shared monitor and block until it yields a result or an exception, which is
 * rethrown on the calling thread. beginTX and endTX start the worker on demand; close rolls back a
 * transaction left open and stops the worker.
 */
package com.cydevia.alm.ws.providers;

import com.cydevia.alm.ws.handlers.SessionHandler;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.spi.cache.DoNotDumpThreadsContext;

import org.apache.axis.session.Session;
import org.apache.log4j.Logger;

public class TransactionContainer implements SessionHandler.Closeable {

	private ITransactionService transactionService=(ITransactionService)PlatformContext.getPlatform().lookupService(ITransactionService.class);

	private static final Logger LOG = Logger.getLogger(TransactionContainer.class);

	private Session parent;

	private TransactionThread transactionThread;

	/**
	 * Bookkeeping of whether a transaction should be open; txExists compares it with the real
	 * state and corrects it.
	 */
	private boolean hasTransaction = false;


	/**
	 * Worker loop: waits on sync until a task is placed in next, runs it, stores the result or
	 * exception, sets hasResult, clears next and wakes the caller.
	 */
	private class TransactionThread extends Thread {
		private Object sync = new Object();

		private Runnable next;

		private Object result;

		private Exception exception;

		private boolean hasResult = false;

		private boolean isRunning = true;

		public TransactionThread(Session parent) {
			super(parent.toString());
		}

		@Override
		public void run() {
			try (DoNotDumpThreadsContext context = new DoNotDumpThreadsContext()) {
				synchronized (sync) {
					while (isRunning) {
						// After terminate, an empty slot ends the thread; an interrupt is only
						// logged and the wait resumes.
						while (next == null) {
							try {
								if (isRunning) {
									sync.wait();
								} else {
									return;
								}
							} catch (InterruptedException e) {
								LOG.error(e);
							}
						}
						try {
							LOG.debug("Running " + next);
							result = next.run();
						} catch (Exception e) {
							exception = e;
						}
						hasResult = true;
						next = null;
						sync.notify();
					}
				}
			}
		}

		/**
		 * The caller stores the task and waits on sync, which releases the monitor so the worker
		 * can take it; once hasResult is set it clears the flag and either returns the result or
		 * rethrows the stored exception, clearing that too.
		 */
		public Object run(Runnable runnable) throws Exception {
			if (!transactionThread.isAlive()) {
				throw new IllegalStateException(this + " is not allive!");
			}
			synchronized (sync) {
				next = runnable;
				sync.notify();
				while (!hasResult) {
					sync.wait();
				}
				if (exception == null) {
					hasResult = false;
					return result;
				}
				Exception e = exception;
				exception = null;
				hasResult = false;
				throw e;
			}
		}

		/**
		 * Also clears the container's thread reference so a later beginTX or endTX starts a fresh
		 * worker.
		 */
		public void terminate() {
			synchronized (sync) {
				LOG.debug(this + " terminated.");
				isRunning = false;
				transactionThread = null;
				sync.notify();
			}
		}
	}
	
	private void initializeThread() {
		LOG.debug("Transaction thread initialized.");
		transactionThread = new TransactionThread(parent);
		transactionThread.start();
	}
	
	public interface Runnable{
		Object run() throws Exception;
	}
	
	private Runnable begin;
	private Runnable rollback;
	private Runnable commit;
	private Runnable exists;

	public TransactionContainer(Session parent) {
		super();
		this.parent = parent;
		LOG.debug(this + ": Created");
		begin=new Runnable() {
			@Override
			public Object run() throws Exception {
				transactionService.beginTx();
				return null;
			}
			
			@Override
			public String toString() {
				return "beginTx";
			}
		}; 
		rollback=new Runnable() {
			@Override
			public Object run() throws Exception {
				transactionService.rollbackTx();
				return null;
			}
			
			@Override
			public String toString() {
				return "rollbackTx";
			}
		}; 
		commit=new Runnable() {
			@Override
			public Object run() throws Exception {
				transactionService.commitTx();
				return null;
			}
			
			@Override
			public String toString() {
				return "commitTx";
			}
		};
		exists=new Runnable() {
			@Override
			public Object run() throws Exception {
				return transactionService.txExists();
			}
			
			@Override
			public String toString() {
				return "txExists";
			}
		};
	}

	/**
	 * hasTransaction is set before the task runs; checked exceptions from the worker are wrapped
	 * in RuntimeException.
	 */
	public synchronized void beginTX() {
		LOG.debug(this + ": Starting transaction");
		hasTransaction = true;
		try {
			if (transactionThread == null) {
				initializeThread();
			}
			transactionThread.run(begin);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public synchronized void endTX(boolean rollback) throws Exception {
		LOG.debug(this + ": Ending transaction" + (rollback ? " (rollback)" : ""));
		hasTransaction = false;
		if (transactionThread == null) {
			initializeThread();
		}
		// A true flag runs rollbackTx and false runs commitTx; exceptions propagate unwrapped.
		transactionThread.run(rollback?this.rollback:commit);
	}

	public synchronized boolean txExists() {
		try {
			if (transactionThread == null) {
				// No worker yet means no transaction, and no thread is started just to ask.
				return false;
			}
			boolean result = (boolean)transactionThread.run(exists);
			LOG.debug(this+": Transaction exists? "+result);
			if(result!=hasTransaction){
				LOG.error("Expected "+(hasTransaction?"a":"no")+" existing transaction!");
				hasTransaction=result;
			}
			return result;
		}
		catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void close() {
		if (transactionThread != null && transactionThread.isAlive()) {
			// A transaction still open at close is rolled back; failures are only logged so the
			// worker is still terminated.
			if (txExists()) {
				try {
					LOG.info("Client did not end transaction");
					endTX(true);
				} catch (Exception e) {
					LOG.error(e);
				}
			}
			transactionThread.terminate();
		}
	}
	
	/**
	 * Requires a worker started earlier by beginTX or endTX; the task runs on that worker and its
	 * result is returned here.
	 */
	public synchronized Object runInTransaction(Runnable runnable) throws Exception{
		return transactionThread.run(runnable);
	}

	@Override
	public String toString() {
		return "TransactionContainer["+parent+"]";
	}
}
