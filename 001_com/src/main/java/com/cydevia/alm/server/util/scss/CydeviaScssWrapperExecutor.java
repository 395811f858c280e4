package com.cydevia.alm.server.util.scss;

import com.vaadin.sass.internal.ScssStylesheet;
import com.vaadin.sass.internal.handler.SCSSDocumentHandlerImpl;
import com.vaadin.sass.internal.handler.SCSSErrorHandler;
import com.vaadin.sass.internal.resolver.FilesystemResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * The SCSS compiler of the web front's style sheets, started once (ServerPlugin starts it with the application). It
 * hands each file on to the Vaadin SASS compiler, in this process, one file at a time.
 */
public final class CydeviaScssWrapperExecutor {

    private static final Logger log = Logger.getLogger(CydeviaScssWrapperExecutor.class);

    /**
     * Created on the first getInstance call and then kept for the life of the process.
     */
    private static CydeviaScssWrapperExecutor instance;

    private CydeviaScssWrapperExecutor() {
    }

    /**
     * Synchronized so two first callers cannot create two instances; "SCSS compiler started" is
     * logged only once.
     */
    @NotNull
    public static synchronized CydeviaScssWrapperExecutor getInstance() {
        if (instance == null) {
            instance = new CydeviaScssWrapperExecutor();
            log.info("SCSS compiler started");
        }
        return instance;
    }

    /**
     * Compiles the SCSS file and writes its CSS (UTF-8) to the stream, which stays open. Its imports are found beside it,
     * then in the import folders. A missing file or an error in the SCSS throws.
     */
    public synchronized void compile(@NotNull File scssFile, @NotNull OutputStream outputStream, @NotNull File... importFolders) throws Exception {
        // A new error handler for each call, so errors found in one file do not make a later
        // compile fail.
        SCSSErrorHandler errorHandler = new SCSSErrorHandler();
        ScssStylesheet stylesheet = ScssStylesheet.get(scssFile.getPath(), null, new SCSSDocumentHandlerImpl(), errorHandler);
        // A null stylesheet is reported as a missing file.
        if (stylesheet == null) {
            throw new FileNotFoundException(scssFile.getPath());
        }
        // The folders keep their order on the import path; the resolver gets one path per folder.
        String[] paths = new String[importFolders.length];
        for (int i = 0; i < importFolders.length; i++) {
            paths[i] = importFolders[i].getPath();
        }
        stylesheet.addResolver(new FilesystemResolver(paths));
        stylesheet.compile();
        // Errors are checked only after the whole file is compiled, so nothing is written to the
        // stream when a file has errors.
        if (errorHandler.isErrorsDetected()) {
            throw new IOException("The SCSS file " + scssFile + " has errors");
        }
        // The writer is flushed but not closed, because closing it would close the caller's
        // stream.
        Writer writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
        stylesheet.write(writer);
        writer.flush();
    }
}
