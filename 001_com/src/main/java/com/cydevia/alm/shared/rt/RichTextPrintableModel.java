package com.cydevia.alm.shared.rt;

import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.widget.composite.SharedFrame;

import org.jetbrains.annotations.NotNull;

/**
 * A printable model should provide the content to be printed.
 */
public interface RichTextPrintableModel extends CanBeInitializedOnServer {

	/**
	 * Return the url of this model
	 */
	public @NotNull
	String getUrl();

	/**
	 * Returns the HTML content
	 */
	public @NotNull
	String getHtml();

	/**
	 * @return true if the content is printed directly from the dialog's frame
	 */
	public boolean isSynchronous();

	/**
	 * Shows the model in the given frame
	 * 
	 * @param frame
	 *            the frame to show the model in
	 */
	public void showIn(@NotNull SharedFrame frame);

}
