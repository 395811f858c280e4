/*
 * Builds and serves a tree of wiki nodes: each node owns an ordered child list and a parent link.
 * parse pulls tokens from a shared WikiParser and hands each one to handleToken, which either
 * appends it to the parser's pending-text buffer or creates a child node and recursively parses
 * it. Every parse call returns the number of nesting levels that must end; each handler passes on
 * its child's count and handleToken subtracts one for the child, so a termination deep in the tree
 * unwinds exactly that many parse frames. Pending text is flushed with handleText before a child
 * is added so that the text keeps its position, and the finished tree is rendered to HTML, rebuilt
 * as wiki markup, visited or searched by the recursive methods.
 */
package com.cydevia.portal.shared.wiki;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses change behaviour through the boolean hooks near the end: block nodes stop paragraph
 * wrapping, paragraph containers take headings, list items and rules directly, and block
 * containers take block macros.
 */
public abstract class WikiNode implements IsSerializable {

	public static interface IVisitor {
		/**
		 * Returning false keeps accept from descending into this node's children.
		 */
		boolean visit(WikiNode node);
	}

	public static interface ISelector {
		/**
		 * select returns the first node, in pre-order, for which this returns true.
		 */
		boolean select(WikiNode node);
	}

	protected WikiNode parent;
	/**
	 * getChildren returns this live list, so callers edit it directly; the add methods set the
	 * parent link and direct edits do not.
	 */
	protected ArrayList<WikiNode> children = new ArrayList<WikiNode>();

	public List<WikiNode> getChildren() {
		return children;
	}

	public WikiNode getParent() {
		return parent;
	}

	protected void setParent(WikiNode parent) {
		this.parent = parent;
	}

	public void addChild(WikiNode child) {
		children.add(child);
		child.setParent(this);
	}

	public void addChild(int index, WikiNode child) {
		children.add(index, child);
		child.setParent(this);
	}

	public void addChildren(List<WikiNode> newChildren) {
		children.addAll(newChildren);
		for (WikiNode child : newChildren) {
			child.setParent(this);
		}
	}

	/**
	 * Does nothing when oldChild is not a child; otherwise newChild takes its exact position, e.g.
	 * replacing the second of three children leaves newChild at index 1.
	 */
	public void replaceChild(WikiNode oldChild, WikiNode newChild) {
		int index = children.indexOf(oldChild);
		if (index < 0) {
			return;
		}
		removeChild(oldChild);
		addChild(index, newChild);
	}

	public void removeChild(WikiNode child) {
		children.remove(child);
	}

	public void removeChildren(List<WikiNode> removedChildren) {
		children.removeAll(removedChildren);
	}

	public void removeAllChildren() {
		children.clear();
	}

	public void removeFromParent() {
		if (parent != null) {
			parent.removeChild(this);
		}
	}

	/**
	 * Climbs to the root and returns it only when the root is a WikiPage, so a subtree not
	 * attached to a page yields null.
	 */
	public WikiPage getContainerPage() {
		WikiNode node = this;
		while (node.parent != null) {
			node = node.parent;
		}
		if (node instanceof WikiPage) {
			return (WikiPage) node;
		}
		return null;
	}

	/**
	 * Consumes tokens until one ends this node or input runs out. When handleToken reports levels
	 * above zero, a paragraph container first wraps its pending inline children in a paragraph,
	 * then passes the count up. At end of input the remaining text is flushed and, in a block
	 * container, trailing inline nodes become a paragraph that ends with a blank line rather than
	 * a single newline.
	 */
	public int parse(WikiParser parser) {
		String token = parser.nextToken();
		while (token != null) {
			int levels = handleToken(parser, token);
			if (levels > 0) {
				if (isParagraphContainer()) {
					moveNonBlockNodesToParagraph(parser, true /*singleEnterEnd*/, false);
				}
				return levels;
			}
			token = parser.nextToken();
		}
		handleText(parser);
		if (isBlockNodeContainer()) {
			WikiParagraph paragraph = moveNonBlockNodesToParagraph(parser, true /*singleEnterEnd*/, false);
			if (paragraph != null) {
				paragraph.setSingleEnterEnd(false);
			}
		}
		return 0;
	}

