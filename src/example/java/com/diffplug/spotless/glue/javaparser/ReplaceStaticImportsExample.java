/*
 * Reads the command-line options and file paths, then builds one formatter function from the
 * classpath entries and exclusions. Each file's text gets Unix line endings, goes through the
 * function, and is printed in argument order. The try block closes the function once, after the
 * last file.
 */
package com.diffplug.spotless.glue.javaparser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the host's part: arguments are [--classpath ENTRIES] [--exclude NAME]... FILE..., and
 * each file is printed as the function returns it.
 */
public final class ReplaceStaticImportsExample {

	public static void main(String[] args) throws IOException {
		List<File> classpath = new ArrayList<>();
		List<String> excludes = new ArrayList<>();
		List<Path> files = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--classpath")) {
				// The entry after --classpath is consumed through ++i, so a path following the
				// flag is never taken as a file.
				for (String entry : args[++i].split(File.pathSeparator)) {
					classpath.add(new File(entry));
				}
			} else if (args[i].equals("--exclude")) {
				excludes.add(args[++i]);
			} else {
				files.add(Path.of(args[i]));
			}
		}
		try (ReplaceStaticImportsFormatterFunc func = new ReplaceStaticImportsFormatterFunc(classpath, excludes)) {
			for (Path file : files) {
				// CRLF is replaced first, so only lone CRs remain for the second replace:
				// "a\r\nb\rc" becomes "a\nb\nc", not "a\n\nb\nc".
				String rawUnix = Files.readString(file).replace("\r\n", "\n").replace('\r', '\n');
				System.out.print(func.apply(rawUnix));
			}
		}
	}
}
