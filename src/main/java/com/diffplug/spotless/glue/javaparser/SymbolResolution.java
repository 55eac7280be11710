/*
 * Builds the type solver that the formatter resolves static imports with. JDK classes come by
 * reflection, filtered by the package set from ReplaceStaticImportsFormatterFunc.jdkPackages, and
 * each classpath entry adds a solver behind them. release clears the facades that the symbol
 * solver caches.
 */
package com.diffplug.spotless.glue.javaparser;

import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.resolution.TypeSolver;
import com.github.javaparser.symbolsolver.javaparsermodel.JavaParserFacade;
import com.github.javaparser.symbolsolver.resolution.typesolvers.CombinedTypeSolver;
import com.github.javaparser.symbolsolver.resolution.typesolvers.JarTypeSolver;
import com.github.javaparser.symbolsolver.resolution.typesolvers.JavaParserTypeSolver;
import com.github.javaparser.symbolsolver.resolution.typesolvers.ReflectionTypeSolver;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Set;

final class SymbolResolution {

	private SymbolResolution() {
	}

	/**
	 * Every package of the running JDK resolves, not only java and javax, since the formatter
	 * treats each boot layer package as readable; the formatter's own libraries do not. Directories
	 * are source roots, jars are read as classes, and other entries are ignored.
	 */
	static TypeSolver typeSolver(Collection<File> classpath, ParserConfiguration configuration) throws IOException {
		// The reflection solver is added first, so CombinedTypeSolver asks it before any classpath
		// entry.
		CombinedTypeSolver solver = new CombinedTypeSolver(new ReflectionTypeSolver(SymbolResolution::isJdkClass));
		for (File entry : classpath) {
			if (entry.isDirectory()) {
				solver.add(new JavaParserTypeSolver(entry, configuration));
			} else if (entry.isFile() && entry.getName().endsWith(".jar")) {
				solver.add(new JarTypeSolver(entry));
			}
		}
		return solver;
	}

	// A member type such as java.util.Map.Entry is found through its package.
	private static boolean isJdkClass(String name) {
		Set<String> packages = ReplaceStaticImportsFormatterFunc.jdkPackages();
		// Tries each prefix that ends before a dot, longest first: java.util.Map.Entry checks
		// java.util.Map, then java.util, and matches there. Since dot > 0, an empty prefix is
		// never tried, and a name with no dot is never a JDK class.
		for (int dot = name.lastIndexOf('.'); dot > 0; dot = name.lastIndexOf('.', dot - 1)) {
			if (packages.contains(name.substring(0, dot))) {
				return true;
			}
		}
		return false;
	}

	// The symbol solver keeps one facade per type solver in a static cache.
	static void release() {
		// The cache is static, so this clears facades built for every solver, not only the one
		// typeSolver returned.
		JavaParserFacade.clearInstances();
	}
}
