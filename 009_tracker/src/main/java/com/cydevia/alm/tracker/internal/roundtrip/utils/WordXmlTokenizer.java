package com.cydevia.alm.tracker.internal.roundtrip.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/** 
 *	Takes Xml Element and splits its text to words; tracks also positions of check points in the text.
 */
public class WordXmlTokenizer implements IXmlTokenizer
{
	private static class Spot
	{
		int nodeIndex;		// points to some text node from textAndCheckPoints list
		int textIndex;		// index into text node's value 

		public Spot(int nodeIndex, int textIndex)
		{
			this.nodeIndex = nodeIndex;
			this.textIndex = textIndex;
		}

		public Spot()
		{
			this(0, 0);
		}
		
		public Spot clone()
		{
			return new Spot(nodeIndex, textIndex);
		}
		
		@Override
		public String toString()
		{
			return new StringBuilder().append("(").append(nodeIndex).append(":").append(textIndex).append(")").toString();
		}
	}
	
	private static class State
	{
		private Spot current;		// current state, points to the next node.textChar that will be compared to the other XmlNode's
		private Spot tokenStart;	// beginning of the current token
		private Spot tokenEnd;		// end of the current token
		
		public State()
		{
			this(new Spot(), new Spot(), new Spot());
		}

		private State(Spot current, Spot tokenStart, Spot tokenEnd)
		{
			this.current = current;
			this.tokenStart = tokenStart;
			this.tokenEnd = tokenEnd;
		}

		public State clone()
		{
			return new State(current.clone(), tokenStart.clone(), tokenEnd.clone());
		}
		
		@Override
		public String toString()
		{
			return new StringBuilder().append("State[").append(current).append(" ").append(tokenStart).append(" - ").append(tokenEnd).append("]").toString();
		}
	}
	
	private static final Pattern WORD_PATTERN = Pattern.compile("[^\\s\\!\\?,;\\:\\.]+");
	
	private Set<String> WORD_SEPARATING_TAGS = new HashSet<String>(Arrays.asList(new String[] { "p", "br", "div", "table", "td", "th", "h1", "h2", "h3", "h4", "h5", "h6" }));
	
	private Element root;
	private ICheckPointMarker checkPointMarker;
	private List<Item> textAndCheckPoints = new ArrayList<Item>();
	private boolean continueToken;
	private State state;
	private State baseline;
	
	private static class Item
	{
		private Node node;
		
		public Item(Node node)
		{
			this.node = node;
		}
		
		public boolean isWordBoundary()
		{
			if (null == node)
			{
				return true;
			}
			return false;
		}
		
		public boolean isText()
		{
			return node instanceof Text;
		}

		public boolean isCheckPoint()
		{
			return node instanceof Element;
		}

		public Element getCheckPoint()
		{
			return (Element) node;
		}
		
		public Text getText()
		{
			return (Text) node;
		}
		
		@Override
		public String toString()
		{
			if (isWordBoundary())
			{
				return "Item[BOUNDARY]";
			}
			if (isCheckPoint())
			{
				return "Item[CHECKPOINT]";
			}
			return new StringBuilder().append("Item[TEXT:").append(getText().getNodeValue()).append("]").toString();
		}
	}
			
	/** Creates the iterator and immediately walk the element and extracts all texts and check points. */
	public WordXmlTokenizer(Element root, ICheckPointMarker checkPointMarker)
	{
		this.state = new State();
		this.baseline = null;
		this.root = root;
		this.checkPointMarker = checkPointMarker;
		parseTextAndCheckPoints(root);
	}
	
	/** Read next word and check points. */
	public IToken nextToken()
	{
		StringBuilder token = new StringBuilder();
		List<Element> checkPoints = new ArrayList<Element>();
		continueToken = true;
		while(!readTokenPart(token, checkPoints));
		String resultToken = token.toString();
		if (resultToken.isEmpty() && checkPoints.isEmpty())
		{
			return null;
		}
		return new Token(resultToken, checkPoints);
	}

	/** Read part of the token, returning true if finished. */
	private boolean readTokenPart(StringBuilder token, List<Element> checkPoints)
	{
		// Past the last item the token is finished; nextToken then returns null only if neither
		// text nor check points were gathered.
		if (state.current.nodeIndex >= textAndCheckPoints.size())
		{
			return true;
		}
		Item item = textAndCheckPoints.get(state.current.nodeIndex);
		// Check points are collected into the current token without ending it, so a span sitting
		// inside a word stays attached to that word.
		if (item.isCheckPoint())
		{
			state.current.nodeIndex++;
			checkPoints.add(item.getCheckPoint());
			return false;
		}
		// A boundary item has a null node and so is neither text nor a check point; it only moves
		// to the next item and, if a word is already started, forbids gluing further text onto it.
		if (item.isWordBoundary())
		{
			if (token.length() > 0)
			{
				continueToken = false;
			}
			state.current.nodeIndex++;
			state.current.textIndex = 0;
		}
		if (item.isText())
		{
			// try to find simple word in item's text, starting from current textIndex				
			Text text = item.getText();
			String data = text.getData();
			Matcher matcher = WORD_PATTERN.matcher(data);
			if (matcher.find(state.current.textIndex))
			{
				// A word may span several text nodes (e.g. "wo<b>rd</b>") only while continueToken
				// holds and the next match starts at offset 0 of the new node; otherwise the
				// current token is complete.
				if (continueToken && (token.length() == 0 || matcher.start() == 0))
				{
					state.current.textIndex = matcher.end();
					// set beginning for the new token
					if (token.length() == 0)
					{
						state.tokenStart = new Spot(state.current.nodeIndex, matcher.start());
					}
					token.append(matcher.group());
					// end of the token is updated always
					state.tokenEnd = new Spot(state.current.nodeIndex, matcher.end());
					// Stays true only when the match reaches the end of the node, e.g. "ab" in
					// "ab" lets the next node continue the word, "ab" in "ab cd" does not.
					continueToken = (matcher.end() == data.length());
				}
				else
				{
					// current is left at the start of the next word, so the following call begins
					// matching there.
					state.current.textIndex = matcher.start(); // skip the space
					return true;
				}
			}
			else
			{
				// Only separators remain; if some were passed (textIndex short of the length), the
				// word cannot continue into the next node.
				if (token.length() > 0 && state.current.textIndex < data.length())
				{
					continueToken = false; 
				}
				state.current.nodeIndex++;
				state.current.textIndex = 0;
			}
		}
		return false;
	}
	
