package com.diffplug.spotless.glue.javaparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReplaceStaticImportsFormatterFuncTest {

	@TempDir
	Path root;

	@BeforeEach
	void writePackageDemo() throws IOException {
		write("src/demo/Known.java", "package demo;\n\nclass Known {\n}\n");
	}

	@Test
	void rewritesJdkMethodsFieldsAndMemberTypes() {
		String source = """
			package demo;

			import static java.util.Collections.emptyList;
			import static java.util.Map.Entry;
			import static java.util.concurrent.TimeUnit.SECONDS;

			import java.util.List;

			class A {
				List<Entry<String, Long>> entries = emptyList();
				long timeout = SECONDS.toMillis(1);
			}
			""";
		assertEquals("""
			package demo;

			import java.util.List;
			import java.util.Collections;
			import java.util.Map.Entry;
			import java.util.concurrent.TimeUnit;

			class A {
				List<Entry<String, Long>> entries = Collections.emptyList();
				long timeout = TimeUnit.SECONDS.toMillis(1);
			}
			""", apply(source));
	}

	@Test
	void rewritesTypesOfASourceRootBesideEveryJdkPackage() throws IOException {
		write("src/util/Text.java", "package util;\n\npublic class Text {\n\tpublic static String escape(String s) {\n\t\treturn s;\n\t}\n}\n");
		String source = """
			package demo;

			import static util.Text.escape;

			import org.w3c.dom.*;
			import util.*;

			class B {
				Node node;
				String s = escape("x");
			}
			""";
		assertEquals("""
			package demo;

			import org.w3c.dom.*;
			import util.*;
			import util.Text;

			class B {
				Node node;
				String s = Text.escape("x");
			}
			""", apply(source));
		write("src/util/Shapes.java", "package util;\n\npublic interface Shapes {\n\tstatic int none() {\n\t\treturn 0;\n\t}\n}\n");
		String fromInterface = "package demo;\n\nimport static util.Shapes.none;\n\nclass B {\n\tint n = none();\n}\n";
		assertEquals("package demo;\n\nimport util.Shapes;\n\nclass B {\n\tint n = Shapes.none();\n}\n", apply(fromInterface));
	}

	@Test
	void rewritesTypesOfAJarUnlessTwoJarsHoldThem() throws IOException {
		String strings = "package lib;\n\npublic class Strings {\n\tpublic static String trim(String s) {\n\t\treturn s.trim();\n\t}\n}\n";
		File first = jar("first", "lib/Strings.java", strings);
		String source = "import static lib.Strings.trim;\n\nclass C {\n\tString s = trim(\" x \");\n}\n";
		assertEquals("import lib.Strings;\n\nclass C {\n\tString s = Strings.trim(\" x \");\n}\n", apply(List.of(first), source));
		assertSame(source, apply(List.of(first, jar("second", "lib/Strings.java", strings)), source));
	}

	@Test
	void excludesKeepTheImportsTheyName() {
		String single = "import static java.util.Collections.emptyList;\n\nclass D {\n\tObject o = emptyList();\n}\n";
		for (String exclude : List.of("java.util.Collections.emptyList", "java.util.Collections.*", "java.util.Collections")) {
			assertSame(single, apply(single, exclude));
		}
		String onDemand = single.replace("emptyList;", "*;");
		assertSame(onDemand, apply(onDemand, "java.util.Collections.emptyList"));
		assertNotEquals(onDemand, apply(onDemand, "java.util.Collections.nCopies"));
	}

	@Test
	void leavesFencedDocumentedAmbiguousAndShadowedNamesAlone() {
		String fencedImport = "// spotless:off\nimport static java.lang.Math.PI;\n// spotless:on\n\nclass E {\n\tdouble a = PI;\n}\n";
		String fencedUse = "import static java.lang.Math.PI;\n\nclass E {\n\t// @formatter:off\n\tdouble a = PI;\n\t// @formatter:on\n}\n";
		String javadoc = "import static java.lang.Math.PI;\n\n/** {@link PI} */\nclass E {\n\tdouble a = PI;\n}\n";
		String markdown = "import static java.lang.Math.PI;\n\n/// Uses [PI].\nclass E {\n\tdouble a = PI;\n}\n";
		String twoOnDemand = """
			import static java.util.Arrays.*;
			import static java.util.Collections.*;

			import java.util.List;

			class E {
				void f(List<String> list) {
					sort(list);
				}
			}
			""";
		for (String source : List.of(fencedImport, fencedUse, javadoc, markdown, twoOnDemand)) {
			assertSame(source, apply(source));
		}
		String shadowed = """
			package demo;

			import static java.lang.Math.PI;

			class E {
				double a = PI;

				double f(double PI) {
					return PI;
				}

				double g() {
					double PI = 3;
					return PI;
				}
			}
			""";
		assertEquals(shadowed.replace("import static java.lang.Math.PI;\n\n", "").replace("a = PI", "a = Math.PI"), apply(shadowed));
	}

	@Test
	void returnsUnreadableInputAsTheSameText() {
		String noStaticImport = "import java.util.List;\n\nclass F {\n}\n";
		String broken = "import static java.lang.Math.PI;\n\nclass F {\n\tdouble a = PI\n";
		String module = "import static java.lang.Math.PI;\n\nmodule m {\n}\n";
		String escapedLineTerminator = "import static java.lang.Math.PI;\n\nclass F {\n\tdouble a = PI; // \\u000a\n}\n";
		String notOnClasspath = "import static org.junit.jupiter.api.Assertions.fail;\n\nclass F {\n\tObject a = fail();\n}\n";
		for (String source : List.of(noStaticImport, broken, module, escapedLineTerminator, notOnClasspath)) {
			assertSame(source, apply(source));
		}
	}

	@Test
	void appliesAgainAfterClose() {
		String source = "package demo;\n\nimport static java.lang.Math.PI;\n\nclass G {\n\tdouble a = PI;\n}\n";
		String expected = "package demo;\n\nclass G {\n\tdouble a = Math.PI;\n}\n";
		ReplaceStaticImportsFormatterFunc func = new ReplaceStaticImportsFormatterFunc(List.of(root.resolve("src").toFile()), List.of());
		assertEquals(expected, func.apply(source));
		func.close();
		assertEquals(expected, func.apply(source));
		func.close();
	}

	@Test
	void leavesEnumCaseLabelsUnqualified() {
		String source = """
			package demo;

			import static java.util.concurrent.TimeUnit.SECONDS;

			import java.util.concurrent.TimeUnit;

			class H {
				long f(TimeUnit unit) {
					switch (unit) {
						case SECONDS:
							return 1;
						default:
							return SECONDS.toMillis(1);
					}
				}
			}
			""";
		assertEquals(source.replace("import static java.util.concurrent.TimeUnit.SECONDS;\n\n", "").replace("return SECONDS", "return TimeUnit.SECONDS"),
			apply(source));
	}

	@Test
	void keepsAnImportThatAnInstanceOverloadCouldAnswer() throws IOException {
		write("src/util/Ops.java", "package util;\n\npublic class Ops {\n\tpublic static int twice(int a) {\n\t\treturn 2 * a;\n\t}\n\n\tpublic int twice(int a, int... more) {\n\t\treturn a;\n\t}\n}\n");
		String source = "import static util.Ops.twice;\n\nclass I {\n\tint a = twice(1);\n}\n";
		assertSame(source, apply(source));
	}

	@Test
	void leavesNamesInheritedByTheEnclosingClass() throws IOException {
		write("src/demo/Base.java", "package demo;\n\nclass Base {\n\tprotected static Object emptyList() {\n\t\treturn null;\n\t}\n}\n");
		String source = "package demo;\n\nimport static java.util.Collections.emptyList;\n\nclass J extends Base {\n\tObject a = emptyList();\n}\n";
		assertEquals("package demo;\n\nclass J extends Base {\n\tObject a = emptyList();\n}\n", apply(source));
		write("src/util/Lists.java", "package util;\n\npublic interface Lists {\n\tdefault Object emptyList() {\n\t\treturn null;\n\t}\n}\n");
		String implementing = source.replace("extends Base", "implements util.Lists");
		assertEquals(implementing.replace("import static java.util.Collections.emptyList;\n\n", ""), apply(implementing));
	}

	@Test
	void leavesLombokTypesAlone() throws IOException {
		write("src/util/Config.java", "package util;\n\nimport lombok.Getter;\n\n@Getter\npublic class Config {\n\tpublic static final int SIZE = 1;\n}\n");
		String imported = "import static util.Config.SIZE;\n\nclass K {\n\tint a = SIZE;\n}\n";
		String annotated = "import static java.lang.Math.PI;\n\n@lombok.Data\nclass K {\n\tdouble a = PI;\n}\n";
		assertSame(imported, apply(imported));
		assertSame(annotated, apply(annotated));
	}

	@Test
	void laysOutTheImportBlock() {
		String alone = "package demo;\n\nimport static java.util.concurrent.TimeUnit.SECONDS; // unit\n\nclass L {\n\tObject a = SECONDS;\n}\n";
		assertEquals("package demo;\n\nimport java.util.concurrent.TimeUnit;\n\nclass L {\n\tObject a = TimeUnit.SECONDS;\n}\n", apply(alone));
		String oneLine = "import java.util.List; import static java.util.concurrent.TimeUnit.SECONDS; class L { List<?> a; Object b = SECONDS; }\n";
		assertEquals("import java.util.List;\nimport java.util.concurrent.TimeUnit; class L { List<?> a; Object b = TimeUnit.SECONDS; }\n", apply(oneLine));
	}

	@Test
	void keepsANameThatAnUnresolvedImportAlsoSupplies() {
		String source = "import static java.lang.Math.max;\nimport static nowhere.Util.max;\n\nclass M {\n\tint a = max(1, 2);\n}\n";
		assertSame(source, apply(source));
	}

	@Test
	void qualifiesFullyWhenALocalTypeTakesTheSimpleName() {
		String source = "package demo;\n\nimport static java.util.concurrent.TimeUnit.SECONDS;\n\nclass N {\n\tObject a = SECONDS;\n}\n\nclass TimeUnit {\n}\n";
		assertEquals("package demo;\n\nclass N {\n\tObject a = java.util.concurrent.TimeUnit.SECONDS;\n}\n\nclass TimeUnit {\n}\n", apply(source));
	}

	@Test
	void neverLetsAnImportShadowAQualifierOfTheSameRound() throws IOException {
		write("src/other/Math.java", "package other;\n\npublic class Math {\n\tpublic static final int TAU = 6;\n}\n");
		String source = "package demo;\n\nimport static java.lang.Math.max;\nimport static other.Math.TAU;\n\nclass O {\n\tint a = max(3, 4) + TAU;\n}\n";
		assertEquals("package demo;\n\nclass O {\n\tint a = Math.max(3, 4) + other.Math.TAU;\n}\n", apply(source));
		String reversed = source.replace("max(3, 4) + TAU", "TAU + max(3, 4)");
		assertEquals("package demo;\n\nimport other.Math;\n\nclass O {\n\tint a = Math.TAU + java.lang.Math.max(3, 4);\n}\n", apply(reversed));
	}

	private String apply(String source, String... excludes) {
		return apply(List.of(root.resolve("src").toFile()), source, excludes);
	}

	private static String apply(List<File> classpath, String source, String... excludes) {
		try (ReplaceStaticImportsFormatterFunc func = new ReplaceStaticImportsFormatterFunc(classpath, List.of(excludes))) {
			return func.apply(source);
		}
	}

	private void write(String path, String source) throws IOException {
		Path file = root.resolve(path);
		Files.createDirectories(file.getParent());
		Files.writeString(file, source);
	}

	private File jar(String name, String path, String source) throws IOException {
		write(name + "/" + path, source);
		Path classes = root.resolve(name + "-classes");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), root.resolve(name + "/" + path).toString()));
		Path jar = root.resolve(name + ".jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(classes)) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
				Files.copy(file, out);
			}
		}
		return jar.toFile();
	}
}
