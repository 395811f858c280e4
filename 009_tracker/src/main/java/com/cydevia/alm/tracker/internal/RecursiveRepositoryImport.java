/*
 * Copies a local folder tree into a repository folder through one repository connection and counts
 * what happened to each file. An instance is single-use: setOverwrite must come before execute,
 * execute may run only once, and the count getters throw until it has run. Folders are created on
 * the target and subfolders are walked recursively. Each regular file is created, overwritten or
 * skipped, depending on whether it already exists and on the overwrite flag.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.subterra.base.location.ILocation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class RecursiveRepositoryImport {
	@NotNull
	private final IRepositoryConnection connection;
	private boolean overwrite;
	private boolean executed;
	private int copiedFilesCount;
	private int skippedFilesCount;
	private int overwrittenFilesCount;
	
	public RecursiveRepositoryImport(@NotNull IRepositoryConnection connection) {
		this.connection = connection; 
	}

	@NotNull
	public RecursiveRepositoryImport setOverwrite() {
		this.overwrite = true;
		return this;
	}
	
	public void execute(@NotNull File sourceFolder, @NotNull ILocation targetFolder) throws IOException {
		if (this.executed) {
			throw new IllegalStateException("already executed");
		}
		// The flag is set before any copying. After a failure partway through, a second execute
		// still throws and the getters report the partial counts.
		this.executed = true;

		executeInternal(sourceFolder, targetFolder);
	}
	
	private void executeInternal(@NotNull File sourceFolder, @NotNull ILocation targetFolder) throws IOException {
		if (connection.isFile(targetFolder)) {
			throw new IllegalArgumentException("targetFolder is a file");
		}
	
		connection.makeFolders(targetFolder); // create target folder
		File[] files = sourceFolder.listFiles();

		for (File file : files) {
			ILocation targetLocation = targetFolder.append(file.getName());

			// Entries that are neither a directory nor a regular file are ignored and not counted.
			if (file.isDirectory()) {
				executeInternal(file, targetLocation);
			} else if (file.isFile()) {
				importFile(file, targetLocation);
			}
		}
	}

	private void importFile(@NotNull File sourceFile, @NotNull ILocation targetLocation) throws FileNotFoundException {
		if (connection.exists(targetLocation)) {
			if (!this.overwrite) {
				this.skippedFilesCount++;
				return;
			}

			connection.setContent(targetLocation, new FileInputStream(sourceFile));
			overwrittenFilesCount++;
		} else {
			connection.create(targetLocation, new FileInputStream(sourceFile));
		}

		// Overwritten files are counted as copied too. Three files of which one already exists
		// give copied 2 and skipped 1 without overwrite, and copied 3 and overwritten 1 with it.
		this.copiedFilesCount++;
	}

	public int getCopiedFilesCount() {
		checkExecuted();
		return this.copiedFilesCount;
	}

	public int getSkippedFilesCount() {
		checkExecuted();
		return this.skippedFilesCount;
	}
	
	public int getOverwrittenFilesCount() {
		checkExecuted();
		return this.overwrittenFilesCount;
	}
	
	private void checkExecuted() {
		if (!this.executed) {
			throw new IllegalStateException("not executed yet");
		}
	}
}
