/*
 * Keeps, per HTTP session, a map of context objects under generated string keys, so later requests
 * can fetch a context by its key. A request first calls bindToSession to attach the session's
 * handler to the current thread; get() then returns it, and unbindSession clears the thread
 * binding. Entries not read or added for over an hour are dropped. That check runs at most once a
 * minute, when an existing handler is rebound. Every entry is cleared when the session is
 * destroyed.
 */
package com.cydevia.alm.server.rp;

import com.cydevia.alm.shared.api.model.ModelEntityReference;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichPageContextHandler implements HttpSessionListener {

	private static final String sessionKey = "cydeviaRichPageContextHandler";
	/**
	 * Holds the handler bound to the current request thread; get() returns whatever bindToSession
	 * or initForTests last set here.
	 */
	private static final ThreadLocal<RichPageContextHandler> handler = new ThreadLocal<RichPageContextHandler>();

	private static final long expirationTime = 1000L * 60 * 60; // 1 hour

	private static final long expirationCheckInterval = 1000L * 60; // 1 minute

	/**
	 * Only ever grows and is never reset, so a number is not reused for a new key after its entry
	 * is dropped.
	 */
	private int counter;
	private final Map<String, Map<Object, Object>> contexts = new LinkedHashMap<String, Map<Object, Object>>();
	/**
	 * Each key added to contexts gets a time here, and both maps lose the key together. getContext
	 * on an unknown key also records a time, which dropExpired removes after an hour like any
	 * other.
	 */
	private final StrictMap<String, Long> lastAccessTimes = new StrictMapImpl<String, Long>();

	/**
	 * Starts at 0, so the first dropExpired on a handler always runs a full check.
	 */
	private long lastExpirationCheckTime;

	public static void bindToSession(@Nullable HttpSession session) {
		if (session == null) {
			unbindSession();
			return;
		}
		// Locks the session so two requests that lock the same session object can't both find no
		// handler and each store a different one.
		synchronized (session) {
			final Object attribute = session.getAttribute(sessionKey);
			if (attribute instanceof RichPageContextHandler) {
				final RichPageContextHandler h = (RichPageContextHandler) attribute;
				handler.set(h);
				// Expiry runs only when an existing handler is rebound; a newly created handler
				// has nothing to expire yet.
				h.dropExpired();
			} else {
				final RichPageContextHandler h = new RichPageContextHandler();
				session.setAttribute(sessionKey, h);
				handler.set(h);
			}
		}
	}

	/**
	 * Binds a fresh handler to the current thread with no session, so its contexts live only as
	 * long as that binding.
	 */
	public static void initForTests() {
		handler.set(new RichPageContextHandler());
	}

	public static void unbindSession() {
		handler.remove();
	}

	@NotNull
	public static RichPageContextHandler get() {
		return handler.get();
	}

	@NotNull
	public synchronized String addContext(@NotNull Map<Object, Object> context, @Nullable ModelEntityReference reference) {
		// The key is the reference's text, a space, then the counter. With reference text "P" and
		// counter at 4, the key is "P 5". If "P 5" is already present, the loop advances to "P 6",
		// and so on until the key is free.
		final String prefix = reference != null ? reference + " " : "";
		counter++;
		String key = prefix + counter;
		while (contexts.containsKey(key)) {
			counter++;
			key = prefix + counter;
		}
		contexts.put(key, context);
		recordAccessTime(key);
		return key;
	}

	private synchronized void recordAccessTime(@NotNull String key) {
		lastAccessTimes.put(key, System.currentTimeMillis());
	}

	@Nullable
	public synchronized Map<Object, Object> getContext(@NotNull String key) {
		// Reading a key refreshes its access time, so a context that keeps being read never
		// expires.
		recordAccessTime(key);
		return contexts.get(key);
	}

	public synchronized void dropContext(@NotNull String key) {
		contexts.remove(key);
		lastAccessTimes.remove(key);
	}

	private synchronized void dropAll() {
		contexts.clear();
		lastAccessTimes.clear();
	}

	private synchronized void dropExpired() {
		final long currentTime = System.currentTimeMillis();
		// Limits full scans to one per 60,000 ms; calls in between return at once.
		if (currentTime - lastExpirationCheckTime < expirationCheckInterval) {
			return;
		}
		lastExpirationCheckTime = currentTime;
		// Keys are collected first and removed afterwards, so neither map is changed while its
		// entries are being iterated.
		final List<String> keysToDrop = new ArrayList<String>(lastAccessTimes.size());
		for (Map.Entry<String, Long> entry : lastAccessTimes.entrySet()) {
			final Long lastAccessTime = entry.getValue();
			// An entry expires when more than 3,600,000 ms have passed since it was last added or
			// read.
			if (currentTime - lastAccessTime > expirationTime) {
				keysToDrop.add(entry.getKey());
			}
		}
		for (String key : keysToDrop) {
			contexts.remove(key);
			lastAccessTimes.remove(key);
		}
	}

	@Override
	public void sessionCreated(@Nullable HttpSessionEvent se) {
		// we don't care
	}

	@Override
	public void sessionDestroyed(@Nullable HttpSessionEvent se) {
		final HttpSession session = se.getSession();
		final Object attribute = session.getAttribute(sessionKey);
		if (attribute instanceof RichPageContextHandler) {
			((RichPageContextHandler) attribute).dropAll();
		}
		// The attribute is removed after the handler is emptied, so nothing in the session still
		// points at the old handler.
		se.getSession().removeAttribute(sessionKey);
	}

}
