/*
 * Fetches an ASCII form of a string from the server for client code. convertToAsciiId wraps the
 * input in a request object and hands it to the universal service. On the server, initialize fills
 * in the request's result field from the transaction utilities. When the filled request comes
 * back, the callback gets that result, first passed through invalidChars when one is given.
 */
package com.cydevia.alm.shared.util;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.ui.client.InvalidChars;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.shared.ICallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AsciiConverterUtils {
	
	/**
	 * The answer arrives asynchronously, so the result reaches the caller only through callback
	 * and never as a return value.
	 */
	public static void convertToAsciiId(@Nullable String input, @Nullable InvalidChars invalidChars, @NotNull UiContext context, @NotNull final ICallback<String> callback) {
		ConvertToAsciiIdRequest req = new ConvertToAsciiIdRequest(input);
		context.service().universalService().initialize(req, new RPCCallback<AsciiConverterUtils.ConvertToAsciiIdRequest>() {
			@Override
			public void callback(ConvertToAsciiIdRequest result) {
				// With a null invalidChars, the server's conversion is passed on unchanged.
				if (invalidChars != null) {
					callback.callback(invalidChars.replaceInvalidChars(result.result));
				} else {
					callback.callback(result.result);
				}
			}
		});
	}
	
	/**
	 * The same object carries the input to the server and the converted result back, so result is
	 * set only after the server round trip.
	 */
	public static class ConvertToAsciiIdRequest implements CanBeInitializedOnServer {
		
		@Nullable
		private String input;
		public String result;
		
		public ConvertToAsciiIdRequest() {
		}
		
		public ConvertToAsciiIdRequest(@Nullable String input) {
			this.input  = input;
		}

		/**
		 * Runs only on the server; being GwtIncompatible keeps the transaction call out of
		 * client-compiled code.
		 */
		@Override
		@GwtIncompatible
		public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
			result = transaction.utils().convertToAscii(input);
		}
		
	}
	
}
