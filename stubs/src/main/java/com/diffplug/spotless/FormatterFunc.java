package com.diffplug.spotless;

/**
 * A stand-in for the host tool's interface, with only the members that the formatter function
 * overrides. The host tool itself is not part of this project.
 */
public interface FormatterFunc {

	String apply(String rawUnix);

	interface Closeable extends FormatterFunc, AutoCloseable {
		@Override
		void close();
	}
}