	/**
	 * Returns how many enclosing parse calls, counting this node's own, must finish.
	 */
	protected int handleToken(WikiParser parser, String token) {
		int levels = 1;
		String futureToken = parser.peekFutureToken();
		String previousToken = parser.getPreviousToken();
		// Checks this node and then its ancestors for one that treats the token as its terminator,
		// stopping at a node that ignores parent terminators; levels ends as the number of nodes
		// checked. E.g. a token that ends the grandparent gives 3, so this node, its parent and
		// the grandparent all return.
		WikiNode node = this;
		boolean isTerminationToken = node.isTerminationToken(token, previousToken, futureToken);
		while (node != null && !isTerminationToken && !node.ignoreParentTerminationTokens()) {
			node = node.getParent();
			isTerminationToken = node != null && node.isTerminationToken(token, previousToken, futureToken);
			levels++;
		}
		if (isTerminationToken) {
			node.handleTerminationToken(token);
			handleText(parser);
			return levels;
		}

		// From here levels holds the count returned by a child's parse, and the decrement below
		// accounts for the child's own frame: a child returning 2 means this node must end too, so
		// 1 is returned.
		levels = 0;
		String[] whiteSpaceBefore = new String[1];
		if (WikiHeading.isHeadingStart(parser) && WikiHeading.isAllowedUnder(this)) {
			// Outside a paragraph container the heading cannot start here, so the enclosing nodes
			// are ended and the token is pushed back for the container to re-read; this return
			// skips the decrement, so the count is used as is.
			if (!isParagraphContainer()) {
				return terminateParentsTillParagraphContainer(parser);
			}
			levels = addHeading2(parser);
		} else if (WikiListItem.isListItemStart(parser, whiteSpaceBefore) && WikiListItem.isAllowedUnder(this)) {
			if (!isParagraphContainer()) {
				levels = terminateParentsTillParagraphContainer(parser);
				// Whitespace reported through whiteSpaceBefore is put back into pending text so it
				// is kept when the token is re-read higher up.
				if (whiteSpaceBefore[0] != null) {
					parser.appendText(whiteSpaceBefore[0]);
				}
				return levels;
			}
			levels = addListItem2(parser, whiteSpaceBefore[0]);
		} else if ("\n\n".equals(token)) {
			if (!isParagraphContainer()) {
				return terminateParentsTillParagraphContainer(parser);
			}
			moveNonBlockNodesToParagraph(parser, false, false);
		} else if (WikiHR.isHRStart(parser)) {
			levels = handleHR(parser);
		} else if (WikiFomating.isFormattingStart(token, parser.peekFutureToken(), this)) {
			levels = handleFormatting(parser, token);
		} else if (WikiLink.isLinkStart(token)) {
			levels = handleLink(parser);
		} else if (WikiMacro.isMacroStart(token)) {
			levels = handleMacro(parser);
		} else if (isHTTPLinkStart(parser, token)) {
			handleHTTPLink(parser, token);
		} else if (WikiBox.isBoxStart(token)) {
			levels = handleBox(parser, token);
		} else if (WikiVariable.isVariableStart(parser, this)) {
			levels = handleVariable(parser, token);
		} else if (WikiComment.isCommentStart(parser)) {
			levels = handleComment(parser, token);
		} else if (WikiCommentHTML.isCommentStart(parser)) {
			levels = handleCommentHTML(parser, token);
		} else {
			parser.appendText(token);
		}
		if (levels > 0) {
			levels--;
		}
		return levels;
	}

	/**
	 * In a paragraph container the preceding inline content becomes a paragraph, the next token
	 * and a following newline are consumed, and the rule is added. Elsewhere the enclosing nodes
	 * are ended; the extra 1 offsets the decrement in handleToken.
	 */
	private int handleHR(WikiParser parser) {
		if (isParagraphContainer()) {
			moveNonBlockNodesToParagraph(parser, true /*singleEnterEnd*/, false);
			parser.nextToken();
			parser.skipNewLine();
			WikiHR hr = new WikiHR();
			addChild(hr);
			return 0;
		}
		return terminateParentsTillParagraphContainer(parser) + 1;
	}

