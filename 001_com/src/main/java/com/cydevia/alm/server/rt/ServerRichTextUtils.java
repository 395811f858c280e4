/*
 * Turns an HTML string into a rich text fragment on the server. The fragment parser builds HTML
 * nodes with a server node factory, and these nodes become the fragment's children.
 */
package com.cydevia.alm.server.rt;

import com.cydevia.alm.server.html.HtmlFragmentParser;
import com.cydevia.alm.server.html.ServerHtmlNodeFactory;
import com.cydevia.alm.server.html.ServerHtmlText;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlText;
import com.cydevia.alm.shared.rt.nodes.impl.ListRichTextChildNodesProxy;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextFragment;

import nu.xom.Text;

import org.jetbrains.annotations.NotNull;

public class ServerRichTextUtils {

	private ServerRichTextUtils() {
		// empty constructor
	}

	@NotNull
	public static RichTextFragment parseHtmlToRichTextFragment(@NotNull String html) {
		final ServerHtmlNodeFactory factory = new ServerHtmlNodeFactory();
		final StrictList<HtmlNode> nodes = new HtmlFragmentParser(html).getHtmlNodes(factory);
		// The anonymous proxy keeps the same factory instance used for parsing, so text nodes it
		// creates later share that factory with the parsed ones.
		return new RichTextFragment(new RichTextNodeFactory(null), new ListRichTextChildNodesProxy(nodes) {
			@Override
			@NotNull
			public HtmlText createNewTextNode(@NotNull String text) {
				// Each new text node wraps a fresh XOM Text holding the given string.
				return new ServerHtmlText(new Text(text), factory);
			}
		});
	}

}
