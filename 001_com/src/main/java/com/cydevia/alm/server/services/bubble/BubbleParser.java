/*
 * Turns a query string into a list of bubbles plus an optional leftover query text (the tail).
 * parse builds a Parser for each request that first tries to map the whole query to one bubble.
 * Failing that, it walks the top-level boolean clauses, turning each convertible clause into a
 * bubble through the first FieldDescriptor that accepts it and sending the rest to a
 * BubbleParserTailHandler. Query strings are encoded, with SQL parts swapped for UUIDs by a
 * BubbleQueryReplacer, then preprocessed and parsed; that one replacer instance is shared with the
 * converter and with every tail handler so the UUIDs can be mapped back. Bubbles built from
 * request parameters always come first in the response.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.tracker.query.Bubble;
import com.cydevia.alm.shared.tracker.query.BubbleParserRequest;
import com.cydevia.alm.shared.tracker.query.BubbleParserResponse;
import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.tracker.query.WorkitemBubbleParserRequest;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.subterra.index.IIndexQuery;
import com.cydevia.subterra.index.impl.LuceneWrapper;
import com.cydevia.subterra.index.impl.query.BooleanClauseNode;
import com.cydevia.subterra.index.impl.query.BooleanQueryNode;
import com.cydevia.subterra.index.impl.query.IQueryNode;
import com.cydevia.subterra.index.impl.query.processing.AbstractPreprocessingQueryVisitor;
import com.cydevia.subterra.index.impl.query.processing.AllQueryVisitor;
import com.cydevia.subterra.index.impl.query.processing.HasValueQueryVisitor;
import com.cydevia.subterra.index.impl.query.processing.QueryPreprocessor;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BubbleParser {

    private static final Logger logger = Logger.getLogger(BubbleParser.class);

    
    /**
     * Supplies the prototype used when preprocessing and is handed to the matching descriptor
     * whenever a bubble is created.
     */
    @NotNull
    private final BubbleQueryContext context;
    /**
     * Checked in list order; the first descriptor whose isForQueryPart accepts a part wins, so the
     * order sets priority.
     */
    @NotNull
    private final List<FieldDescriptor> descriptors;
    @NotNull
    private final ReadOnlyTransaction transaction;

    /**
     * Uses a trivial analyzer with FULL__TEXT as default field, so unfielded terms go there; the
     * tail handler prints queries relative to the same field.
     */
    @NotNull
    private final LuceneWrapper.IQueryParser luceneParser;
    @NotNull
    private final QueryPreprocessor queryPreprocessor;
    
    /**
     * Holds the UUID-to-SQL mappings made while encoding; because the converter and each tail
     * handler get this same instance, text encoded here can be decoded there.
     */
    @NotNull private final BubbleQueryReplacer queryReplacer;
    @NotNull private final LuceneQueryConverter converter;

    
    public BubbleParser(@NotNull final BubbleQueryContext context, @NotNull final List<FieldDescriptor> descriptors, @NotNull final ReadOnlyTransaction transaction) {
        this.descriptors = descriptors;
        this.context = context;
        this.transaction = transaction;
        
        queryReplacer = new BubbleQueryReplacer();
        converter = new LuceneQueryConverter(queryReplacer);

        // Every parsed query passes through AllQueryVisitor and then HasValueQueryVisitor, in that
        // order.
        queryPreprocessor = new QueryPreprocessor() {

            @Override
            protected List<AbstractPreprocessingQueryVisitor> createPreprocessors() {
                final List<AbstractPreprocessingQueryVisitor> preprocessors = new ArrayList<AbstractPreprocessingQueryVisitor>();
                preprocessors.add(new AllQueryVisitor());
                preprocessors.add(new HasValueQueryVisitor());
                return preprocessors;
            }
            
        };

        luceneParser = LuceneWrapper.createQueryParserWithTrivialAnalyzer("FULL__TEXT");
    }

    @NotNull
    public BubbleParserResponse parse(@NotNull final BubbleParserRequest request) {
        // A new Parser per call keeps bubbles, tail clauses and handlers from carrying over
        // between requests; the replacer's UUID map is the state here that persists across calls.
        return new Parser(request).parse();
    }
    
    @Nullable
    public Bubble createBubbleFromString(@NotNull final String queryPartString) {
        // Returns null both when the string fails to parse and when no descriptor accepts the
        // converted part.
        final LuceneQueryPart converted = parseAndConvert(queryPartString);
        if (converted != null) {
            return createBubble(converted);
        }
        return null;
    }
    
    @Nullable
    public Bubble createBubble(@NotNull final LuceneQueryPart initialQuery) {
        // Null when no descriptor matches; otherwise the matching descriptor builds the bubble
        // with this parser's context and transaction.
        final FieldDescriptor fieldDescriptor = findDescriptorForQueryPart(initialQuery);
        if (fieldDescriptor != null) {
            return fieldDescriptor.createBubble(context, false, initialQuery, transaction);
        }
        return null;
    }

    @Nullable
    public FieldDescriptor findDescriptorForQueryPartString(@NotNull final String queryPart) { 
        final LuceneQueryPart converted = parseAndConvert(queryPart);
        if (converted != null) {
            return findDescriptorForQueryPart(converted);
        }
        return null; 
    }

    @Nullable
    public FieldDescriptor findDescriptorForQueryPart(@NotNull final LuceneQueryPart initialQuery) {
        for (final FieldDescriptor descriptor : descriptors) {
            if (descriptor.isForQueryPart(initialQuery)) {
                return descriptor;
            }
        }
        return null;
    }
	
    @NotNull
    private IIndexQuery parseByLucene(@NotNull final String queryString) throws LuceneWrapper.ParseException  {
        // Encoding order matters: encodeForParsing runs first and the SQL parts are replaced by
        // UUIDs second, and createTail undoes them in the reverse order. Ignoring what
        // encodeForParsing changes, 'SQL:(select 1)' reaches the parser as 'SQL:(' plus a UUID
        // plus ')'.
        final String queryStringEncoded = queryReplacer.encodeQueryParts(LuceneQueryPart.encodeForParsing(queryString));
        return queryPreprocessor.preprocess(context.getPrototype(), queryStringEncoded, luceneParser);
    }

    @Nullable
    private LuceneQueryPart parseAndConvert(@NotNull final String queryPart) {
        try {
            final IIndexQuery query = parseByLucene(queryPart);
            return converter.convert(query);
        } catch (LuceneWrapper.ParseException e) {
            logger.warn("Exception while parsing query: " + queryPart, e);
            return null;
        }
    }

    
    /**
     * Per-request state: the bubbles collected so far, the tail clauses, and the handlers for
     * request parameters and test-record syntax.
     */
    private class Parser {
        @NotNull
        private final BubbleParserRequest request;
        @NotNull
        private final BubblesForParametersHandler bubblesForParametersHandler;
        @NotNull
        private final TestRecordsParsingHandler testRecordsParsingHandler = new TestRecordsParsingHandler();
        @NotNull
        private final StrictListImpl<Bubble> bubbles = new StrictListImpl<Bubble>();
        @NotNull
        private final BubbleParserTailHandler tailHandler;
        
        private Parser(@NotNull final BubbleParserRequest request) {
            tailHandler = new BubbleParserTailHandler(queryReplacer);
            this.request = request;
            bubblesForParametersHandler = createHandler();
        }
        
        private BubblesForParametersHandler createHandler() {
            // Workitem requests get a handler built from the context and the request; any other
            // request gets a plain BubblesForParametersHandler.
            if (request instanceof WorkitemBubbleParserRequest) {
                return new BubblesForParametersWiHandler(context, (WorkitemBubbleParserRequest)request);
            }
            return new BubblesForParametersHandler();
        }
        
        @NotNull
        private BubbleParserResponse parse() {
            String queryString = request.getQuery();
            // Null or blank query: only parameter bubbles, and the raw query string, possibly null
            // or whitespace, is returned as the tail.
            if (queryString == null || StringUtils.isEmptyTrimmed(queryString)) {
                return bubblesForParametersOnly();
            }
            
            try {
                // Test-record syntax is rewritten before parsing, and handleAfterParsing is
                // applied to the tail when the query is split into clauses.
                queryString = testRecordsParsingHandler.handleBeforeParsing(queryString);
                
                logger.debug("Parsing lucene query: " + queryString);
                final IIndexQuery query = parseByLucene(queryString);
                // Read before simplify() is called; the boolean split below uses this node, while
                // conversion of the whole query uses the simplified query.
                final IQueryNode queryNode = query.getQueryNode();
                query.simplify();
                final LuceneQueryPart converted = converter.convert(query);
                if (converted != null) {
                    logger.debug("Query converted to: " + converted.toString());
                    // The whole query maps to one bubble: the response holds the parameter bubbles
                    // followed by this one, with no tail.
                    final Bubble bubble = createBubble(converted);
                    if (bubble != null) {
                        bubbles.add(bubble);
                        bubbles.addAll(0, bubblesForParametersHandler.get());
                        return new BubbleParserResponse(bubbles, null);
                    }
                }
                if (queryNode instanceof BooleanQueryNode) {
                    return convertTopLevelBooleanQuery((BooleanQueryNode)queryNode);
                }
            } catch (Exception e) {
                logger.warn("Exception while parsing query: " + queryString, e);
            }
            return bubblesForParametersOnly();
        }

        
        @NotNull
        private BubbleParserResponse bubblesForParametersOnly() {
            return  new BubbleParserResponse(bubblesForParametersHandler.get(), request.getQuery());
        }

        @NotNull
        private BubbleParserResponse convertTopLevelBooleanQuery(@NotNull final BooleanQueryNode query) {
            // Boosted or 'strange' boolean queries are not split; the whole query stays as text.
            if (query.hasBoost() || query.isStrange()) {
                return bubblesForParametersOnly();
            }
            // first stays true until a clause other than match-all is processed;
            // firstWasRequiredOrProhibited records whether that clause carried + or -, which
            // decides how later clauses are read.
            boolean first = true;
            boolean firstWasRequiredOrProhibited = false;
            final List<BooleanClauseNode> clauses = query.getClauses();
            for (BooleanClauseNode orClause : clauses) {
                // Once an OR tail has started, every remaining clause goes to the tail unchanged.
                if (tailHandler.isStartingWithOR()) {
                    tailHandler.add(orClause);
                    continue;
                }
                // A later clause is read as an OR alternative when the first processed clause was
                // optional or when this clause is itself optional. For 'A B', A becomes a bubble
                // and B is an alternative; for '+A +B', both are treated as AND parts.
                if (!first && (!firstWasRequiredOrProhibited || (!orClause.isRequired() && !orClause.isProhibited()))) {
                    // An alternative can only be kept as an 'OR ...' tail when nothing has gone to
                    // the tail yet and there are no parameter bubbles, giving bubble A with tail
                    // 'OR B' for 'A B'; otherwise the whole query is returned as text.
                    if (tailHandler.isEmpty() && bubblesForParametersHandler.get().isEmpty()) {
                        // the rest of the query goes to a tail starting with "OR"
                        tailHandler.setStartingWithOR(true);
                        tailHandler.add(orClause);
                        continue;
                    }
                    return bubblesForParametersOnly();
                }
    
                // Match-all clauses add nothing and do not count as the first clause.
                if (orClause.getQuery().isMatchAllDocsQuery()) {
                    continue;
                }
                
                if (first) {
                    firstWasRequiredOrProhibited = orClause.isRequired() || orClause.isProhibited();
                }
                first = false;
                processTopLevelClause(orClause);
            }
            // Parameter bubbles go in front of the clause bubbles; the tail is built only after
            // all clauses are seen, and then has its test-record syntax restored.
            bubbles.addAll(0, bubblesForParametersHandler.get());
            return new BubbleParserResponse(bubbles, testRecordsParsingHandler.handleAfterParsing(tailHandler.createTail()));
        }

        private void processTopLevelClause(@NotNull final BooleanClauseNode orClause) {
            final LuceneQueryPart converted = converter.convert(orClause.getQuery());
            if (converted == null) {
                // Clauses that cannot be converted stay whole in the tail when they are prohibited
                // or not a valid AND query; an unprohibited AND query is split one level further.
                if (orClause.isProhibited() || !converter.isValidANDQuery(orClause.getQuery().getQueryNode())) {
                    tailHandler.add(orClause);
                } else {
                    process2ndLevelANDQuery(orClause);
                }
            } else {
                // Combines the clause's '-' with the part's own negation by XOR: '-X' with X not
                // negative gives a negative part, and '-X' with X already negative gives a
                // positive one.
                converted.setNegative(orClause.isProhibited() ^ converted.isNegative());
                createBubbleIfThereIsNotForSameField(orClause, converted);
            }
        }

        private void process2ndLevelANDQuery(@NotNull final BooleanClauseNode orClause) {
            final IIndexQuery query = orClause.getQuery();
            query.simplify();
            // Only reached after isValidANDQuery accepted this node, which the cast depends on.
            final BooleanQueryNode booleanQuery = (BooleanQueryNode)query.getQueryNode();
            final List<BooleanClauseNode> clauses = booleanQuery.getClauses();
            
            // An AND query left with no clauses after simplify() goes to the tail as a whole.
            if (clauses.isEmpty()) {
                tailHandler.add(orClause);
            } else {
                for (final BooleanClauseNode clause : clauses) {
                    if (clause.getQuery().isMatchAllDocsQuery()) {
                        continue;
                    }
                    final LuceneQueryPart converted2 = converter.convert(clause.getQuery());
                    if (converted2 == null) {
                        // Inner clauses that cannot be converted go to the tail one by one,
                        // keeping their own +/- flags.
                        tailHandler.add(clause);
                    } else {
                        // Negation is the parity of three flags: the outer '-', the inner '-' and
                        // the part's own negation.
                        converted2.setNegative(orClause.isProhibited() ^ clause.isProhibited() ^ converted2.isNegative());
                        createBubbleIfThereIsNotForSameField(clause, converted2);
                    }
                }
            }
        }

        
        private void createBubbleIfThereIsNotForSameField(@NotNull final BooleanClauseNode clause, @NotNull final LuceneQueryPart converted2) {
            final Bubble bubble = createBubble(converted2);
            // At most one bubble per field: a part whose field already has a bubble, from
            // parameters or from earlier clauses, stays in the tail as text.
            if (bubble == null || containsBubbleForSameField(bubble)) {
                tailHandler.add(clause);
            } else {
                bubbles.add(bubble);
            }
        }
   
        /**
         * Parameter bubbles are checked first, then the bubbles added so far for this request.
         */
        private boolean containsBubbleForSameField(@NotNull final Bubble currentBubble) {
            if (bubblesForParametersHandler.containsBubbleForSameField(currentBubble)) {
                return true;
            }
            
            for (final Bubble bubble : bubbles) {
                if (currentBubble.isForSameField(bubble)) {
                    return true;
                }
            }
            return false;
        }
        
    }
    
}