	/**
	 * Flushes pending text, pushes the current token back, and counts this node plus each ancestor
	 * that is not a block container, so those frames end and the nearest block container re-reads
	 * the token. E.g. a node inside a paragraph inside a page gives 2.
	 */
	protected int terminateParentsTillBlockContainer(WikiParser parser) {
		handleText(parser);
		parser.back(1);
		WikiNode node = parent;
		int result = 1;
		while (node != null && !node.isBlockNodeContainer()) {
			node = node.parent;
			result++;
		}
		return result;
	}

	/**
	 * Works like terminateParentsTillBlockContainer but stops at the nearest paragraph container.
	 */
	protected int terminateParentsTillParagraphContainer(WikiParser parser) {
		handleText(parser);
		parser.back(1);
		WikiNode node = parent;
		int result = 1;
		while (node != null && !node.isParagraphContainer()) {
			node = node.parent;
			result++;
		}
		return result;
	}

	/**
	 * Each child handler flushes pending text first so that earlier text stays before the new
	 * child, then returns the child's parse count.
	 */
	protected int handleBox(WikiParser parser, String token) {
		handleText(parser);
		WikiBox box = new WikiBox(token);
		addChild(box);
		return box.parse(parser);
	}

	protected int handleVariable(WikiParser parser, String token) {
		handleText(parser);
		WikiVariable variable = new WikiVariable();
		addChild(variable);
		return variable.parse(parser);
	}

	protected int handleComment(WikiParser parser, String token) {
		handleText(parser);
		WikiComment comment = new WikiComment();
		addChild(comment);
		return comment.parse(parser);
	}

	protected int handleCommentHTML(WikiParser parser, String token) {
		handleText(parser);
		WikiCommentHTML comment = new WikiCommentHTML();
		addChild(comment);
		return comment.parse(parser);
	}

	protected void handleTerminationToken(String token) {
	}

	/**
	 * When the scheme is followed by ":", tokens are gathered until the next token is whitespace
	 * or input ends. Only text that starts with "://" and is longer than that becomes a WikiLink
	 * holding scheme plus text; otherwise, e.g. a bare "://", everything goes back into pending
	 * text.
	 */
	private void handleHTTPLink(WikiParser parser, String token) {
		String futureToken = parser.peekFutureToken();
		if (":".equals(futureToken)) {
			String text = "";
			do {
				text += parser.nextToken();
				futureToken = parser.peekFutureToken();
			} while (futureToken != null && futureToken.trim().length() > 0);

			if (text.startsWith("://") && text.length() > 3) {
				handleText(parser);
				addChild(new WikiLink(token + text, true));
			} else {
				parser.appendText(token);
				parser.appendText(text);
			}
		} else {
			parser.appendText(token);
		}
	}

