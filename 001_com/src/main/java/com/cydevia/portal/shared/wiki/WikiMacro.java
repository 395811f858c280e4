/*
 * Represents one wiki macro of the form {name:params}, parses it from the wiki token stream, and
 * writes it back as wiki text or hands it to a renderer for HTML. Parsing runs as a state machine
 * in handleToken. The start tag collects the name and raw parameter text until the closing brace.
 * Double macros then switch to a content state and read children until a matching {name} end tag,
 * while table, pre and code read their bodies with their own routines. Static sets decide which
 * names are double macros, block nodes and containers, and the raw parameter string is split
 * lazily into anonymous or named parameters and cached. The fields name, parameters,
 * whiteSpaceBeforeParams and newLineAfterStart also round-trip through an HTML attribute map and
 * are reused by buildWiki to reproduce the original spacing.
 */
package com.cydevia.portal.shared.wiki;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WikiMacro extends WikiNode {
	
	/**
	 * Macro names as they appear right after the opening brace; names that are also put into the
	 * static sets below get end-tag, block or container handling.
	 */
	public static final String MACRO_REGIONTITLE = "regiontitle";
	public static final String MACRO_QUOTE = "quote";
	public static final String MACRO_TABLE = "table";
	public static final String MACRO_COLUMN = "column";
	public static final String MACRO_SECTION = "section";
	public static final String MACRO_PRE = "pre";
	public static final String MACRO_CODE = "code";
	public static final String MACRO_HINT = "hint";
	public static final String MACRO_STYLE = "style";
	public static final String MACRO_IMAGE = "image";
	public static final String MACRO_PORTALLINK = "portallink";
	
	public static final String MACRO_ATTACH = "attach";
	public static final String MACRO_CONFIGURATION = "configuration";
	public static final String MACRO_FORMFILTER = "formfilter";
	public static final String MACRO_NEWFORMFILTER = "newformfilter";
	public static final String MACRO_NEWFORMLAYOUT = "newformlayout";
	public static final String MACRO_NEW_LINKED_MENU = "new-linked-menu";	
	public static final String MACRO_NEW_LINKING_MENU = "new-linking-menu";
	
	public static final String MACRO_READONLYFIELDS = "readonlyfields";
	public static final String MACRO_NEWREADONLYFIELDS = "newreadonlyfields";
	
	public static final String MACRO_NEWTOPICS = "newtopics";
	public static final String MACRO_NEWLANGUAGE = "newlanguage";
	public static final String MACRO_LANGUAGE = "language";

	public static final String MACRO_NOTIFICATIONS = "notifications";
	public static final String MACRO_NOTIFICATION_SETTINGS = "notification-settings";
	public static final String MACRO_NOTIFICATION_LAYOUTS = "notification-layouts";
	
	public static final String MACRO_PLANNING = "planning";
	
	public static final String MACRO_LINKING = "linking";
	
	public static final String MACRO_XMLEDITOR = "xmleditor";
	public static final String MACRO_SCHEDULER = "scheduler";

	public static final String MACRO_CALCULATED_FIELDS_FORM = "calculated-fields-form";
	public static final String MACRO_CALCULATED_FIELD_DETAIL = "calculated-fields-detail";
	public static final String MACRO_NAVIGATE_REPOSITORY = "hyperlink";
	public static final String MACRO_AUTOCREATE = "autocreate";
	
	public static final String MACRO_USER_ACCOUNT_VAULT = "user-account-vault";
	public static final String MACRO_LDAP_SYNC = "ldap-sync";
	public static final String MACRO_RECALC_FIELDS = "recalc-fields";
	public static final String MACRO_SCHEDULER_START_STOP = "scheduler-start-stop";
	
	public static final String MACRO_AUTOASSIGNMENT = "autoassignment-form";
	public static final String MACRO_AUTOASSIGNMENT_DETAIL = "autoassignment-detail";
	
	public static final String MACRO_USERS_FILE = "users-file";
	
	public static final String MACRO_LICENSE_USAGE = "license-usage";
	public static final String MACRO_LICENSE_USAGE_OVERVIEW = "license-usage-overview";
	
	public static final String MACRO_REPOSITORIES = "repositories";
	public static final String MACRO_REPOSITORY = "repository";

	public static final String MACRO_TESTING_CONFIGURATION = "testing-configuration";

	public static final String MACRO_LOCALIZATION = "localization";
	public static final String MACRO_REACTIVATE_CYDEVIA = "reactivate-cydevia";

	public static final String MACRO_EXECUTE_RT_CONFIGURATION = "executeRTConfigurationButton";
	public static final String MACRO_CONFIGURATION_WORKFLOW = "workflow";

	public static final String MACRO_TOC = "toc";
	public static final String MACRO_PAGE_BREAK = "page_break";

	/**
	 * Wiki node names that isMacroImageNode and isMacroEndHTMLNode look for on img tags, marking a
	 * macro's start and a double macro's end in HTML.
	 */
	public static final String NODE_NAME = "macro";
	public static final String NODE_NAME_END = "macro_end";
	/**
	 * Keys of the attribute map written by createParamsMap and read by the Map constructor.
	 */
	public static final String PARAM_NAME = "name";
	protected static final String PARAM_PARAMS = "params";
	protected static final String PARAM_WHITE_SPACE_BEFORE_PARAMS = "whiteSpaceBeforeParams";

	protected static final String PARAM_NEW_LINE_AFTER_START = "newLineAfterStart";
	
	/**
	 * Raw-text terminators: pre closes with a slash form, while code closes with the same tag it
	 * opens with.
	 */
	private static final String PRE_END = "{/pre}";
	private static final String CODE_END = "{code}";
	
	/**
	 * Macros whose body is closed by a separate end tag, such as {quote}...{quote}; membership
	 * drives both parsing and buildWiki.
	 */
	private static Set<String> doubleMacros = new LinkedHashSet<String>();
	/**
	 * Macros that may hold block nodes and paragraphs; a style macro with type=div is added case
	 * by case through isStyleDiv.
	 */
	private static Set<String> blockContainerMacros = new LinkedHashSet<String>();
	private static Set<String> paragraphContainerMacros = new LinkedHashSet<String>();
	private static final Set<String> blockMacros = new LinkedHashSet<String>();
	static {
		doubleMacros.add(MACRO_REGIONTITLE);
		doubleMacros.add(MACRO_QUOTE);
		doubleMacros.add(MACRO_TABLE);
		doubleMacros.add(MACRO_COLUMN);
		doubleMacros.add(MACRO_SECTION);
		doubleMacros.add(MACRO_PRE);
		doubleMacros.add(MACRO_CODE);
		doubleMacros.add(MACRO_HINT);
		doubleMacros.add(MACRO_STYLE);
		doubleMacros.add(MACRO_PORTALLINK);
		
		blockContainerMacros.add(MACRO_COLUMN);
		blockContainerMacros.add(MACRO_SECTION);
		blockContainerMacros.add(MACRO_HINT);
		
		paragraphContainerMacros.add(MACRO_COLUMN);
		paragraphContainerMacros.add(MACRO_SECTION);
		paragraphContainerMacros.add(MACRO_HINT);
		
		//macros that are represented as non-inline block nodes
		blockMacros.add(MACRO_TABLE);
		blockMacros.add(MACRO_COLUMN);
		blockMacros.add(MACRO_SECTION);
		blockMacros.add(MACRO_HINT);
		blockMacros.add(MACRO_CODE);//needs to be declared as block node, to be able to add new line after it in case needed
		blockMacros.add("includeForm");//needs to be block node, to add new line after it if needed
		blockMacros.add(MACRO_TOC);//needs to be declared as block node, to be able to add new line after it if needed
		blockMacros.add("module-workitems");
		blockMacros.add("createprojectbutton");
	}
	
	protected String name;
	protected String parameters;
	/**
	 * Parameters split on the pipe character, trimmed, with blank entries as null; filled by
	 * parseParametersAsAnnonymous or the map constructor and then reused.
	 */
	protected String[] annonymousParameters;
	/**
	 * Parameter name to value, with a null value for a bare name; built once from the anonymous
	 * list.
	 */
	protected LinkedHashMap<String, String> namedParameters;
	/**
	 * Whitespace found between the colon and the first parameter, stored so buildWiki can restore
	 * it.
	 */
	protected String whiteSpaceBeforeParams;
	/**
	 * Set when a code body started with a newline that was stripped, so buildWiki puts the newline
	 * back.
	 */
	protected boolean newLineAfterStart;
	/**
	 * Parser state: starts at the start tag and moves to a content or end-tag state once a double
	 * macro's start tag closes.
	 */
	protected int state = STATE_MACRO_START;
	protected static final int STATE_MACRO_START = 0;
	protected static final int STATE_DOUBLE_MACRO_CONTENT = 1;
	protected static final int STATE_DOUBLE_MACRO_END_TAG_STARTED = 2;
	protected static final int STATE_DOUBLE_MACRO_END_TAG_FINISH = 3;
	protected static final int STATE_CONTAINER_MACRO_CONTENT = 10;
	/**
	 * Token index of the first token of this macro, recorded once so the parser can be rewound to
	 * it when a block macro must be parsed again higher up.
	 */
	protected int macroStartTokenIndex = -1;
	
	/**
	 * Extra payload attached to the macro; its type only has to be GWT-serializable.
	 */
	public Data data;
	
	public WikiMacro() {
	}
	
	public WikiMacro(String name) {
		this.name = name;
	}
	
	public WikiMacro(String name, String unparsedParameters) {
		this.name = name;
		this.parameters = unparsedParameters;
	}

	/**
	 * Builds the raw parameter string from the map in iteration order. A key with a value becomes
	 * key=value, a null value gives the bare key, and a blank value drops the entry. For example
	 * width=100, border=null, title=" " gives "width=100|border" and a two-entry anonymous array.
	 * The array is filled here, so later parseParametersAsAnnonymous calls do not split again.
	 */
	public WikiMacro(String name, LinkedHashMap<String, String> namedParameters) {
		this.name = name;
		this.namedParameters = namedParameters;
		
		if (namedParameters != null && namedParameters.size() > 0) {
			List<String> annonymous = new ArrayList<String>();
			for (String key : namedParameters.keySet()) {
				String value = namedParameters.get(key);
				if (value != null) {
					value = value.trim();
					if (value.length() > 0) {
						annonymous.add(key + "=" + value);
					}
				} else {
					annonymous.add(key);
				}
			}
			parameters = "";
			annonymousParameters = new String[annonymous.size()];
			for (int i = 0; i < annonymous.size(); i++) {
				String str = annonymous.get(i);
				if (i > 0) { 
					parameters += "|";
				}
				parameters += str;
				annonymousParameters[i] = str;
			}
		}
	}
	
	/**
	 * Restores a macro from the attribute map produced by createParamsMap; newLineAfterStart is
	 * true only for the exact string true.
	 */
	public WikiMacro(Map<String, String> htmlParams) {
		if (htmlParams != null) {
			name = htmlParams.get(PARAM_NAME);
			parameters = htmlParams.get(PARAM_PARAMS);
			whiteSpaceBeforeParams = htmlParams.get(PARAM_WHITE_SPACE_BEFORE_PARAMS);
			newLineAfterStart = "true".equals(htmlParams.get(PARAM_NEW_LINE_AFTER_START));
		}
	}
	
	/**
	 * Keys are added only for values that are set, so a round trip through the Map constructor
	 * leaves absent fields null or false.
	 */
	public Map<String, String> createParamsMap() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put(PARAM_NAME, name);
		if (parameters != null) {
			params.put(PARAM_PARAMS, parameters);
		}
		if (whiteSpaceBeforeParams != null) {
			params.put(PARAM_WHITE_SPACE_BEFORE_PARAMS, whiteSpaceBeforeParams);
		}
		if (newLineAfterStart) {
			params.put(PARAM_NEW_LINE_AFTER_START, "true");
		}
		return params;
	}
	
	/**
	 * True for an img element whose wiki node name marks a macro start.
	 */
	public static boolean isMacroImageNode(String tagName, String wikiNodeName) {
		if ("img".equals(tagName) && NODE_NAME.equals(wikiNodeName)) { 
			return true;
		}
		return false;
	}
	
	public static boolean isMacroEndHTMLNode(String tagName, String wikiNodeName) {
		if ("img".equals(tagName) && NODE_NAME_END.equals(wikiNodeName)) { 
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isTerminationToken(String token, String previousToken, String nextToken) {
		return "}".equals(token);
	}
	
	@Override
	public boolean ignoreParentTerminationTokens() {
		return true;
	}
	
	@Override
	protected int handleToken(WikiParser parser, String token) {
		
		switch (state) {
			case STATE_MACRO_START:
				return handleMacroStart(parser, token);
			case STATE_DOUBLE_MACRO_CONTENT:
				return handleDoubleMacroContent(parser, token);
			case STATE_DOUBLE_MACRO_END_TAG_STARTED:
				return handleDoubleMacroEndTagStart(parser, token);
			case STATE_DOUBLE_MACRO_END_TAG_FINISH:
				return handleDoubleMacroEndTagFinish(parser, token);
			case STATE_CONTAINER_MACRO_CONTENT:
				return super.handleToken(parser, token);
			default:
				return 1;
		}
	}
	
	protected int handleMacroStart(WikiParser parser, String token) {
		
		// Only the first start-tag token sets the index; later calls keep it.
		if (macroStartTokenIndex < 0) {
			macroStartTokenIndex = parser.getLastTokenIndex();
		}
		
		// Checked on every start-tag token; only the closing brace ends the start tag.
		boolean isTerminationToken = isTerminationToken(token, parser.getPreviousToken(), parser.peekFutureToken());
		
		//Block macro is required to start on its own line
		if (isTerminationToken && isBlockNode() && this.parent != null && this.parent.isParagraphContainer()) {
			//the preceding paragraph can contain text that has to be split from the paragraph containing this macro
			parent.moveNonBlockNodesToParagraph(parser, true, true);
			
			if (parent != null && !parent.isBlockNodeContainer()) {
				this.removeFromParent();
				//go back to beginning of this macro and re-parse everything when this block is reached again
				parser.back(parser.getLastTokenIndex() - macroStartTokenIndex);
				//go up the parents, till we find one that is block container.
				return terminateParentsTillBlockContainer(parser);
			}
		}
		
		// The code macro is excluded because handleCode itself checks whether its body starts with
		// a newline and records that in newLineAfterStart.
		if (isTerminationToken && isBlockNode() && !MACRO_CODE.equals(name)) {
			//skip new line as part of macro syntax
			parser.skipNewLine();
		}
		// Any token before the closing brace belongs to the name or parameters; returning 0 keeps
		// this macro in the start state.
		if (token != null && !isTerminationToken) {
			handleNameAndParameters(token);
			return 0;
		}
		// Reached once the start tag is complete, or with a null token when input runs out, which
		// then returns 1 below.
		normalizeParameters();
		//make possible to use macros without contents like attach when being inside current open double macro
		if (isTerminationToken && isDoubleMacro(name)) {
			// A parameterless {name} may be the end tag of an enclosing macro of the same name,
			// and the level count then closes up to it; otherwise the state has been switched to a
			// content state.
			int levels = handleMacroStart2(parser, name, true);
			if (levels > 0) {
				return levels;
			}
			// Table, pre and code consume their whole body here rather than through the content
			// state.
			if (token != null) {
				if (MACRO_TABLE.equals(name)) {
					return handleTable(parser);
				} else if (MACRO_PRE.equals(name)) {					
					return handlePre(parser);
				} else if (MACRO_CODE.equals(name)) {
					return handleCode(parser);
				}
			}
			return 0;
		}
		// Single macros end at their closing brace.
		return 1;
	}

	/**
	 * The body up to {/pre} is kept as one raw html text child; the end tag is skipped and 1 ends
	 * the macro.
	 */
	private int handlePre(WikiParser parser) {
		String text = parser.getTextTill(PRE_END);
		addChild(new WikiText(text, "html"));
		parser.skip(PRE_END);
		return 1;
	}

	/**
	 * For input {code}, a newline, then x = 1{code}, the body "x = 1" is stored as plain text and
	 * newLineAfterStart is set; the newline after the end tag is skipped as well.
	 */
	private int handleCode(WikiParser parser) {
		String text = parser.getTextTill(CODE_END);
		if (text.startsWith("\n")) {
			text = text.substring(1);
			newLineAfterStart = true;
		}
		addChild(new WikiText(text, "plain"));
		parser.skip(CODE_END);
		parser.skipNewLine();
		return 1;
	}

	/**
	 * Ancestors are searched only when this macro has no parameters. The search starts at the
	 * parent with levels 2, for this node plus the parent, and adds one per step, so a matching
	 * grandparent gives 3. When remove is true, this node is detached first. With no match,
	 * column, section, hint and div styles switch to container content, every other macro
	 * including table to double-macro content, and 0 is returned.
	 */
	private int handleMacroStart2(WikiParser parser, String name, boolean remove) {
		if (parameters == null) {
			WikiNode node = parent;
			int levels = 2;
			while (node != null) {
				if (node instanceof WikiMacro) {
					WikiMacro macro = (WikiMacro) node;
					if (name.equals(macro.getName())) {
						if (remove) {
							removeFromParent();
						}
						if (macro.isBlockNode()) {
							parser.skipNewLine();
						}
						return levels;
					}
				}
				node = node.getParent();
				levels++;
			}
		}
		if (isBlockNodeContainer() && !MACRO_TABLE.equals(this.name)) {
			state = STATE_CONTAINER_MACRO_CONTENT;			
		} else {
			state = STATE_DOUBLE_MACRO_CONTENT;
		}
		return 0;
	}

	/**
	 * Parses rows until one returns more than one level, then passes the count up minus one for
	 * the row itself. Running out of tokens returns 0; both exits clean up empty rows first.
	 */
	private int handleTable(WikiParser parser) {
		do {
			if (parser.hasNext()) {
				WikiTableRow row = new WikiTableRow();
				addChild(row);
				int levels = row.parse(parser);
				if (levels > 1) {
					normalizeTable();
					return levels - 1;
				}
			} else {
				normalizeTable();
				return 0;
			}
		} while(true);
	}

	/**
	 * Drops rows with no content: rows with no cells, and rows whose single cell has no children
	 * or only null or blank text. Rows with two or more cells are kept even when empty.
	 */
	private void normalizeTable() {
		Iterator<WikiNode> iterator = getChildren().iterator();
		while (iterator.hasNext()) {
			WikiNode child = iterator.next();
			if (child instanceof WikiTableRow) {
				WikiTableRow row = (WikiTableRow) child;
				List<WikiNode> rowChildren = row.getChildren();
				int size = rowChildren.size();
				if (size == 0) {
					iterator.remove();
				} else if (size == 1) {
					List<WikiNode> firstCellChildren = rowChildren.get(0).getChildren();
					if (firstCellChildren.size() == 0) {
						iterator.remove();
					} else if (firstCellChildren.size() == 1) {
						if (firstCellChildren.get(0) instanceof WikiText) {
							WikiText text = (WikiText) firstCellChildren.get(0);
							if (text.getText() == null || text.getText().trim().length() == 0) {
								iterator.remove();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * An opening brace in the body may start the end tag, so pending text is flushed first and the
	 * brace is handled in the end-tag state; other tokens become ordinary children.
	 */
	protected int handleDoubleMacroContent(WikiParser parser, String token) {
		if (isMacroStart(token)) {
			handleText(parser);
			state = STATE_DOUBLE_MACRO_END_TAG_STARTED;
			return handleDoubleMacroEndTagStart(parser, token);
		} else {
			return super.handleToken(parser, token);
		}
	}

	/**
	 * Looks one token past the brace. A slash leaves the state as is, so the slash token is
	 * checked the same way next. This macro's own name moves to the finish state. Any other name
	 * is first matched against ancestors; if none match, handleMacroStart2 has set a content state
	 * again and the brace goes to handleMacro.
	 */
	protected int handleDoubleMacroEndTagStart(WikiParser parser, String token) {
		if (token == null) {
			return 1; 
		}
		String futureToken = parser.peekFutureToken();
		if ("/".equals(futureToken)) {
			return 0;
		}
		if (futureToken != null) {
			futureToken = futureToken.trim();
			if (futureToken.length() > 0) {
				if (futureToken.equals(name)) {
					state = STATE_DOUBLE_MACRO_END_TAG_FINISH;
				} else {
					//see if it is nested like {attach:...}{attach}
					int levels = handleMacroStart2(parser, futureToken, false);
					if (levels > 0) {
						return levels;
					}
					levels = handleMacro(parser);
					if (levels > 1) {
						return levels - 1;
					}
				}
			}
		}
		return 0;
	}
	
	/**
	 * Reached after the end tag's name: a closing brace, newline or end of input ends this macro.
	 * Any other token is checked against this node and then its ancestors, stopping at the first
	 * that ends on it or ignores parent termination tokens; levels counts the nodes walked, and 0
	 * keeps parsing when that node does not end.
	 */
	protected int handleDoubleMacroEndTagFinish(WikiParser parser, String token) {
		if (token == null || "}".equals(token) || "\n".equals(token)) {
			return 1;
		} else {
			
			int levels = 1;
			WikiNode node = this;
			String nextToken = parser.peekFutureToken();
			boolean isTerminationToken = node.isTerminationToken(token, parser.getPreviousToken(), nextToken);
			
			while (node != null) {
				if (isTerminationToken || node.ignoreParentTerminationTokens()) {
					break;
				}
				node = node.getParent();
				isTerminationToken = (node != null) ? node.isTerminationToken(token, null, nextToken) : false;
				levels ++;
			}
			
			if (isTerminationToken) {
				return levels;
			} else {
				return 0;
			}
		}
	}
	
	/**
	 * Blank parameters become null, so buildWiki writes no colon. Leading whitespace is saved
	 * separately and both ends are trimmed: "  a|b " gives whiteSpaceBeforeParams "  " and
	 * parameters "a|b". Whitespace that is only trailing is dropped unsaved, because indexOf then
	 * returns 0.
	 */
	protected void normalizeParameters() {
		if (parameters != null) {
			String trimmed = parameters.trim();
			int trimmedLength = trimmed.length();
			int parametersLength = parameters.length();
			if (trimmedLength == 0) {
				parameters = null;
			} else if (trimmedLength < parametersLength) {
				int index = parameters.indexOf(trimmed);
				if (index > 0) {
					whiteSpaceBeforeParams = parameters.substring(0, index);
				}
				parameters = trimmed;
			}
		}
	}
	
	/**
	 * The first non-blank token becomes the name, and blank tokens before the parameters start are
	 * ignored. A lone colon then opens an empty parameter string, while any other non-blank token
	 * starts it directly. Every later token, whitespace included, is appended verbatim.
	 */
	protected void handleNameAndParameters(String token) {
		String trimmed = token.trim();
		if (name == null) {
			if (trimmed.length() > 0) {
				name = trimmed;
			}
		} else if (parameters == null) {
			if (":".equals(token)) {
				parameters = "";
			} else if (trimmed.length() > 0) {
				parameters = token;
			}
		} else {
			parameters += token;
		}
	}

	public String getName() {
		return name;
	}
	
	public String getUnparsedParameters() {
		return parameters;
	}
	
	/**
	 * Split once and cached; returns null when there are no parameters. Entries are trimmed and
	 * blank ones become null, so "a| |b" gives a, null, b.
	 */
	public String[] parseParametersAsAnnonymous() {
		if (parameters != null && annonymousParameters == null) {
			annonymousParameters = JSSharedUtil.splitStringSimple(parameters, "|");
			for (int i = 0; i < annonymousParameters.length; i++) {
				annonymousParameters[i] = annonymousParameters[i].trim();
				if (annonymousParameters[i].length() == 0) {
					annonymousParameters[i] = null;
				}
			}
		}
		return annonymousParameters;
	}
	
	/**
	 * Built once from the anonymous split and cached, so it reflects parameters as they were at
	 * the first call; null when there are no parameters.
	 */
	public Map<String, String> parseParametersAsNamed() {
		if (parameters != null && namedParameters == null) {
			parseParametersAsAnnonymous();
			namedParameters = new LinkedHashMap<String, String>();
			
			for (String parameter : annonymousParameters) {
				if (parameter != null) {
					parseNamedParameter(parameter);
				}
			}
		}
		return namedParameters;
	}

	/**
	 * A value is kept only when the entry splits into exactly two parts, so a=b=c, a= and a bare a
	 * all map a to null. Names and values are trimmed, blank names are skipped, and a later
	 * duplicate name replaces the earlier value. An entry made only of equals signs splits into no
	 * parts and is stored whole with a null value.
	 */
	private void parseNamedParameter(String parameter) {
		String[] parts = parameter.split("=");
		
		if (parts.length >= 1) {
			String paramName = null;
			String paramValue = null;
			paramName = parts[0];
			if (parts.length == 2) {
				paramValue = parts[1];
			}
			paramName = paramName.trim();
			if (paramName.length() > 0) {
				if (paramValue != null) {
					paramValue = paramValue.trim();
					if (paramValue.length() == 0) {
						paramValue = null;
					}
				}
				namedParameters.put(paramName, paramValue);
			}
		} else {
			namedParameters.put(parameter, null);
		}
	}

	public static boolean isMacroStart(String token) {
		if (token != null && "{".equals(token)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Shared by all macros; replacing it changes how every macro renders.
	 */
	public static IWikiMacroRendererFactory rendererFactory = new DefaultWikiMacroRendererFactory();
	
	/**
	 * Set by render and used by checkDiscardChanges, so that method depends on an earlier render
	 * call; transient, so serialization does not carry it.
	 */
	private transient IWikiMacroRenderer renderer;
	
	@Override
	public void render(IHTMLBuilder builder) {
		renderer = rendererFactory.getRenderer(this);
		renderer.render(builder, this);
	}

	@Override
	public void buildWiki(IWikiBuilder builder) {
		builder.append("{");
		builder.append(name);
		
		if (parameters != null) {
			builder.append(":");
			if (whiteSpaceBeforeParams != null) {
				builder.append(whiteSpaceBeforeParams);
			}
			builder.append(parameters);
		}
		
		builder.append("}");
		if (isBlockNode() && (!MACRO_CODE.equals(name) || newLineAfterStart) && canContainNewLines()) {
			//block macros start their content on a new line
			builder.forceStartOfLine(false);
		}
		
		// Double macros write their children and then the end tag; pre closes with {/pre} to match
		// handlePre.
		if (isDoubleMacro(name)) {
			buildWikiForChildren(builder);
			builder.append("{");
			if (MACRO_PRE.equals(name)) {
				builder.append('/');
			}
			builder.append(name);
			builder.append("}");
			// A block double macro is followed by a newline, with trailing spaces removed first,
			// unless its parent does not allow newlines.
			if (isBlockNode()) {
				if (parent == null || parent.canContainNewLines()) {
					builder.removeEndingSpaces();
					builder.append('\n');
				}
			}
		}
	}
	
	public boolean isDoubleMacro() {
		return isDoubleMacro(name);
	}
	
	public static boolean isDoubleMacro(String name) {
		return doubleMacros.contains(name);
	}
	
	@Override
	public boolean isBlockNodeContainer() {
		// Column, section, hint, and style macros with type=div.
		if (blockContainerMacros.contains(name) || isStyleDiv()) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isParagraphContainer() {
		if (paragraphContainerMacros.contains(name) || isStyleDiv()) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isBlockNode() {
		if (isBlockMacro(name) || isStyleDiv() || isPObjectTableMacro()) {
			return true;
		}
		return false;
	}
	
	/**
	 * The parameter name type is matched exactly, its value div in any case; the call also caches
	 * the named parameters.
	 */
	private boolean isStyleDiv() {
		if (MACRO_STYLE.equals(name) && parseParametersAsNamed() != null) {
			if ("div".equalsIgnoreCase(parseParametersAsNamed().get("type"))) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isPObjectTableMacro() {
		// workitems and users can be displayed as tables which are not inline
		if("workitems".equals(name) || "users".equals(name) ) {
			Map<String, String> params = parseParametersAsNamed();
			if(params != null && "count".equals(params.get("display"))) {
				// exception - when count is used they are rendered as inline, so do not consider as "block node"
				return false;
			}
			return true;
		}
		return false;
	}

	public static boolean isBlockMacro(String name) {
		return blockMacros.contains(name);
	}
	
	@Override
	public boolean checkDiscardChanges() {
		return renderer.checkDiscardChanges();
	}
	
	 /**
	  * Marker type for the data field; extending IsSerializable lets GWT RPC transfer its
	  * implementations.
	  */
	 public interface Data extends IsSerializable {
	 }
	 
}
