// Stand-in for the host index's Lucene wrapper: named indexes of documents kept in memory and saved to <folder>/<index>.idx, searched with Lucene's query syntax.
package com.cydevia.subterra.index.impl;

import com.cydevia.subterra.index.IDocumentCreator;
import com.cydevia.subterra.index.IIndexDocument;
import com.cydevia.subterra.index.IIndexQuery;
import com.cydevia.subterra.index.IIndexSort;
import com.cydevia.subterra.index.IIndexTerm;
import com.cydevia.subterra.index.ISparseList;
import com.cydevia.subterra.index.config.IIndexStorageConfig;
import com.cydevia.subterra.index.impl.query.Analyzer;
import com.cydevia.subterra.index.impl.query.IndexQuery;
import com.cydevia.subterra.index.impl.query.QueryParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LuceneWrapper {

    /** Parses query texts. */
    public interface IQueryParser {

        IIndexQuery parse(String query) throws ParseException;
    }

    /** A query text that can't be parsed. */
    public static class ParseException extends Exception {

        private static final long serialVersionUID = 1L;

        public ParseException(String message) {
            super(message);
        }
    }

    /** A document that replaces the documents holding a term. */
    public static class RefreshPair {

        /** Hands over the new document. */
        public static class DocumentAccessor {

            private final IIndexDocument document;

            public DocumentAccessor(IIndexDocument document) {
                this.document = document;
            }

            public IIndexDocument getDocument() {
                return document;
            }
        }

        private final IIndexTerm term;
        private final DocumentAccessor accessor;

        public RefreshPair(IIndexTerm term, DocumentAccessor accessor) {
            this.term = term;
            this.accessor = accessor;
        }
    }

    /** A document with its terms (field -> terms). */
    private static final class Entry {

        final IndexDocument document;
        final Map<String, List<String>> terms;

        Entry(IndexDocument document, Map<String, List<String>> terms) {
            this.document = document;
            this.terms = terms;
        }
    }

    private IIndexStorageConfig config;
    private Analyzer analyzer;
    private final Map<String, List<Entry>> indexes = new HashMap<>();

    private LuceneWrapper() {
    }

    /** Opens the indexes, reading what their files hold. */
    public LuceneWrapper(IIndexStorageConfig config, String[] indexNames, IDocumentCreator documentCreator, boolean cluster)
            throws IOException {
        this.config = config;
        this.analyzer = new Analyzer(config.getStopWords(), documentCreator);
        for (String name : indexNames) {
            indexes.put(name, load(name));
        }
    }

    /** Lucene's default limit of boolean query clauses. */
    public static int getMaxClauseCount() {
        return Integer.getInteger("com.cydevia.index.maxClauseCount", 1024);
    }

    public static IIndexDocument createDocument() {
        return new IndexDocument();
    }

    public static IIndexTerm createTerm(final String field, final String text) {
        return new IIndexTerm() {
            @Override
            public String getField() {
                return field;
            }

            @Override
            public String getText() {
                return text;
            }

        };
    }

    public static IIndexQuery createTermQuery(IIndexTerm term) {
        return new IndexQuery.Term(term.getField(), term.getText());
    }

    public static IIndexQuery createAllDocumentsQuery() {
        return new IndexQuery.All();
    }

    public static IIndexSort createSort() {
        return new IndexSort();
    }

    /** A parser of query texts; a term without a field searches the default field. */
    /** A parser whose analyzer knows no keyword fields and no stop words. */
    public static IQueryParser createQueryParserWithTrivialAnalyzer(String defaultField) {
        return new QueryParser(defaultField, new Analyzer(null, null));
    }

    public static IQueryParser createQueryParser(String defaultField, Analyzer analyzer) {
        return new QueryParser(defaultField, analyzer);
    }

    /** The analyzer of the index's fields: keyword fields as the document creator names them, other fields by words. */
    public Analyzer getAnalyzer(String indexName) {
        return analyzer;
    }

    public synchronized void addToIndex(String indexName, List<IIndexDocument> documents) throws IOException {
        List<Entry> index = index(indexName);
        for (IIndexDocument d : documents) {
            index.add(entry((IndexDocument) d));
        }
        save(indexName);
    }

    /** The stored fields of the documents matching the query, in the sort's order, from offset on, at most count. */
    public synchronized ISparseList<IIndexDocument> searchIndex(String indexName, IIndexQuery query, IIndexSort sort, int offset,
            int count) throws IOException {
        List<Entry> matched = new ArrayList<>();
        for (Entry e : index(indexName)) {
            if (((IndexQuery) query).matches(e.terms)) {
                matched.add(e);
            }
        }
        if (sort != null) {
            final java.util.Comparator<Map<String, List<String>>> cmp = ((IndexSort) sort).comparator();
            matched.sort((a, b) -> cmp.compare(a.terms, b.terms));
        }
        List<IIndexDocument> page = new ArrayList<>();
        for (int i = Math.max(offset, 0); i < matched.size() && page.size() < count; i++) {
            page.add(matched.get(i).document.storedCopy());
        }
        return new SparseList<>(page);
    }

    /** Each pair's document replaces the documents that hold its term. */
    public synchronized void refreshInIndex(String indexName, Collection<RefreshPair> pairs) throws IOException {
        List<Entry> index = index(indexName);
        for (RefreshPair pair : pairs) {
            index.removeIf(e -> hasTerm(e, pair.term));
            index.add(entry((IndexDocument) pair.accessor.getDocument()));
        }
        save(indexName);
    }

    /** Removes the documents that hold any of the terms. */
    public synchronized void removeFromIndex(String indexName, List<IIndexTerm> terms) throws IOException {
        index(indexName).removeIf(e -> {
            for (IIndexTerm t : terms) {
                if (hasTerm(e, t)) {
                    return true;
                }
            }
            return false;
        });
        save(indexName);
    }

    /** Removes the documents matching the query. */
    public synchronized void removeFromIndex(String indexName, IIndexQuery query) throws IOException {
        index(indexName).removeIf(e -> ((IndexQuery) query).matches(e.terms));
        save(indexName);
    }

    /** Reads the index again from its file (other nodes of a cluster may have written it). */
    public synchronized void invalidateSearchers(String indexName) {
        try {
            indexes.put(indexName, load(indexName));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<Entry> index(String indexName) {
        List<Entry> index = indexes.get(indexName);
        if (index == null) {
            throw new IllegalArgumentException("Unknown index: " + indexName);
        }
        return index;
    }

    private static boolean hasTerm(Entry e, IIndexTerm term) {
        List<String> values = e.terms.get(term.getField());
        return values != null && values.contains(term.getText());
    }

    private Entry entry(IndexDocument document) {
        Map<String, List<String>> terms = new LinkedHashMap<>();
        for (IndexDocument.Field f : document.fieldList()) {
            terms.computeIfAbsent(f.getName(), k -> new ArrayList<>()).addAll(analyzer.terms(f.getValue(), f.isTokenized()));
        }
        return new Entry(document, terms);
    }

    private File file(String indexName) {
        return new File(config.getIndexFolder(), indexName + ".idx");
    }

    private List<Entry> load(String indexName) throws IOException {
        List<Entry> result = Collections.synchronizedList(new ArrayList<>());
        File file = file(indexName);
        if (file.isFile()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                @SuppressWarnings("unchecked")
                List<IndexDocument> documents = (List<IndexDocument>) in.readObject();
                for (IndexDocument d : documents) {
                    result.add(entry(d));
                }
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
        }
        return result;
    }

    private void save(String indexName) throws IOException {
        List<IndexDocument> documents = new ArrayList<>();
        for (Entry e : index(indexName)) {
            documents.add(e.document);
        }
        File file = file(indexName);
        file.getParentFile().mkdirs();
        File tmp = new File(file.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
            out.writeObject(documents);
        }
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