	/**
	 * Accepts http, https, ftp and file only at the start of input or after a token ending in
	 * whitespace, so a scheme word joined to the preceding text stays text.
	 */
	protected boolean isHTTPLinkStart(WikiParser parser, String token) {
		if (token != null && (token.equals("http") || token.equals("https") || token.equals("ftp") || token.equals("file"))) {
			String previousToken = parser.getPreviousToken();
			if (previousToken != null) {
				String lastChar = "" + previousToken.charAt(previousToken.length() - 1);
				if (lastChar.trim().length() > 0) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	protected int handleLink(WikiParser parser) {
		handleText(parser);
		WikiLink link = new WikiLink();
		addChild(link);
		return link.parse(parser);
	}

	/**
	 * Block macros must sit in a block container. In a paragraph container the pending inline
	 * content is wrapped first; elsewhere text is flushed and, if this is not a block container,
	 * the token is pushed back and nodes are ended up to the nearest one, with 1 added to offset
	 * the decrement in handleToken. Inline macros only flush text.
	 */
	protected int handleMacro(WikiParser parser) {
		String name = parser.peekFutureNotWhitespaceToken();
		if (WikiMacro.isBlockMacro(name)) {
			if (isParagraphContainer()) {
				moveNonBlockNodesToParagraph(parser, true /*singleEnterEnd*/, false);
			} else {
				handleText(parser);
				if (!isBlockNodeContainer()) {
					return terminateParentsTillBlockContainer(parser) + 1;
				}
			}
		} else {
			handleText(parser);
		}
		WikiMacro macro = new WikiMacro();
		addChild(macro);
		return macro.parse(parser);
	}

	private int handleFormatting(WikiParser parser, String token) {
		handleText(parser);
		WikiFomating fomating = new WikiFomating(token.charAt(0));
		addChild(fomating);
		return fomating.parse(parser);
	}

	/**
	 * Returns null when text has no leading or trailing whitespace, a single-element array holding
	 * text when it is empty or all whitespace, and otherwise {leading or null, trimmed, trailing
	 * or null}. E.g. "  ab\n" gives {"  ", "ab", "\n"}.
	 */
	public static String[] separateWhiteSpace(String text) {
		String trimmed = text.trim();
		int trimmedLength = trimmed.length();
		if (trimmedLength > 0) {
			int textLength = text.length();
			if (trimmedLength == textLength) {
				return null;
			}
			String[] result = new String[3];
			// The trimmed part starts with a non-whitespace character, so its first occurrence
			// comes right after the leading whitespace.
			int index = text.indexOf(trimmed);
			result[0] = null;
			if (index > 0) {
				result[0] = text.substring(0, index);
			}
			result[1] = trimmed;
			result[2] = null;
			if (index + trimmedLength < textLength) {
				result[2] = text.substring(index + trimmedLength, textLength);
			}
			return result;
		}
		String[] result = new String[1];
		result[0] = text;
		return result;
	}

	/**
	 * Turns pending text into at most one WikiText child, keeping surrounding whitespace apart in
	 * the three-part case; empty text adds nothing, and the buffer is cleared in every case.
	 */
	protected void handleText(WikiParser parser) {
		String text = parser.getText();
		String[] separated = separateWhiteSpace(text);
		if (separated == null) {
			addChild(new WikiText(text, "wiki"));
		} else if (separated.length == 3) {
			addChild(new WikiText(separated[1], "wiki", separated[0], separated[2]));
		} else if (text.length() > 0) {
			addChild(new WikiText(text, "wiki", null, null));
		}
		parser.clearText();
	}

	/**
	 * By default no token ends this node; handleToken passes the previous and next tokens so that
	 * the decision can depend on context.
	 */
	public boolean isTerminationToken(String token, String previousToken, String nextToken) {
		return false;
	}

	/**
	 * When true, handleToken's search for a terminating node stops here, so ancestors never
	 * receive the token.
	 */
	public boolean ignoreParentTerminationTokens() {
		return false;
	}

	public abstract void render(IHTMLBuilder builder);

	public void renderContent(IHTMLBuilder builder) {
		renderChildren(builder);
	}

	public String getRenderedNodeId() {
		return null;
	}

	public void renderChildren(IHTMLBuilder builder) {
		for (WikiNode child : children) {
			child.render(builder);
		}
	}

	public abstract void buildWiki(IWikiBuilder builder);

	protected void buildWikiForChildren(IWikiBuilder builder) {
		for (WikiNode child : children) {
			child.buildWiki(builder);
		}
	}

	/**
	 * Pre-order walk; the size is read again on each pass, so children appended during the visit
	 * are also visited.
	 */
	public void accept(IVisitor visitor) {
		if (!visitor.visit(this)) {
			return;
		}
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				WikiNode child = children.get(i);
				child.accept(visitor);
			}
		}
	}

	/**
	 * Depth-first in pre-order; returns the first match, or null when nothing matches.
	 */
	public WikiNode select(ISelector selector) {
		if (selector.select(this)) {
			return this;
		}
		if (children != null) {
			for (WikiNode child : children) {
				WikiNode result = child.select(selector);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}

	protected int addParagraph(WikiParser parser) {
		WikiParagraph paragraph = new WikiParagraph();
		addChild(paragraph);
		return paragraph.parse(parser);
	}

	/**
	 * Wraps pending inline content in a paragraph, gathers the marker tokens into start, and
	 * parses the item before placing it. getOrdererTypes gives one ordered flag per nesting level;
	 * the list tree at the end of the children is followed level by level while the flags match,
	 * and missing levels are created below the deepest list that matched.
	 */
	protected int addListItem2(WikiParser parser, String whiteSpaceBefore) {
		moveNonBlockNodesToParagraph(parser, true /*singleEnterEnd*/, false);
		String start = parser.getLastToken();
		while (WikiListItem.isListItemStartPart(parser.peekFutureToken())) {
			start += parser.nextToken();
		}
		parser.skipSpace();

		WikiListItem item = new WikiListItem(whiteSpaceBefore);
		int result = item.parse(parser);

		List<Boolean> types = WikiListItem.getOrdererTypes(start);

		if (children.size() > 0) {
			WikiNode child = children.get(children.size() - 1);
			if (child instanceof WikiList) {
				WikiList list = (WikiList) child;
				// E.g. flags {false, true}: if the last child is an unordered list whose last
				// child is an ordered list, the item joins that inner list; if the outer list has
				// no child list, a new ordered list is made under it; if the outer list is
				// ordered, the loop breaks and a new chain is built under this node.
				for (int i = 0; i < types.size(); i++) {
					Boolean ordered = types.get(i);
					if (ordered.booleanValue() != list.isOrdered()) {
						break;
					}
					if (i + 1 == types.size()) {
						list.addChild(item);
						return result;
					}
					WikiList childList = getLastChildList(list);
					if (childList == null) {
						createChildLists(types.subList(i + 1, types.size()), list, item);
						return result;
					}
					list = childList;
				}
			}
		}
		createChildLists(types, this, item);
		return result;
	}

	/**
	 * Builds one nested list per flag, each inside the previous one, and adds the item to the
	 * innermost; with no flags nothing is added.
	 */
	private void createChildLists(List<Boolean> types, WikiNode parent, WikiListItem item) {
		WikiList list = null;
		for (Boolean type : types) {
			list = new WikiList(type.booleanValue());
			parent.addChild(list);
			parent = list;
		}
		if (list != null) {
			list.addChild(item);
		}
	}

	/**
	 * The list must have at least one child; its last child is returned when it is a list,
	 * otherwise null.
	 */
	private WikiList getLastChildList(WikiList list) {
		List<WikiNode> children = list.getChildren();
		WikiNode wikiNode = children.get(children.size() - 1);
		if (wikiNode instanceof WikiList) {
			return (WikiList) wikiNode;
		}
		return null;
	}

	/**
	 * The last token read is the heading marker passed to WikiHeading; spaces after it are skipped
	 * before the heading parses its content.
	 */
	protected int addHeading2(WikiParser parser) {
		moveNonBlockNodesToParagraph(parser, true /*singleEnterEnd*/, false);
		String token = parser.getLastToken();
		WikiHeading heading = new WikiHeading(token);
		addChild(heading);
		parser.skipSpace();
		return heading.parse(parser);
	}

	/**
	 * Gathers the trailing run of non-block children, after flushing pending text, into a new
	 * paragraph appended at the end. With singleEnterEnd one trailing newline is dropped, from
	 * pending text or else from the last gathered text node, because the paragraph's
	 * single-newline ending writes it back. With skipLast the last child is held out and re-added
	 * after the paragraph. Returns the paragraph, or null when nothing was moved.
	 */
	protected WikiParagraph moveNonBlockNodesToParagraph(WikiParser parser, boolean singleEnterEnd, boolean skipLast) {
		boolean newLineRemoved = false;
		if (singleEnterEnd) {
			newLineRemoved = parser.removeLastNewLineFromText();
		}
		
		WikiNode last = null;
		if (skipLast && children.size() > 0) {
			last = children.remove(children.size() - 1);
		}

		handleText(parser);
		List<WikiNode> nonBlockSiblings = new ArrayList<WikiNode>();
		// Walks backwards and stops at the first block node, so only inline content after the last
		// block moves; inserting at index 0 keeps the original order.
		for (int i = children.size() - 1; i >= 0; i--) {
			WikiNode sibling = children.get(i);
			if (sibling.isBlockNode()) {
				break;
			}
			children.remove(i);
			nonBlockSiblings.add(0, sibling);
		}
		
		if (singleEnterEnd && !newLineRemoved && nonBlockSiblings.size() > 0) {
			WikiNode lastNode = nonBlockSiblings.get(nonBlockSiblings.size() - 1);
			if (lastNode instanceof WikiText) {
				WikiText text = (WikiText) lastNode;
				if ("\n".equals(text.getText())) {
					nonBlockSiblings.remove(lastNode);
					newLineRemoved = true;
				} else if (text.getWhiteSpaceAfter() != null && text.getWhiteSpaceAfter().endsWith("\n")) {
					String after = text.getWhiteSpaceAfter();
					after = after.substring(0, after.length() - 1);
					nonBlockSiblings.remove(lastNode);
					nonBlockSiblings.add(new WikiText(text.getText(), text.getFormat(), text.getWhiteSpaceBefore(), after));
				}
			}
		}

		WikiParagraph paragraph = null;
		// A removed newline alone still produces an empty paragraph, so the line break is kept in
		// the tree.
		if (nonBlockSiblings.size() > 0 || newLineRemoved) {
			paragraph = new WikiParagraph();
			paragraph.setSingleEnterEnd(singleEnterEnd);
			paragraph.addChildren(nonBlockSiblings);
			addChild(paragraph);
		}

		if (last != null) {
			addChild(last);
		}
		return paragraph;
	}

	public boolean isBlockNode() {
		return false;
	}

	public boolean isBlockNodeContainer() {
		return false;
	}

	public boolean isParagraphContainer() {
		return false;
	}

	/**
	 * False when any ancestor returns false; an override that returns true, as in WikiPage, ends
	 * the upward check.
	 */
	public boolean canContainNewLines() {
		if (parent != null && !parent.canContainNewLines()) {
			return false;
		}
		return true;
	}

	/**
	 * Asks the ancestors and falls back at the root to the parser's default set, so an override
	 * applies to its whole subtree.
	 */
	protected String getCharactersNeedingEscaping() {
		if (parent != null) {
			return parent.getCharactersNeedingEscaping();
		}
		return WikiParser.CHARACTERS_NEEDING_ESCAPING;
	}

	/**
	 * Backslashes are escaped first, each becoming three, so the backslashes inserted afterwards
	 * are not escaped again. Then each character from getCharactersNeedingEscaping gets a
	 * backslash in front, and finally the pairs "__", "--" and "~~" do, e.g. "a--b" becomes
	 * "a\--b".
	 */
	public String encode2(String plain) {
		String result = "" + JSSharedUtil.replaceAllSimple(plain, "\\", "\\\\\\");

		String charactersNeedingEscaping = getCharactersNeedingEscaping();
		if (charactersNeedingEscaping != null) {
			for (int i = 0; i < charactersNeedingEscaping.length(); i++) {
				char c = charactersNeedingEscaping.charAt(i);
				result = "" + JSSharedUtil.replaceAllSimple(result, "" + c, "\\" + c);
			}
		}
		result = "" + JSSharedUtil.replaceAllSimple(result, "__", "\\__");
		result = "" + JSSharedUtil.replaceAllSimple(result, "--", "\\--");
		result = "" + JSSharedUtil.replaceAllSimple(result, "~~", "\\~~");
		return result;
	}

	/**
	 * True when the current token starts a line: there is no previous token, the previous token is
	 * a newline, or only whitespace tokens lie back to a newline or the start of input. In the
	 * last case that whitespace is cut from the end of pending text and reported in
	 * whiteSpaceBefore[0], or all pending text is reported if it is no longer than the whitespace;
	 * when the previous token is a newline, whiteSpaceBefore is left unchanged.
	 */
	protected static boolean detectNewLineBefore(WikiParser parser, String[] whiteSpaceBefore) {
		String previous = parser.getPreviousToken();
		boolean result = previous == null || "\n".equals(previous) || "\n\n".equals(previous);
		if (!result) {
			String whiteSpace = "";
			int index = 0;
			while (previous != null && previous.trim().length() == 0) {
				if ("\n".equals(previous) || "\n\n".equals(previous)) {
					result = true;
					break;
				}
				whiteSpace += previous;
				previous = parser.getPreviousToken(++index);
			}
			result = result || previous == null;
			if (result) {
				String text = parser.getText();
				if (text != null) {
					parser.clearText();
					int i = text.length() - whiteSpace.length();
					if (i <= 0) {
						whiteSpaceBefore[0] = text;
						return result;
					}
					whiteSpaceBefore[0] = whiteSpace;
					String remainingText = text.substring(0, i);
					parser.appendText(remainingText);
				}
			}
		}
		return result;
	}

	/**
	 * True only if every child agrees; &= still calls each child after a false, and a node with no
	 * children returns true.
	 */
	public boolean checkDiscardChanges() {
		boolean discardChanges = true;
		for (WikiNode child : children) {
			discardChanges &= child.checkDiscardChanges();
		}
		return discardChanges;
	}
}