	private void parseTextAndCheckPoints(Element parent)
	{
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() == Node.TEXT_NODE)
			{
				textAndCheckPoints.add(new Item(child));
			}
			if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				Element childElement = (Element) child;
				String tag = childElement.getTagName().toLowerCase();
				if (WORD_SEPARATING_TAGS.contains(tag))
				{
					textAndCheckPoints.add(new Item(null));
				}
				// Headings add a boundary but their content is neither walked nor checked for
				// check points, so their text yields no tokens.
				boolean isHeading = (tag.length() == 2) && tag.startsWith("h");
				if (!isHeading)
				{
					// A check point element is recorded whole and its children are not scanned for
					// text.
					if (checkPointMarker.isCheckPoint(childElement))
					{
						textAndCheckPoints.add(new Item(child));
					}
					else
					{
						parseTextAndCheckPoints(childElement);
					}
				}
			}
		}
	}

	/**
	 * Inserts <span> with specified id before or after current token in this token's parent element.
	 * Element's text is split, if necessary, to keep indices correct.
	 * @param element check point whose id is copied to the new span
	 * @param before if true, insert before the token.
	 */
	public void insert(Element element, boolean before)
	{
		if (baseline != null)
		{
			baseline = null;
			// TBD: refresh Spot's indices?
		}
		
		// find text to split
		Spot spot = before ? state.tokenStart : state.tokenEnd;
		// A spot beyond the list or on a non-text item has no text to split, so the span is
		// appended at the document end instead.
		Item item = (spot.nodeIndex < textAndCheckPoints.size()) ? textAndCheckPoints.get(spot.nodeIndex) : null;
		if (null != item && !item.isText())
		{
			item = null;
		}
		
		if (item == null)
		{
			insertAtTheEnd(element);
			return;
		}

		// split the text
		Text text = item.getText();
		String data = text.getData();
		Node parent = text.getParentNode();
		Document doc = text.getOwnerDocument();
		// Example: data "hello world", textIndex 5 gives prefix "hello" and suffix " world", with
		// the span between them.
		String prefix = data.substring(0, spot.textIndex);
		String suffix = data.substring(spot.textIndex);
		
		// add new Nodes before original item
		Text prefixText = doc.createTextNode(prefix);
		parent.insertBefore(prefixText, text); 
		
		Element elementImported = doc.createElement("span");
		elementImported.setAttribute("id", element.getAttribute("id"));
		parent.insertBefore(elementImported, text);
		
		Text suffixText = doc.createTextNode(suffix);
		parent.insertBefore(suffixText, text);
		parent.removeChild(text);
		
		// refresh textAndCheckPoints list and all internal Spots accordingly
		textAndCheckPoints.set(spot.nodeIndex, new Item(prefixText));
		textAndCheckPoints.add(spot.nodeIndex + 1, new Item(elementImported));
		textAndCheckPoints.add(spot.nodeIndex + 2, new Item(suffixText));
		if (!before)
		{
			// After the token, current lies in the suffix node: its offset drops by the split
			// point and its node index moves two ahead.
			if (state.current.nodeIndex == spot.nodeIndex)
			{
				// adjust current.textIndex, but not if it already points to next node (i.e. it is at the end of current node)
				state.current.textIndex -= spot.textIndex;				
			}
			state.current.nodeIndex += 2;
		}
		else
		{
			// Before the token, the token itself now starts at offset 0 of the suffix node; end
			// and current offsets in the same node are rebased by the split point.
			if (state.tokenEnd.nodeIndex == state.tokenStart.nodeIndex)
			{
				state.tokenEnd.textIndex -= state.tokenStart.textIndex;
			}
			state.tokenEnd.nodeIndex += 2; 
			
			if (state.current.nodeIndex == state.tokenStart.nodeIndex)
			{
				state.current.textIndex -= state.tokenStart.textIndex;
			}
			state.current.nodeIndex += 2;
			
			state.tokenStart.nodeIndex += 2;
			state.tokenStart.textIndex = 0;
		}
	}

	private void insertAtTheEnd(Element element)
	{
		Document doc = root.getOwnerDocument();
		Element elementImported = doc.createElement("span");
		elementImported.setAttribute("id", element.getAttribute("id"));
		Element parent = root;
		// For a full html document the span goes into the first body, if there is one, rather than
		// after it.
		if (parent.getTagName().equalsIgnoreCase("html"))
		{
			NodeList bodies = parent.getElementsByTagName("body");
			if (bodies.getLength() > 0)
			{
				parent = (Element) bodies.item(0);
			}
		}
		parent.appendChild(elementImported);
	}

	/** 
	 * Create baseline for later reset via <code>loadBaseline</code> method.
	 */
	public void createBaseline()
	{
		baseline = state.clone();
	}
	
	/**
	 * Load instance from previously created baseline.
	 */
	public void loadBaseline()
	{
		// The baseline is cloned again so later reads cannot change it; it is cleared afterwards,
		// so each baseline can be loaded once.
		state = baseline.clone();
		baseline = null;
	}

}
