/*
 * Rewrites Java source so that members reached through static imports are written with the type
 * that supplies them, and deletes the static imports that are no longer needed. apply screens and
 * parses the text, builds the JavaParser symbol solver once from the classpath, and hands the
 * parsed unit to a fresh Rewrite. Rewrite works in a fixed order: it resolves each static import
 * into the names it supplies, classifies every occurrence of those names, and marks the imports to
 * keep. It then plans qualifier insertions and import lines and applies them as offset-based text
 * edits. The jar, package and duplicate-class caches live on the outer object and persist across
 * calls, and apply and close are synchronized. Whenever resolution is in doubt, parsing fails, an
 * exception occurs or the result no longer parses, the input is returned unchanged.
 */
package com.diffplug.spotless.glue.javaparser;

import com.diffplug.spotless.FormatterFunc;
import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.Position;
import com.github.javaparser.ast.AccessSpecifier;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.PackageDeclaration;
import com.github.javaparser.ast.body.AnnotationDeclaration;
import com.github.javaparser.ast.body.AnnotationMemberDeclaration;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.CompactConstructorDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.EnumConstantDeclaration;
import com.github.javaparser.ast.body.EnumDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.ReceiverParameter;
import com.github.javaparser.ast.body.RecordDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.comments.Comment;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.FieldAccessExpr;
import com.github.javaparser.ast.expr.MemberValuePair;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.MethodReferenceExpr;
import com.github.javaparser.ast.expr.Name;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.expr.SuperExpr;
import com.github.javaparser.ast.expr.ThisExpr;
import com.github.javaparser.ast.expr.TypeExpr;
import com.github.javaparser.ast.expr.TypePatternExpr;
import com.github.javaparser.ast.modules.ModuleDeclaration;
import com.github.javaparser.ast.nodeTypes.NodeWithName;
import com.github.javaparser.ast.nodeTypes.SwitchNode;
import com.github.javaparser.ast.stmt.BreakStmt;
import com.github.javaparser.ast.stmt.ContinueStmt;
import com.github.javaparser.ast.stmt.ForEachStmt;
import com.github.javaparser.ast.stmt.ForStmt;
import com.github.javaparser.ast.stmt.LabeledStmt;
import com.github.javaparser.ast.stmt.SwitchEntry;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.TypeParameter;
import com.github.javaparser.resolution.Context;
import com.github.javaparser.resolution.MethodUsage;
import com.github.javaparser.resolution.TypeSolver;
import com.github.javaparser.resolution.declarations.HasAccessSpecifier;
import com.github.javaparser.resolution.declarations.ResolvedEnumConstantDeclaration;
import com.github.javaparser.resolution.declarations.ResolvedFieldDeclaration;
import com.github.javaparser.resolution.declarations.ResolvedMethodDeclaration;
import com.github.javaparser.resolution.declarations.ResolvedReferenceTypeDeclaration;
import com.github.javaparser.resolution.declarations.ResolvedTypeDeclaration;
import com.github.javaparser.resolution.declarations.ResolvedValueDeclaration;
import com.github.javaparser.resolution.model.SymbolReference;
import com.github.javaparser.resolution.types.ResolvedReferenceType;
import com.github.javaparser.resolution.types.ResolvedType;
import com.github.javaparser.symbolsolver.JavaSymbolSolver;
import com.github.javaparser.symbolsolver.javaparsermodel.JavaParserFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Replaces resolved static imports with references qualified by the types they come from.
 * Ambiguous references are left alone instead of being routed to a guessed import.
 */
public class ReplaceStaticImportsFormatterFunc implements FormatterFunc.Closeable {

	/**
	 * A cheap pre-check. Text without the words "import static" is returned before any parsing is
	 * done.
	 */
	private static final Pattern STATIC_IMPORT = Pattern.compile("\\bimport\\s+static\\b");
	/**
	 * Strips a multi-release prefix such as META-INF/versions/11/ from a jar entry name, so
	 * classes stored there count toward their real package.
	 */
	private static final Pattern MULTI_RELEASE = Pattern.compile("^META-INF/versions/\\d+/");
	private static final Pattern ESCAPED_LINE_TERMINATOR = Pattern.compile("(?<!\\\\)(?:\\\\\\\\)*\\\\u+000[aAdD]");
	private static final List<Pattern> FENCES = List.of(Pattern.compile("spotless:off[\\s\\S]*?spotless:on"), Pattern.compile("@formatter:off[\\s\\S]*?@formatter:on"));
	private static final Pattern DOC_REFERENCE = Pattern.compile("(?:\\{@(?:link|linkplain|value)|@(?:see|throws|exception))\\s+([A-Za-z_$][\\w$]*)(?![\\w$.#])");
	/**
	 * Captures the name in a Markdown reference link such as [name] or [name(int, String)].
	 */
	private static final Pattern MARKDOWN_REFERENCE = Pattern.compile("\\[([A-Za-z_$][\\w$]*)(?:\\([^)\\]]*\\))?\\]");
	/**
	 * Methods that every class scope inherits from Object. They are added as certain members, so
	 * an unqualified call such as hashCode() is treated as the class's own method and is never
	 * routed to a static import.
	 */
	private static final Set<String> OBJECT_METHODS = Set.of("clone", "equals", "finalize", "getClass", "hashCode", "notify", "notifyAll", "toString", "wait");
	/**
	 * Packages of the boot module layer, built on first use. The field is volatile so that a
	 * finished set published by one thread is seen by others; racing threads may each compute the
	 * same set.
	 */
	private static volatile Set<String> jdkPackages;

	/**
	 * Classpath entries used both for type solving and for package lookups. Directories are
	 * searched for .java sources and files ending in .jar for class entries; other entries are
	 * ignored by the lookups.
	 */
	private final Collection<File> typeSolverClasspath;
	/**
	 * Static import names, or type.* patterns, whose imports must stay in the file untouched.
	 */
	private final Set<String> excludes;
	/**
	 * Parses the input and re-parses the rewritten result, using the newest language level with
	 * unicode escape preprocessing.
	 */
	private final JavaParser parser = new JavaParser(new ParserConfiguration().setLanguageLevel(ParserConfiguration.LanguageLevel.BLEEDING_EDGE)
		.setPreprocessUnicodeEscapes(true));
	/**
	 * Package set of each jar, read once by packagesOf and reused by both findPackage and
	 * countCopies.
	 */
	private final Map<File, Set<String>> jarPackages = new HashMap<>();
	private final Map<String, Boolean> knownPackages = new HashMap<>();
	/**
	 * Number of jars holding a given top-level class, keyed by its path without the .class suffix,
	 * for example a/b/C.
	 */
	private final Map<String, Integer> copiesOnClasspath = new HashMap<>();
	/**
	 * The solver fields are created lazily by initializeTypeSolver. typeSolverFailed records a
	 * failed build, so later calls return their input instead of retrying.
	 */
	private TypeSolver typeSolver;
	private JavaSymbolSolver symbolSolver;
	private boolean typeSolverFailed;

	public ReplaceStaticImportsFormatterFunc(Collection<File> typeSolverClasspath, Collection<String> excludes) {
		// Defensive immutable copies. List.copyOf and Set.copyOf throw NullPointerException for
		// null elements, and Set.copyOf drops duplicate strings.
		this.typeSolverClasspath = List.copyOf(typeSolverClasspath);
		this.excludes = Set.copyOf(excludes);
	}

	@Override
	public synchronized String apply(String rawUnix) {
		// The early exits avoid parsing files that cannot change, and files whose escaped line
		// terminators would throw raw offsets out of line with parser positions.
		if (!STATIC_IMPORT.matcher(rawUnix).find() || ESCAPED_LINE_TERMINATOR.matcher(rawUnix).find()) {
			return rawUnix;
		}
		try {
			ParseResult<CompilationUnit> parsed = parser.parse(rawUnix);
			if (!parsed.isSuccessful() || parsed.getResult().isEmpty()) {
				return rawUnix;
			}
			CompilationUnit cu = parsed.getResult().get();
			// Files without static imports, module descriptors, and runs without a working type
			// solver are left as they are.
			if (cu.getImports().stream().noneMatch(ImportDeclaration::isStatic) || cu.getModule().isPresent() || !initializeTypeSolver()) {
				return rawUnix;
			}
			// Attaches the symbol solver to this unit, which is needed before node.resolve() and
			// calculateResolvedType() can work inside Rewrite.
			symbolSolver.inject(cu);
			String result = new Rewrite(cu, rawUnix).apply();
			// A result that is unchanged, or that no longer parses, yields the original text
			// rather than a broken file.
			return result.equals(rawUnix) || !parser.parse(result).isSuccessful() ? rawUnix : result;
		} catch (RuntimeException | StackOverflowError e) {
			return rawUnix;
		}
	}

	/**
	 * Builds the solver at most once per open period. After a failure it answers false without
	 * retrying, and after close the next call builds a new solver.
	 */
	private boolean initializeTypeSolver() {
		if (symbolSolver != null || typeSolverFailed) {
			return symbolSolver != null;
		}
		try {
			ParserConfiguration sourceConfiguration = new ParserConfiguration().setLanguageLevel(ParserConfiguration.LanguageLevel.BLEEDING_EDGE)
				.setPreprocessUnicodeEscapes(true);
			TypeSolver solver = SymbolResolution.typeSolver(typeSolverClasspath, sourceConfiguration);
			JavaSymbolSolver resolver = new JavaSymbolSolver(solver);
			// The resolver is set on the same configuration that was given to
			// SymbolResolution.typeSolver, so the two are linked to each other.
			sourceConfiguration.setSymbolResolver(resolver);
			typeSolver = solver;
			symbolSolver = resolver;
		} catch (IOException | RuntimeException e) {
			// Any I/O or runtime failure disables the rewrite for this instance, because every
			// later apply returns its input.
			typeSolverFailed = true;
		}
		return symbolSolver != null;
	}

	@Override
	public synchronized void close() {
		typeSolver = null;
		symbolSolver = null;
		SymbolResolution.release();
	}

	private boolean isKnownPackage(String packageName) {
		return knownPackages.computeIfAbsent(packageName, this::findPackage);
	}

	/**
	 * A package is known when it is a boot-layer package, when a classpath directory holds at
	 * least one .java file under its path, or when a classpath jar has a class in it. For example,
	 * com.acme is looked up as the directory com/acme.
	 */
	private boolean findPackage(String packageName) {
		if (jdkPackages().contains(packageName)) {
			return true;
		}
		String path = packageName.replace('.', '/');
		for (File entry : typeSolverClasspath) {
			if (entry.isDirectory()) {
				File[] sources = new File(entry, path).listFiles((dir, name) -> name.endsWith(".java"));
				if (sources != null && sources.length > 0) {
					return true;
				}
			} else if (entry.isFile() && entry.getName().endsWith(".jar")) {
				if (jarPackages.computeIfAbsent(entry, ReplaceStaticImportsFormatterFunc::packagesOf).contains(packageName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reports whether a non-JDK type's top-level class file appears in more than one classpath
	 * jar, in which case its members cannot be trusted. A nested type is checked through its
	 * top-level class: class name Outer.Inner in package p gives the path p/Outer.
	 */
	private boolean isOnClasspathTwice(ResolvedReferenceTypeDeclaration type) {
		String packageName = type.getPackageName();
		if (jdkPackages().contains(packageName)) {
			return false;
		}
		String topLevel = type.getClassName().split("\\.")[0];
		String path = packageName.isEmpty() ? topLevel : packageName.replace('.', '/') + "/" + topLevel;
		return copiesOnClasspath.computeIfAbsent(path, this::countCopies) > 1;
	}

	/**
	 * Recovers the package from the path, so a/b/C gives a.b and C gives the default package. Jars
	 * whose package set lacks that package are skipped without being opened.
	 */
	private int countCopies(String path) {
		int copies = 0;
		String packageName = path.contains("/") ? path.substring(0, path.lastIndexOf('/')).replace('/', '.') : "";
		for (File entry : typeSolverClasspath) {
			if (!entry.isFile() || !entry.getName().endsWith(".jar")) {
				continue;
			}
			if (!jarPackages.computeIfAbsent(entry, ReplaceStaticImportsFormatterFunc::packagesOf).contains(packageName)) {
				continue;
			}
			try (ZipFile zip = new ZipFile(entry)) {
				if (zip.getEntry(path + ".class") != null) {
					copies++;
				}
			} catch (IOException e) {
				// An unreadable jar counts as a copy, so doubt pushes the total above one and the
				// import is kept.
				copies++;
			}
		}
		return copies;
	}

	/**
	 * Maps every .class entry to its package. For example, META-INF/versions/11/a/B.class gives a,
	 * and a root-level B.class gives the empty default package.
	 */
	private static Set<String> packagesOf(File jar) {
		Set<String> packages = new HashSet<>();
		try (ZipFile zip = new ZipFile(jar)) {
			zip.stream().map(ZipEntry::getName).filter(name -> name.endsWith(".class")).forEach(name -> {
				String path = MULTI_RELEASE.matcher(name).replaceFirst("");
				int slash = path.lastIndexOf('/');
				packages.add(slash < 0 ? "" : path.substring(0, slash).replace('/', '.'));
			});
		} catch (IOException e) {
			// An unreadable jar contributes no packages.
		}
		return packages;
	}

	static Set<String> jdkPackages() {
		Set<String> packages = jdkPackages;
		if (packages == null) {
			packages = new HashSet<>();
			for (Module module : ModuleLayer.boot().modules()) {
				packages.addAll(module.getPackages());
			}
			jdkPackages = packages;
		}
		return packages;
	}

	/**
	 * The three namespaces a static import can supply: methods, fields (enum constants included)
	 * and member types.
	 */
	private enum Kind {
		METHOD,
		FIELD,
		TYPE
	}

	/**
	 * A resolved static import together with the names it supplies in each namespace. Once keep is
	 * true the import stays in the file and none of its uses are rewritten.
	 */
	private static final class StaticImport {
		final ImportDeclaration declaration;
		final ResolvedReferenceTypeDeclaration type;
		final Map<Kind, Set<String>> names = new EnumMap<>(Kind.class);
		/**
		 * Enum constants of the imported type. These are also listed as FIELD names.
		 */
		final Set<String> enumConstants = new HashSet<>();
		/**
		 * Simple name to qualified name, only for member types declared directly on the imported
		 * type and not on its ancestors.
		 */
		final Map<String, String> declaredMemberTypes = new HashMap<>();
		/**
		 * Arities of non-private instance methods by name. Static import never supplies these, but
		 * a qualified call would also consider them.
		 */
		final Map<String, List<Arity>> instanceMethods = new HashMap<>();
		/**
		 * For each supplied static member, the qualified names of the types that declare it.
		 * onlySupplier uses this to choose between imports that inherit the same member.
		 */
		final Map<String, Set<String>> declaringTypes = new HashMap<>();
		boolean keep;

		StaticImport(ImportDeclaration declaration, ResolvedReferenceTypeDeclaration type) {
			this.declaration = declaration;
			this.type = type;
			for (Kind kind : Kind.values()) {
				names.put(kind, new HashSet<>());
			}
		}

		boolean supplies(Kind kind, String name) {
			return names.get(kind).contains(name);
		}

		boolean suppliesAnything(String name) {
			return supplies(Kind.METHOD, name) || supplies(Kind.FIELD, name) || supplies(Kind.TYPE, name);
		}

		/**
		 * Narrows a single-member import to its one name in every namespace. For example, import
		 * static a.B.x keeps x as a method, a field and a type, where B offers each.
		 */
		void retainOnly(String member) {
			for (Set<String> set : names.values()) {
				set.retainAll(Set.of(member));
			}
			enumConstants.retainAll(Set.of(member));
		}
	}

	private record Arity(int parameters, boolean varargs) {
		/**
		 * A varargs method with p parameters accepts p-1 or more arguments, and a fixed-arity
		 * method only exactly p. For example, m(int, String...) has p=2, so it accepts 1, 2 or
		 * more arguments.
		 */
		boolean accepts(int arguments) {
			return varargs ? arguments >= parameters - 1 : arguments == parameters;
		}
	}

	/**
	 * One occurrence to qualify and the import it will be attributed to.
	 */
	private record Use(Node node, String name, StaticImport source) {
	}

	/**
	 * Whether a name is a member of an enclosing class scope. UNKNOWN means the check could not
	 * decide, which leads to keeping the imports.
	 */
	private enum Membership {
		MEMBER,
		NOT_MEMBER,
		UNKNOWN
	}

	/**
	 * certain holds the names that are surely members and possible holds a superset that includes
	 * doubtful ones. complete becomes false when collection failed, so a missing name then proves
	 * nothing.
	 */
	private static final class Members {
		final Set<String> certain = new HashSet<>();
		final Set<String> possible = new HashSet<>();
		boolean complete = true;

		void add(String name, boolean isCertain) {
			possible.add(name);
			if (isCertain) {
				certain.add(name);
			}
		}
	}

	/**
	 * inBody is true when the occurrence lies inside the type's member list, and false when it
	 * lies in the header, such as the extends clause, annotations or record components.
	 */
	private record EnclosingScope(Node node, boolean inBody) {
	}

	/**
	 * How a simple type name resolves at a point. NOTHING means no type, EXPECTED the intended
	 * type, SHADOWABLE some other top-level type that a single-type import would override, OTHER
	 * some other member type, and UNKNOWN means resolution failed.
	 */
	private enum Visible {
		NOTHING,
		EXPECTED,
		SHADOWABLE,
		OTHER,
		UNKNOWN
	}

	/**
	 * The text to insert before the name, plus an optional single-type import to add. The import
	 * is null when none is needed.
	 */
	private record Qualifier(String text, String importName) {
	}

	private static final class Plan {
		final List<Edit> insertions = new ArrayList<>();
		/**
		 * A TreeSet, so the generated import lines come out in sorted order.
		 */
		final Set<String> imports = new TreeSet<>();
	}

	/**
	 * Replaces the range from start (inclusive) to end (exclusive) of the original text. An edit
	 * with start equal to end is a pure insertion.
	 */
	private record Edit(int start, int end, String replacement) {
	}

	/**
	 * Holds the state for rewriting one compilation unit. It is created afresh for each apply
	 * call.
	 */
	private final class Rewrite {
		private final CompilationUnit cu;
		private final String text;
		/**
		 * lineOffsets[n] is the offset of the first character of 1-based line n.
		 */
		private final int[] lineOffsets;
		private final String packageName;
		private final List<StaticImport> imports = new ArrayList<>();
		/**
		 * Identifiers of single-member static imports that could not be resolved. Any occurrence
		 * of such a name keeps every import that supplies it.
		 */
		private final Set<String> unresolvedNames = new HashSet<>();
		/**
		 * Simple name to qualified name for each single-type (non-static) import.
		 */
		private final Map<String, String> typeImports = new HashMap<>();
		/**
		 * Simple names of every type declared in the file, type parameters included.
		 */
		private final Set<String> declaredTypeNames = new HashSet<>();
		private final Set<String> declaredTypeQualifiedNames = new HashSet<>();
		private final Set<String> typeParameterNames = new HashSet<>();
		private final Set<String> variableNames = new HashSet<>();
		private final List<int[]> fences = new ArrayList<>();
		/**
		 * Keyed by node identity, so the members of each scope are collected once per rewrite.
		 */
		private final Map<Node, Map<Kind, Members>> membersCache = new IdentityHashMap<>();
		private final Map<String, Boolean> usedUnqualifiedCache = new HashMap<>();
		private final List<Use> uses = new ArrayList<>();
		/**
		 * Canonical names of member types that must become single-type imports when their static
		 * import is removed.
		 */
		private final Map<StaticImport, Set<String>> memberTypeImports = new IdentityHashMap<>();
		/**
		 * The top-level type chosen for each simple name within one planning pass, so two
		 * different types are never planned under one simple name.
		 */
		private final Map<String, String> plannedSimpleNames = new HashMap<>();

		Rewrite(CompilationUnit cu, String text) {
			this.cu = cu;
			this.text = text;
			this.lineOffsets = lineOffsets(text);
			this.packageName = cu.getPackageDeclaration().map(NodeWithName::getNameAsString).orElse("");
		}

		/**
		 * The order matters. File facts, fences included, come first because isFenced depends on
		 * them. Any fenced import aborts the rewrite, and so does an unresolved on-demand import,
		 * because the names it supplies cannot be known.
		 */
		String apply() {
			collectFileFacts();
			for (ImportDeclaration declaration : cu.getImports()) {
				if (isFenced(declaration)) {
					return text;
				}
			}
			for (ImportDeclaration declaration : cu.getImports()) {
				if (!declaration.isStatic()) {
					continue;
				}
				Optional<StaticImport> resolved = resolveImport(declaration);
				if (resolved.isPresent()) {
					// Excluded imports are still collected, so their names still count in
					// ambiguity decisions; they are only marked to stay.
					resolved.get().keep |= isExcluded(declaration);
					imports.add(resolved.get());
				} else if (declaration.isAsterisk()) {
					return text;
				} else {
					// A single-member import that fails to resolve is remembered by its member
					// name, and its declaration is left in place.
					unresolvedNames.add(declaration.getName().getIdentifier());
				}
			}
			// When every resolved import is kept there is nothing to rewrite.
			if (imports.stream().allMatch(i -> i.keep)) {
				return text;
			}
			// Classification runs before the comment scan and the edit step, because both of them
			// read the keep flags it sets.
			classifyOccurrences();
			keepImportsReferencedInComments();
			return edit();
		}

		private void collectFileFacts() {
			for (ImportDeclaration declaration : cu.getImports()) {
				// Only plain single-type imports are recorded; static, on-demand and module
				// imports are skipped.
				if (!declaration.isStatic() && !declaration.isAsterisk() && !declaration.isModule()) {
					typeImports.put(declaration.getName().getIdentifier(), declaration.getNameAsString());
				}
			}
			for (TypeDeclaration<?> declaration : cu.findAll(TypeDeclaration.class)) {
				declaredTypeNames.add(declaration.getNameAsString());
				declaration.getFullyQualifiedName().ifPresent(declaredTypeQualifiedNames::add);
			}
			for (TypeParameter parameter : cu.findAll(TypeParameter.class)) {
				declaredTypeNames.add(parameter.getNameAsString());
				typeParameterNames.add(parameter.getNameAsString());
			}
			for (VariableDeclarator variable : cu.findAll(VariableDeclarator.class)) {
				variableNames.add(variable.getNameAsString());
			}
			for (Parameter parameter : cu.findAll(Parameter.class)) {
				variableNames.add(parameter.getNameAsString());
			}
			for (TypePatternExpr pattern : cu.findAll(TypePatternExpr.class)) {
				variableNames.add(pattern.getNameAsString());
			}
			for (EnumConstantDeclaration constant : cu.findAll(EnumConstantDeclaration.class)) {
				variableNames.add(constant.getNameAsString());
			}
			for (Pattern fence : FENCES) {
				Matcher matcher = fence.matcher(text);
				while (matcher.find()) {
					fences.add(new int[] { matcher.start(), matcher.end() });
				}
			}
		}

		/**
		 * For import static a.B.*, the exclusion a.B.*, the exclusion a.B, or an excluded member
		 * a.B.m whose name m occurs in the file all keep it. For import static a.B.m, the
		 * exclusions a.B.m, a.B.* or a.B keep it.
		 */
		private boolean isExcluded(ImportDeclaration declaration) {
			String name = declaration.getNameAsString();
			if (declaration.isAsterisk()) {
				return excludes.contains(name + ".*") || excludes.contains(name) || usesExcludedMember(name);
			}
			String type = declaration.getName().getQualifier().map(Name::asString).orElse("");
			return excludes.contains(name) || excludes.contains(type + ".*") || excludes.contains(type);
		}

		/**
		 * An exclusion a.B.m yields the member m. Exclusions with a further dot, such as a.B.C.m,
		 * and the wildcard form are skipped. Any SimpleName with that identifier counts, whatever
		 * it refers to.
		 */
		private boolean usesExcludedMember(String type) {
			for (String exclude : excludes) {
				String member = exclude.startsWith(type + ".") ? exclude.substring(type.length() + 1) : "";
				if (!member.isEmpty() && !member.contains(".") && !member.equals("*")
					&& cu.findAll(SimpleName.class).stream().anyMatch(name -> name.getIdentifier().equals(member))) {
					return true;
				}
			}
			return false;
		}

		private boolean isFenced(Node node) {
			if (fences.isEmpty()) {
				return false;
			}
			// A node without a position gets offset -1 and is treated as fenced. Otherwise it is
			// fenced when it begins inside a fence's range, start included and end excluded.
			int begin = node.getBegin().map(this::offset).orElse(-1);
			for (int[] fence : fences) {
				if (begin < 0 || fence[0] <= begin && begin < fence[1]) {
					return true;
				}
			}
			return false;
		}

		private Optional<StaticImport> resolveImport(ImportDeclaration declaration) {
			// For an on-demand import the whole name is the type, and for a single-member import
			// the type is the qualifier. A name without a qualifier gives an empty type name and
			// is rejected.
			String typeName = declaration.isAsterisk() ? declaration.getNameAsString()
				: declaration.getName().getQualifier().map(Name::asString).orElse("");
			if (typeName.isEmpty()) {
				return Optional.empty();
			}
			try {
				SymbolReference<ResolvedReferenceTypeDeclaration> reference = typeSolver.tryToSolveType(typeName);
				if (!reference.isSolved()) {
					return Optional.empty();
				}
				ResolvedReferenceTypeDeclaration type = reference.getCorrespondingDeclaration();
				// A declaration that the solver returns under a qualified name different from the
				// written one is rejected.
				if (!typeName.equals(type.getQualifiedName())) {
					return Optional.empty();
				}
				// Throws for a Lombok-annotated source type, a duplicated class or an unresolvable
				// ancestor. The catch below turns that into an unresolved import.
				requireCompleteAncestry(type, new HashSet<>());
				StaticImport staticImport = new StaticImport(declaration, type);
				collectMembers(staticImport);
				if (!declaration.isAsterisk()) {
					String member = declaration.getName().getIdentifier();
					staticImport.retainOnly(member);
					// A single-member import whose member is not importable from this file is
					// treated as unresolved.
					if (!staticImport.suppliesAnything(member)) {
						return Optional.empty();
					}
				}
				return Optional.of(staticImport);
			} catch (RuntimeException e) {
				return Optional.empty();
			}
		}

		private void collectMembers(StaticImport staticImport) {
			ResolvedReferenceTypeDeclaration type = staticImport.type;
			// Declared methods are unioned with all inherited ones, and the LinkedHashSet drops
			// repeats of the same declaration.
			Set<ResolvedMethodDeclaration> methods = new LinkedHashSet<>(type.getDeclaredMethods());
			type.getAllMethods().forEach(usage -> methods.add(usage.getDeclaration()));
			for (ResolvedMethodDeclaration method : methods) {
				ResolvedReferenceTypeDeclaration declaringType = method.declaringType();
				// Instance methods are never importable, but their arities are recorded for the
				// overload check in classifyMethodCall.
				if (!method.isStatic()) {
					if (method.accessSpecifier() != AccessSpecifier.PRIVATE) {
						staticImport.instanceMethods.computeIfAbsent(method.getName(), name -> new ArrayList<>())
							.add(new Arity(method.getNumberOfParams(), method.hasVariadicParameter()));
					}
					continue;
				}
				// A static member is importable when it is public, or when it is not private and
				// its declaring type is in this file's package.
				if (!isImportable(accessOf(method), declaringType)) {
					continue;
				}
				// Static interface methods are not inherited.
				if (!declaringType.isInterface() || declaringType.getQualifiedName().equals(type.getQualifiedName())) {
					staticImport.names.get(Kind.METHOD).add(method.getName());
					staticImport.declaringTypes.computeIfAbsent(method.getName(), name -> new HashSet<>())
						.add(declaringType.getQualifiedName());
				}
			}
			for (ResolvedFieldDeclaration field : type.getAllFields()) {
				// Fields declared in interfaces and annotations are implicitly public static, so
				// they bypass the modifier checks.
				boolean implicitlyPublicStatic = isInterfaceOrAnnotation(field.declaringType());
				if (!field.isStatic() && !implicitlyPublicStatic) {
					continue;
				}
				if (!implicitlyPublicStatic && !isImportable(field.accessSpecifier(), field.declaringType())) {
					continue;
				}
				staticImport.names.get(Kind.FIELD).add(field.getName());
				staticImport.declaringTypes.computeIfAbsent(field.getName(), name -> new HashSet<>())
					.add(field.declaringType().getQualifiedName());
			}
			if (type.isEnum()) {
				for (ResolvedEnumConstantDeclaration constant : type.asEnum().getEnumConstants()) {
					staticImport.names.get(Kind.FIELD).add(constant.getName());
					staticImport.declaringTypes.computeIfAbsent(constant.getName(), name -> new HashSet<>())
						.add(type.getQualifiedName());
					staticImport.enumConstants.add(constant.getName());
				}
			}
			// Member types come from the imported type and every ancestor. Members of interfaces
			// and annotations are implicitly public.
			for (ResolvedReferenceTypeDeclaration owner : withAncestors(type)) {
				for (ResolvedReferenceTypeDeclaration memberType : owner.internalTypes()) {
					if (!isInterfaceOrAnnotation(owner) && !isImportable(accessOf(memberType), owner)) {
						continue;
					}
					staticImport.names.get(Kind.TYPE).add(memberType.getName());
					// The identity comparison limits declaredMemberTypes to types declared on the
					// imported type itself, so an inherited member type maps to no canonical name.
					if (owner == type) {
						staticImport.declaredMemberTypes.put(memberType.getName(), memberType.getQualifiedName());
					}
				}
			}
		}

		/**
		 * Public is importable from anywhere, protected and package-private only from the same
		 * package as this file, and private never. For example, a protected member of p.A is
		 * importable when the file is in package p.
		 */
		private boolean isImportable(AccessSpecifier access, ResolvedTypeDeclaration declaringType) {
			if (access == AccessSpecifier.PUBLIC) {
				return true;
			}
			return access != AccessSpecifier.PRIVATE && packageOf(declaringType).equals(packageName);
		}

		/**
		 * A depth-first walk over the ancestors. The seen set stops revisits through
		 * diamond-shaped hierarchies. A missing ancestor declaration throws from orElseThrow, and
		 * callers treat any of these exceptions as "cannot be sure".
		 */
		private void requireCompleteAncestry(ResolvedReferenceTypeDeclaration type, Set<String> seen) {
			if (!seen.add(type.getQualifiedName())) {
				return;
			}
			// Lombok-generated members exist only after annotation processing.
			if (type.toAst(TypeDeclaration.class).filter(ReplaceStaticImportsFormatterFunc::usesLombok).isPresent()) {
				throw new IllegalStateException("Lombok generates members that JavaParser cannot see");
			}
			if (isOnClasspathTwice(type)) {
				throw new IllegalStateException(type.getQualifiedName() + " is on the classpath twice");
			}
			for (ResolvedReferenceType ancestor : type.getAncestors(false)) {
				requireCompleteAncestry(ancestor.getTypeDeclaration().orElseThrow(), seen);
			}
		}

		private void classifyOccurrences() {
			// Every name any import might supply, together with the unresolved single-member
			// names, selects the occurrences that need attention.
			Set<String> suppliedNames = new HashSet<>(unresolvedNames);
			for (StaticImport staticImport : imports) {
				staticImport.names.values().forEach(suppliedNames::addAll);
			}
			// When a removable on-demand import exists, an unqualified name that nothing else
			// explains might come from it. Such names keep every on-demand import.
			boolean closedWorld = imports.stream().anyMatch(i -> i.declaration.isAsterisk() && !i.keep);
			// The first pass covers SimpleName nodes, meaning expression names, method names and
			// type names.
			for (SimpleName name : cu.findAll(SimpleName.class)) {
				String identifier = name.getIdentifier();
				if (suppliedNames.contains(identifier)) {
					// A fenced occurrence, or one of a name from an unresolved import, cannot be
					// rewritten, so every supplier of that name in any namespace is kept.
					if (unresolvedNames.contains(identifier) || isFenced(name)) {
						keepSuppliersOf(identifier, Kind.values());
					} else {
						classify(name);
					}
				} else if (closedWorld) {
					checkExplained(name);
				}
			}
			// The second pass covers Name nodes, as found in annotations, imports, packages and
			// this/super qualifiers. Only unqualified, leftmost segments are inspected.
			for (Name name : cu.findAll(Name.class)) {
				if (name.getQualifier().isPresent()) {
					continue;
				}
				String identifier = name.getIdentifier();
				if (suppliedNames.contains(identifier)) {
					if (unresolvedNames.contains(identifier) || isFenced(name)) {
						keepSuppliersOf(identifier, Kind.values());
					} else {
						classifyLeftmostName(name);
					}
				} else if (closedWorld && name.getParentNode().orElse(null) instanceof AnnotationExpr annotation
					&& !resolves(annotation)) {
					keepOnDemandImports();
				}
			}
		}

		private void classify(SimpleName name) {
			Node parent = name.getParentNode().orElse(null);
			String identifier = name.getIdentifier();
			// Only the name of an unscoped call is rewritten. A call with a scope is resolved
			// through that receiver or type.
			if (parent instanceof MethodCallExpr call && call.getName() == name) {
				// A receiver or declaring scope resolves through its own type.
				if (call.getScope().isEmpty()) {
					classifyMethodCall(call, identifier);
				}
			} else if (parent instanceof NameExpr nameExpr) {
				classifyExpressionName(nameExpr, identifier);
			} else if (parent instanceof ClassOrInterfaceType type && type.getName() == name) {
				// A type name with a scope is already qualified.
				if (type.getScope().isPresent()) {
					return;
				} else if (isMethodReferenceScope(type) && suppliesField(identifier)) {
					classifyFieldUse(type, identifier);
				} else {
					classifyTypeName(type, identifier);
				}
			} else if (!isDeclarationOrMemberAccess(parent)) {
				keepSuppliersOf(identifier, Kind.values());
			}
		}

		/**
		 * Parents in which the SimpleName is a declared name, a label, an annotation attribute, or
		 * the member side of an access or call, rather than a reference that a static import could
		 * supply.
		 */
		private boolean isDeclarationOrMemberAccess(Node parent) {
			return parent instanceof FieldAccessExpr
				|| parent instanceof MethodCallExpr
				|| parent instanceof ClassOrInterfaceType
				|| parent instanceof MethodDeclaration
				|| parent instanceof ConstructorDeclaration
				|| parent instanceof CompactConstructorDeclaration
				|| parent instanceof AnnotationMemberDeclaration
				|| parent instanceof VariableDeclarator
				|| parent instanceof Parameter
				|| parent instanceof ReceiverParameter
				|| parent instanceof TypeDeclaration
				|| parent instanceof EnumConstantDeclaration
				|| parent instanceof TypeParameter
				|| parent instanceof TypePatternExpr
				|| parent instanceof MemberValuePair
				|| parent instanceof LabeledStmt
				|| parent instanceof BreakStmt
				|| parent instanceof ContinueStmt;
		}

		private void classifyLeftmostName(Name name) {
			// Climbs while the node is the qualifier of its parent Name, to reach the outermost
			// Name. For example, starting at A in A.B.C it ends at A.B.C.
			Node root = name;
			Node parent = root.getParentNode().orElse(null);
			while (parent instanceof Name qualified && qualified.getQualifier().isPresent()
				&& qualified.getQualifier().get() == root) {
				root = parent;
				parent = root.getParentNode().orElse(null);
			}
			if (parent instanceof ImportDeclaration
				|| parent instanceof PackageDeclaration
				|| parent instanceof ModuleDeclaration
				|| (parent != null && parent.findAncestor(ModuleDeclaration.class).isPresent())) {
				// Names in import, package and module declarations are not references to imported
				// members.
				return;
			} else if (parent instanceof AnnotationExpr || parent instanceof SuperExpr || parent instanceof ThisExpr) {
				// An annotation name, or a qualifier such as Outer.this or Outer.super, names a
				// type.
				classifyTypeName(name, name.getIdentifier());
			} else {
				keepSuppliersOf(name.getIdentifier(), Kind.values());
			}
		}

		private void checkExplained(SimpleName name) {
			Node parent = name.getParentNode().orElse(null);
			boolean explained = true;
			// Under the closed-world rule an unscoped call must be a known member, a NameExpr must
			// resolve, and an unscoped type must be declared in the file or resolve. Any other
			// shape counts as explained.
			if (parent instanceof MethodCallExpr call && call.getName() == name && call.getScope().isEmpty()) {
				explained = membership(call, Kind.METHOD, name.getIdentifier()) == Membership.MEMBER;
			} else if (parent instanceof NameExpr nameExpr) {
				explained = resolves(nameExpr);
			} else if (parent instanceof ClassOrInterfaceType type && type.getName() == name && type.getScope().isEmpty()) {
				explained = declaredTypeNames.contains(name.getIdentifier()) || resolves(type);
			}
			if (!explained) {
				keepOnDemandImports();
			}
		}

		/**
		 * Besides direct resolution, this accepts a qualifier that names a visible type, and a
		 * lowercase qualifier of a field access, which may be a package.
		 */
		private boolean resolves(NameExpr nameExpr) {
			try {
				nameExpr.resolve();
				return true;
			} catch (RuntimeException e) {
				// A qualifier may name a type instead of a variable.
				if (isQualifier(nameExpr) && visibleType(context(nameExpr), nameExpr.getNameAsString(), null) != Visible.NOTHING) {
					return true;
				}
				// A lowercase qualifier of a field access may be a package name.
				return nameExpr.getParentNode().orElse(null) instanceof FieldAccessExpr
					&& Character.isLowerCase(nameExpr.getNameAsString().charAt(0));
			}
		}

		private boolean resolves(ClassOrInterfaceType type) {
			try {
				type.resolve();
				return true;
			} catch (RuntimeException e) {
				return false;
			}
		}

		private boolean resolves(AnnotationExpr annotation) {
			try {
				annotation.resolve();
				return true;
			} catch (RuntimeException e) {
				return false;
			}
		}

		private void keepOnDemandImports() {
			for (StaticImport staticImport : imports) {
				if (staticImport.declaration.isAsterisk()) {
					staticImport.keep = true;
				}
			}
		}

		/**
		 * MEMBER means an enclosing class has a method of this name. That method hides the static
		 * import, so the call is left alone. UNKNOWN keeps the imports, and NOT_MEMBER looks for a
		 * single supplier.
		 */
		private void classifyMethodCall(MethodCallExpr call, String name) {
			switch (membership(call, Kind.METHOD, name)) {
				case MEMBER:
					return;
				case UNKNOWN:
					keepSuppliersOf(name, Kind.METHOD);
					return;
				case NOT_MEMBER:
					break;
			}
			Optional<StaticImport> source = onlySupplier(name, Kind.METHOD);
			// An empty result means onlySupplier found the name ambiguous and has already kept the
			// suppliers.
			if (source.isEmpty()) {
				return;
			}
			// An instance overload accepting the same number of arguments keeps the import.
			int arguments = call.getArguments().size();
			boolean instanceOverload = source.get().instanceMethods.getOrDefault(name, List.of()).stream().anyMatch(arity -> arity.accepts(arguments));
			// A qualified call Type.name(...) also considers instance methods, so it could select
			// an instance method or fail where the static import did not. The import is therefore
			// kept.
			if (instanceOverload) {
				keepSuppliersOf(name, Kind.METHOD);
			} else {
				uses.add(new Use(call, name, source.get()));
			}
		}

		private void classifyExpressionName(NameExpr nameExpr, String name) {
			// A bare case label on an enum selector names a constant of the selector's enum, not
			// an imported member. Primitive and non-enum selectors fall through to the ordinary
			// field check.
			if (nameExpr.getParentNode().orElse(null) instanceof SwitchEntry entry && entry.getLabels().contains(nameExpr)) {
				// An unqualified case label on an enum selector names a constant of that enum.
				switch (switchesOnEnum(entry)) {
					case MEMBER:
						return;
					case NOT_MEMBER:
						break;
					case UNKNOWN:
						keepSuppliersOf(name, Kind.values());
						return;
				}
			}
			if (suppliesField(name)) {
				classifyFieldUse(nameExpr, name);
			} else if (imports.stream().anyMatch(i -> i.supplies(Kind.TYPE, name))) {
				// A supplied member type used as the qualifier, as in X in X.m() or X.f, is
				// handled as a type name. Used as a plain expression it is unclear, so its
				// suppliers are kept.
				if (isQualifier(nameExpr)) {
					classifyTypeName(nameExpr, name);
				} else {
					keepSuppliersOf(name, Kind.TYPE);
				}
			}
		}

		private Membership switchesOnEnum(SwitchEntry entry) {
			try {
				// The parent of a SwitchEntry is a switch statement or a switch expression, and
				// both expose their selector.
				Expression selectorExpression = ((SwitchNode) entry.getParentNode().orElseThrow()).getSelector();
				for (NameExpr name : selectorExpression.findAll(NameExpr.class)) {
					// If the selector mentions a loop variable resolved outside its loop, the
					// solver's answer is suspect.
					if (isOutOfScopeLoopVariable(name)) {
						return Membership.UNKNOWN;
					}
				}
				ResolvedType selector = selectorExpression.calculateResolvedType();
				if (selector.isPrimitive()) {
					return Membership.NOT_MEMBER;
				}
				if (selector.isReferenceType()) {
					Optional<ResolvedReferenceTypeDeclaration> declaration = selector.asReferenceType().getTypeDeclaration();
					return declaration.isPresent()
						? declaration.get().isEnum() ? Membership.MEMBER : Membership.NOT_MEMBER
						: Membership.UNKNOWN;
				}
				return Membership.UNKNOWN;
			} catch (RuntimeException e) {
				return Membership.UNKNOWN;
			}
		}

		private boolean isOutOfScopeLoopVariable(NameExpr nameExpr) {
			try {
				return isOutOfScopeLoopVariable(nameExpr.resolve(), nameExpr);
			} catch (RuntimeException e) {
				// Resolution failed, so the declaration cannot be inspected.
				return false;
			}
		}

		/**
		 * Maps the declaration to the node that a for statement or a for-each statement holds. A
		 * VariableDeclarator is lifted to its parent, the variable declaration expression. The
		 * result is true when the occurrence lies outside the loop that declares the variable,
		 * which is the sign of a wrong resolution.
		 */
		private boolean isOutOfScopeLoopVariable(ResolvedValueDeclaration value, Node occurrence) {
			Node declaration = value.toAst().orElse(null);
			if (declaration instanceof VariableDeclarator) {
				declaration = declaration.getParentNode().orElse(null);
			}
			Node variable = declaration;
			Node loop = variable == null ? null : variable.getParentNode().orElse(null);
			boolean loopVariable = loop instanceof ForStmt forStmt
				&& forStmt.getInitialization().stream().anyMatch(init -> init == variable)
				|| loop instanceof ForEachStmt forEach && forEach.getVariable() == variable;
			return loopVariable && !occurrence.isDescendantOf(loop);
		}

		/**
		 * NOT_MEMBER adds a use when a single supplier exists. UNKNOWN keeps suppliers of the name
		 * as field or type. MEMBER, meaning a local, a parameter or an enclosing field, needs no
		 * change.
		 */
		private void classifyFieldUse(Node node, String name) {
			switch (localOrField(node, name)) {
				case NOT_MEMBER:
					onlySupplier(name, Kind.FIELD)
						.ifPresent(source -> uses.add(new Use(node, name, source)));
					return;
				case UNKNOWN:
					keepSuppliersOf(name, Kind.FIELD, Kind.TYPE);
					return;
				case MEMBER:
					return;
			}
		}

		// A later local or pattern variable can shadow the name even when resolution cannot point to it.
		private Membership localOrField(Node node, String name) {
			// MEMBER is also returned when the name resolves to a local or a parameter, since that
			// local shadows the import just as a member would.
			try {
				Optional<? extends ResolvedValueDeclaration> value;
				if (node instanceof NameExpr nameExpr) {
					value = Optional.of(nameExpr.resolve());
				} else {
					SymbolReference<? extends ResolvedValueDeclaration> reference = context(node).solveSymbol(name);
					value = reference.isSolved() ? Optional.of(reference.getCorrespondingDeclaration()) : Optional.empty();
				}
				if (value.isPresent() && !value.get().isField() && !value.get().isEnumConstant()) {
					return isOutOfScopeLoopVariable(value.get(), node) ? Membership.UNKNOWN : Membership.MEMBER;
				}
			} catch (RuntimeException e) {
				// When resolution fails but a non-field variable, parameter or pattern of that
				// name exists in the nearest class scope, the import might be shadowed.
				if (hasLocalNamed(node, name)) {
					return Membership.UNKNOWN;
				}
			}
			// A pattern variable of the same name anywhere in the enclosing body declaration makes
			// the answer UNKNOWN, because its flow scope is not checked.
			boolean patternVariable = node.findAncestor(BodyDeclaration.class)
				.map(body -> body.findAll(TypePatternExpr.class).stream().anyMatch(pattern -> pattern.getNameAsString().equals(name)))
				.orElse(false);
			return patternVariable ? Membership.UNKNOWN : membership(node, Kind.FIELD, name);
		}

		private boolean hasLocalNamed(Node node, String name) {
			// Searches the innermost enclosing class scope, or the whole unit when there is none.
			Node scope = enclosingScopes(node).stream().findFirst().map(EnclosingScope::node).orElse(cu);
			for (VariableDeclarator variable : scope.findAll(VariableDeclarator.class)) {
				if (variable.getNameAsString().equals(name) && !(variable.getParentNode().orElse(null) instanceof FieldDeclaration)) {
					return true;
				}
			}
			for (Parameter parameter : scope.findAll(Parameter.class)) {
				if (parameter.getNameAsString().equals(name)) {
					return true;
				}
			}
			for (TypePatternExpr pattern : scope.findAll(TypePatternExpr.class)) {
				if (pattern.getNameAsString().equals(name)) {
					return true;
				}
			}
			return false;
		}

		private void classifyTypeName(Node node, String name) {
			List<StaticImport> suppliers = imports.stream().filter(i -> i.supplies(Kind.TYPE, name)).toList();
			// Single-member suppliers take precedence over on-demand ones, so only they are
			// considered when any exists.
			if (suppliers.stream().anyMatch(i -> !i.declaration.isAsterisk())) {
				suppliers = suppliers.stream().filter(i -> !i.declaration.isAsterisk()).toList();
			}
			if (suppliers.isEmpty()) {
				return;
			} else if (typeImports.containsKey(name)) {
				return;
			} else if (declaredTypeNames.contains(name)) {
				keepSuppliersOf(name, Kind.TYPE);
				return;
			} else {
				switch (membership(node, Kind.TYPE, name)) {
					case MEMBER:
						return;
					case UNKNOWN:
						keepSuppliersOf(name, Kind.TYPE);
						return;
					case NOT_MEMBER:
						break;
				}
			}
			Set<String> canonicalNames = new HashSet<>();
			for (StaticImport supplier : suppliers) {
				canonicalNames.add(supplier.declaredMemberTypes.getOrDefault(name, ""));
			}
			// Every supplier must map the name to one type declared directly on it. An empty entry
			// comes from an inherited member type and forces the import to stay.
			if (canonicalNames.size() != 1 || canonicalNames.contains("")) {
				keepSuppliersOf(name, Kind.TYPE);
				return;
			}
			// If only on-demand imports supply the name and a same-package type of that name
			// exists, that type is the one visible and nothing is recorded. Otherwise the
			// on-demand imports stay.
			if (suppliers.stream().allMatch(i -> i.declaration.isAsterisk())) {
				if (isSamePackageType(name)) {
					return;
				}
				keepSuppliersOf(name, Kind.TYPE);
				return;
			}
			String canonicalName = canonicalNames.iterator().next();
			// The member type will get a single-type import if its supplier ends up removed.
			for (StaticImport supplier : suppliers) {
				memberTypeImports.computeIfAbsent(supplier, s -> new LinkedHashSet<>()).add(canonicalName);
			}
		}

		private boolean isSamePackageType(String name) {
			try {
				// Resolves packageName.name, or just name in the default package. A resolution
				// failure returns true.
				return typeSolver.tryToSolveType(packageName.isEmpty() ? name : packageName + "." + name).isSolved();
			} catch (RuntimeException e) {
				return true;
			}
		}

		private boolean suppliesField(String name) {
			return imports.stream().anyMatch(i -> i.supplies(Kind.FIELD, name));
		}

		/**
		 * Chooses one import for a name, or keeps every supplier and returns empty. For fields,
		 * single-member suppliers replace on-demand ones when any exists.
		 */
		private Optional<StaticImport> onlySupplier(String name, Kind kind) {
			List<StaticImport> suppliers = imports.stream().filter(i -> i.supplies(kind, name)).toList();
			List<StaticImport> single = suppliers.stream().filter(i -> !i.declaration.isAsterisk()).toList();
			if (kind == Kind.FIELD && !single.isEmpty()) {
				suppliers = single;
			}
			Set<String> types = new HashSet<>();
			suppliers.forEach(i -> types.add(i.type.getQualifiedName()));
			// When all suppliers resolve to one type, a kept supplier is preferred, then a
			// single-member one, then the first in declaration order.
			if (types.size() == 1) {
				List<StaticImport> candidates = suppliers;
				return candidates.stream().filter(i -> i.keep).findFirst()
					.or(() -> candidates.stream().filter(i -> !i.declaration.isAsterisk()).findFirst())
					.or(() -> Optional.of(candidates.get(0)));
			}
			Set<String> declaringTypes = new HashSet<>();
			// A supplier without a declaring-type entry contributes "?", which pushes the set
			// above one element.
			suppliers.forEach(i -> declaringTypes.addAll(i.declaringTypes.getOrDefault(name, Set.of("?"))));
			// A member inherited by several imported types from one declarer goes to the import of
			// that declarer. For example, with import static a.A.* and import static b.B.*, where
			// B extends A and A declares FOO, FOO goes to a.A.
			if (declaringTypes.size() == 1) {
				String declaringType = declaringTypes.iterator().next();
				for (StaticImport supplier : suppliers) {
					if (supplier.type.getQualifiedName().equals(declaringType)) {
						return Optional.of(supplier);
					}
				}
			}
			keepSuppliersOf(name, kind);
			return Optional.empty();
		}

		private void keepSuppliersOf(String name, Kind... kinds) {
			for (StaticImport staticImport : imports) {
				for (Kind kind : kinds) {
					if (staticImport.supplies(kind, name)) {
						staticImport.keep = true;
					}
				}
			}
		}

		// Names referenced from comments keep the imports that supply them.
		private void keepImportsReferencedInComments() {
			for (Comment comment : cu.getAllComments()) {
				String content = comment.getContent();
				// Javadoc, Markdown, and line comments whose content starts with "/", as a ///
				// comment does, are also scanned for Markdown links. Other comments are scanned
				// only for doc tags.
				List<Pattern> patterns = comment.isJavadocComment() || comment.isMarkdownComment() || content.startsWith("/")
					? List.of(DOC_REFERENCE, MARKDOWN_REFERENCE)
					: List.of(DOC_REFERENCE);
				for (Pattern pattern : patterns) {
					Matcher matcher = pattern.matcher(content);
					while (matcher.find()) {
						keepSuppliersOf(matcher.group(1), Kind.values());
					}
				}
			}
		}

		/**
		 * Walks the enclosing class scopes from innermost to outermost. In a body scope, a certain
		 * member answers MEMBER, a merely possible one UNKNOWN, and an absent one defers to the
		 * next scope. Header scopes are skipped, except record headers, where components may be
		 * visible. After the walk, any incomplete scope makes the answer UNKNOWN; otherwise it is
		 * NOT_MEMBER.
		 */
		private Membership membership(Node node, Kind kind, String name) {
			boolean complete = true;
			for (EnclosingScope scope : enclosingScopes(node)) {
				Members members = members(scope.node()).get(kind);
				if (!scope.inBody()) {
					if (scope.node() instanceof RecordDeclaration && (members.possible.contains(name) || !members.complete)) {
						return Membership.UNKNOWN;
					}
					continue;
				} else if (members.certain.contains(name)) {
					return Membership.MEMBER;
				} else if (members.possible.contains(name)) {
					return Membership.UNKNOWN;
				}
				complete &= members.complete;
			}
			return complete ? Membership.NOT_MEMBER : Membership.UNKNOWN;
		}

		/**
		 * The list runs from innermost to outermost. Type declarations always appear, with inBody
		 * set, while anonymous class bodies and enum constant bodies appear only when the node
		 * lies inside them.
		 */
		private List<EnclosingScope> enclosingScopes(Node node) {
			List<EnclosingScope> scopes = new ArrayList<>();
			Node child = node;
			for (Node parent = node.getParentNode().orElse(null); parent != null; child = parent, parent = parent.getParentNode().orElse(null)) {
				if (parent instanceof TypeDeclaration<?> declaration) {
					boolean inBody = containsSame(declaration.getMembers(), child)
						|| declaration instanceof EnumDeclaration enumDeclaration && containsSame(enumDeclaration.getEntries(), child);
					scopes.add(new EnclosingScope(parent, inBody));
				} else if (parent instanceof ObjectCreationExpr creation && creation.getAnonymousClassBody().isPresent()) {
					if (containsSame(creation.getAnonymousClassBody().get(), child)) {
						scopes.add(new EnclosingScope(parent, true));
					}
				} else if (parent instanceof EnumConstantDeclaration constant && containsSame(constant.getClassBody(), child)) {
					scopes.add(new EnclosingScope(parent, true));
				}
			}
			return scopes;
		}

		private Map<Kind, Members> members(Node scope) {
			return membersCache.computeIfAbsent(scope, this::collectScopeMembers);
		}

		/**
		 * The scope's own declarations are added after the try block, so even a scope marked
		 * incomplete lists them as certain members.
		 */
		private Map<Kind, Members> collectScopeMembers(Node scope) {
			Map<Kind, Members> members = new EnumMap<>(Kind.class);
			for (Kind kind : Kind.values()) {
				members.put(kind, new Members());
			}
			NodeList<BodyDeclaration<?>> body = new NodeList<>();
			try {
				List<ResolvedReferenceTypeDeclaration> supertypes = new ArrayList<>();
				if (scope instanceof TypeDeclaration<?> declaration) {
					body = declaration.getMembers();
					addImplicitMembers(declaration, members);
					// A Lombok-annotated type has generated members the parser cannot see, so the
					// scope is marked incomplete.
					if (usesLombok(declaration)) {
						throw new IllegalStateException("Lombok generates members that JavaParser cannot see");
					}
					supertypes.addAll(directSupertypes(declaration));
				} else if (scope instanceof ObjectCreationExpr creation) {
					body = creation.getAnonymousClassBody().orElseGet(NodeList::new);
					// An anonymous class takes its supertype from the instantiated type, and
					// Object's methods are added directly.
					supertypes.add(creation.getType().resolve().asReferenceType().getTypeDeclaration().orElseThrow());
					OBJECT_METHODS.forEach(method -> members.get(Kind.METHOD).add(method, true));
				} else {
					// An enum constant body adds no supertypes here, and its only certain members
					// are the ones declared in that body.
					body = ((EnumConstantDeclaration) scope).getClassBody();
				}
				for (ResolvedReferenceTypeDeclaration supertype : supertypes) {
					// An untrustworthy supertype throws here, which marks the whole scope
					// incomplete.
					requireCompleteAncestry(supertype, new HashSet<>());
					addInheritedMembers(supertype, members);
				}
			} catch (RuntimeException e) {
				members.values().forEach(m -> m.complete = false);
			}
			for (BodyDeclaration<?> declaration : body) {
				if (declaration instanceof MethodDeclaration method) {
					members.get(Kind.METHOD).add(method.getNameAsString(), true);
				} else if (declaration instanceof FieldDeclaration field) {
					field.getVariables().forEach(variable -> members.get(Kind.FIELD).add(variable.getNameAsString(), true));
				} else if (declaration instanceof TypeDeclaration<?> type) {
					members.get(Kind.TYPE).add(type.getNameAsString(), true);
				} else if (declaration instanceof AnnotationMemberDeclaration member) {
					members.get(Kind.METHOD).add(member.getNameAsString(), true);
				}
			}
			return members;
		}

		private void addImplicitMembers(TypeDeclaration<?> declaration, Map<Kind, Members> members) {
			// Enums implicitly have their constants, values() and valueOf(). Records have each
			// component as both a field and an accessor method.
			if (declaration instanceof EnumDeclaration enumDeclaration) {
				enumDeclaration.getEntries().forEach(entry -> members.get(Kind.FIELD).add(entry.getNameAsString(), true));
				members.get(Kind.METHOD).add("values", true);
				members.get(Kind.METHOD).add("valueOf", true);
			} else if (declaration instanceof RecordDeclaration record) {
				for (Parameter component : record.getParameters()) {
					members.get(Kind.FIELD).add(component.getNameAsString(), true);
					members.get(Kind.METHOD).add(component.getNameAsString(), true);
				}
			}
			// Interfaces and annotations skip clone and finalize, the two protected Object
			// methods.
			boolean isInterface = declaration instanceof AnnotationDeclaration
				|| declaration instanceof ClassOrInterfaceDeclaration classOrInterface && classOrInterface.isInterface();
			for (String method : OBJECT_METHODS) {
				if (isInterface && (method.equals("clone") || method.equals("finalize"))) {
					continue;
				}
				members.get(Kind.METHOD).add(method, true);
			}
		}

		private List<ResolvedReferenceTypeDeclaration> directSupertypes(TypeDeclaration<?> declaration) {
			List<ClassOrInterfaceType> types = new ArrayList<>();
			List<String> implicit = new ArrayList<>();
			// A class without an extends clause gets no supertype here. Its Object methods come
			// from addImplicitMembers.
			if (declaration instanceof ClassOrInterfaceDeclaration classOrInterface) {
				types.addAll(classOrInterface.getExtendedTypes());
				types.addAll(classOrInterface.getImplementedTypes());
			} else if (declaration instanceof EnumDeclaration enumDeclaration) {
				types.addAll(enumDeclaration.getImplementedTypes());
				implicit.add("java.lang.Enum");
			} else if (declaration instanceof RecordDeclaration record) {
				types.addAll(record.getImplementedTypes());
				implicit.add("java.lang.Record");
			} else if (declaration instanceof AnnotationDeclaration) {
				implicit.add("java.lang.annotation.Annotation");
			}
			List<ResolvedReferenceTypeDeclaration> supertypes = new ArrayList<>();
			for (ClassOrInterfaceType type : types) {
				supertypes.add(type.resolve().asReferenceType().getTypeDeclaration().orElseThrow());
			}
			for (String name : implicit) {
				// solveType throws when an implicit supertype cannot be found, so the scope
				// becomes incomplete.
				supertypes.add(typeSolver.solveType(name));
			}
			return supertypes;
		}

		private void addInheritedMembers(ResolvedReferenceTypeDeclaration supertype, Map<Kind, Members> members) {
			for (MethodUsage method : supertype.getAllMethods()) {
				ResolvedMethodDeclaration declaration = method.getDeclaration();
				// Static interface methods are skipped, because they cannot be called unqualified
				// from an implementing class.
				if (declaration.isStatic() && declaration.declaringType().isInterface()) {
					continue; // Static interface methods are not inherited.
				}
				addInherited(members.get(Kind.METHOD), declaration.getName(), accessOf(declaration), declaration.declaringType());
			}
			List<ResolvedFieldDeclaration> fields = supertype.getAllFields();
			Map<String, Integer> fieldCount = new HashMap<>();
			fields.forEach(candidate -> fieldCount.merge(candidate.getName(), 1, Integer::sum));
			for (ResolvedFieldDeclaration field : fields) {
				AccessSpecifier access = isInterfaceOrAnnotation(field.declaringType()) ? AccessSpecifier.PUBLIC : field.accessSpecifier();
				// A field name that occurs more than once among the supertype's fields may be
				// hidden or ambiguous, so it is recorded only as possible.
				if (fieldCount.get(field.getName()) > 1) {
					members.get(Kind.FIELD).add(field.getName(), false);
					continue;
				}
				addInherited(members.get(Kind.FIELD), field.getName(), access, field.declaringType());
			}
			Map<String, Integer> typeCount = new HashMap<>();
			List<ResolvedReferenceTypeDeclaration> owners = withAncestors(supertype);
			owners.forEach(ownerType -> ownerType.internalTypes().forEach(nestedType -> typeCount.merge(nestedType.getName(), 1, Integer::sum)));
			for (ResolvedReferenceTypeDeclaration owner : owners) {
				for (ResolvedReferenceTypeDeclaration memberType : owner.internalTypes()) {
					AccessSpecifier access = isInterfaceOrAnnotation(owner) ? AccessSpecifier.PUBLIC : accessOf(memberType);
					// Member types with a name repeated across the hierarchy are likewise recorded
					// only as possible.
					if (typeCount.get(memberType.getName()) > 1) {
						members.get(Kind.TYPE).add(memberType.getName(), false);
						continue;
					}
					addInherited(members.get(Kind.TYPE), memberType.getName(), access, owner);
				}
			}
		}

		/**
		 * Public and protected members are added, certain unless they come from a JDK type other
		 * than Object. Package-private members are added only as possible, and only from this
		 * file's package. Private members are dropped. For example, a public field inherited from
		 * a java.util type is possible but not certain.
		 */
		private void addInherited(Members members, String name, AccessSpecifier access, ResolvedTypeDeclaration declaringType) {
			String declaringPackage = packageOf(declaringType);
			// Members inherited from JDK types other than Object are recorded only as possible members.
			boolean fromJdk = jdkPackages().contains(declaringPackage) && !"java.lang.Object".equals(declaringType.getQualifiedName());
			if (access == AccessSpecifier.PUBLIC || access == AccessSpecifier.PROTECTED) {
				members.add(name, !fromJdk);
			} else if (access == AccessSpecifier.NONE && declaringPackage.equals(packageName)) {
				members.add(name, false);
			}
		}

		private String edit() {
			// Planning can mark more imports to keep, so the removed list is computed afterwards.
			Map<StaticImport, Plan> plans = planQualifiers();
			List<StaticImport> removed = imports.stream().filter(i -> !i.keep).toList();
			if (removed.isEmpty()) {
				return text;
			}
			List<Edit> edits = new ArrayList<>();
			Set<String> newImports = new TreeSet<>();
			for (StaticImport staticImport : removed) {
				Plan plan = plans.get(staticImport);
				if (plan != null) {
					edits.addAll(plan.insertions);
					newImports.addAll(plan.imports);
				}
				for (String canonicalName : memberTypeImports.getOrDefault(staticImport, Set.of())) {
					// A member-type import is skipped when the file already has a single-type
					// import of the same canonical name.
					if (!canonicalName.equals(typeImports.get(simpleName(canonicalName)))) {
						newImports.add(canonicalName);
					}
				}
			}
			addImportEdits(removed, newImports, edits);
			// Edits that reach into a fenced region abort the whole rewrite.
			if (touchesFence(edits)) {
				return text;
			}
			return applyEdits(edits);
		}

		/**
		 * Plans qualifiers for every use of a non-kept import. The first use that cannot be
		 * qualified keeps its import, and the pass restarts from scratch, because the planned
		 * names and imports depend on which imports remain. Each restart keeps one more import, so
		 * the loop ends after at most as many restarts as there are imports.
		 */
		private Map<StaticImport, Plan> planQualifiers() {
			while (true) {
				plannedSimpleNames.clear();
				Map<StaticImport, Plan> plans = new IdentityHashMap<>();
				Set<Integer> qualifiedOffsets = new HashSet<>();
				StaticImport failed = null;
				for (Use use : uses) {
					StaticImport source = use.source();
					if (source.keep) {
						continue;
					}
					int offset = use.node().getBegin().map(this::offset).orElse(-1);
					// A node can be recorded more than once; only its first use at a given offset
					// is planned.
					if (!qualifiedOffsets.add(offset)) {
						continue;
					}
					// The raw text at the offset must begin with the name. Otherwise the offsets
					// do not match the source, and the use fails.
					Optional<Qualifier> qualifier = offset >= 0 && text.startsWith(use.name(), offset)
						? qualifier(use)
						: Optional.empty();
					if (qualifier.isEmpty()) {
						failed = source;
						break;
					}
					Plan plan = plans.computeIfAbsent(source, s -> new Plan());
					// The qualifier and a dot are inserted just before the name, so FOO becomes
					// Util.FOO.
					plan.insertions.add(new Edit(offset, offset, qualifier.get().text() + "."));
					if (qualifier.get().importName() != null) {
						plan.imports.add(qualifier.get().importName());
					}
				}
				if (failed == null) {
					return plans;
				}
				failed.keep = true;
			}
		}

		/**
		 * Tries three forms in order. First, a nested type declared in this file, written by its
		 * own simple name. Second, the class name through its top-level type, either already
		 * visible or newly imported. Third, the fully qualified name. For example,
		 * com.x.Util.Inner gives the class name Util.Inner, the simple name Util and the top level
		 * com.x.Util.
		 */
		private Optional<Qualifier> qualifier(Use use) {
			ResolvedReferenceTypeDeclaration type = use.source().type;
			if (!isReachableThroughContainers(type)) {
				return Optional.empty();
			}
			Node node = use.node();
			Context context = context(node);
			// The simple-name form needs a nested type declared in this file whose name is not a
			// type parameter or variable, that is the member type found in scope, and that
			// resolves to exactly itself.
			if (type.containerType().isPresent() && declaredTypeQualifiedNames.contains(type.getQualifiedName())
				&& !typeParameterNames.contains(type.getName()) && noVariableNamed(node, context, type.getName())
				&& isOwnMemberTypeInScope(node, type)
				&& visibleType(context, type.getName(), type.getQualifiedName()) == Visible.EXPECTED) {
				return Optional.of(new Qualifier(type.getName(), null));
			}
			String className = type.getClassName();
			String simple = firstSegment(className);
			String topLevel = type.getPackageName().isEmpty() ? simple : type.getPackageName() + "." + simple;
			// Types in the java.lang package are never given an import here.
			boolean importable = !"java.lang".equals(type.getPackageName());
			if (noVariableNamed(node, context, simple) && noMemberTypeNamed(node, simple)) {
				Visible visible = visibleType(context, simple, topLevel);
				String planned = plannedSimpleNames.get(simple);
				// The class name is used as is when the top-level type is already visible as
				// itself, is not a type parameter, matches this pass's plan, and is the sole
				// candidate.
				if (visible == Visible.EXPECTED && !typeParameterNames.contains(simple) && (planned == null || topLevel.equals(planned))
					&& isUnambiguous(simple, topLevel)) {
					plannedSimpleNames.put(simple, topLevel);
					return Optional.of(new Qualifier(className, null));
				} else if (importable && (visible == Visible.NOTHING || visible == Visible.SHADOWABLE || visible == Visible.EXPECTED)) {
					if (topLevel.equals(planned)) {
						return Optional.of(new Qualifier(className, topLevel));
					} else if (planned == null && canImport(simple)) {
						plannedSimpleNames.put(simple, topLevel);
						return Optional.of(new Qualifier(className, topLevel));
					}
				}
			}
			String fullyQualified = type.getQualifiedName();
			String first = firstSegment(fullyQualified);
			// The fully qualified form needs the first package segment to be free of variables,
			// declared types, member types and visible types, since any of those would be read in
			// place of the package.
			if (!type.getPackageName().isEmpty() && noVariableNamed(node, context, first) && !declaredTypeNames.contains(first)
				&& membership(node, Kind.TYPE, first) == Membership.NOT_MEMBER && visibleType(context, first, null) == Visible.NOTHING) {
				return Optional.of(new Qualifier(fullyQualified, null));
			}
			return Optional.empty();
		}

		/**
		 * A field in a container with the same name as the nested type would obscure Outer.Inner
		 * in qualified access. For example, if Outer has a field named Inner, Outer.Inner.X reads
		 * that field. The walk goes outward through each container, and a failure counts as
		 * unreachable.
		 */
		private boolean isReachableThroughContainers(ResolvedReferenceTypeDeclaration type) {
			try {
				for (ResolvedReferenceTypeDeclaration inner = type, container = inner.containerType().orElse(null);
					container != null; inner = container, container = inner.containerType().orElse(null)) {
					String innerName = inner.getName();
					if (container.getAllFields().stream().anyMatch(field -> field.getName().equals(innerName))) {
						return false;
					}
				}
				return true;
			} catch (RuntimeException e) {
				return false;
			}
		}

		/**
		 * The check is conservative. A name used for any variable in the file, named by an
		 * unresolved import, supplied as a field, present or uncertain as a field member, or
		 * visible as a symbol blocks qualification.
		 */
		private boolean noVariableNamed(Node node, Context context, String name) {
			return !variableNames.contains(name) && !unresolvedNames.contains(name) && !suppliesField(name)
				&& membership(node, Kind.FIELD, name) == Membership.NOT_MEMBER
				&& !isVisibleAsVariable(context, name);
		}

		private boolean noMemberTypeNamed(Node node, String simple) {
			return membership(node, Kind.TYPE, simple) == Membership.NOT_MEMBER;
		}

		/**
		 * The innermost scope that might contain the name must be the very type that declares this
		 * member type. For example, for Outer.Inner the Outer scope matches because Outer plus
		 * ".Inner" equals the qualified name. An incomplete scope answers false.
		 */
		private boolean isOwnMemberTypeInScope(Node node, ResolvedReferenceTypeDeclaration type) {
			String name = type.getName();
			for (EnclosingScope scope : enclosingScopes(node)) {
				Members members = members(scope.node()).get(Kind.TYPE);
				if (!scope.inBody() && !(scope.node() instanceof RecordDeclaration)) {
					continue;
				} else if (!members.complete) {
					// A member type of an unknown supertype may hide the same name in another scope.
					return false;
				} else if (members.possible.contains(name)) {
					return scope.node() instanceof TypeDeclaration<?> declaration
						&& declaration.getFullyQualifiedName().map(outer -> (outer + "." + name).equals(type.getQualifiedName())).orElse(false);
				}
			}
			return false;
		}

		/**
		 * An opposing single-type import rules the name out. A matching import, a type declared in
		 * this file, or one in this file's package is accepted. Otherwise every provider of the
		 * simple name is listed: java.lang, each on-demand type import, and kept on-demand static
		 * imports. Exactly one provider, equal to topLevel, must remain.
		 */
		private boolean isUnambiguous(String simple, String topLevel) {
			if (typeImports.containsKey(simple) && !topLevel.equals(typeImports.get(simple))) {
				return false;
			} else if (topLevel.equals(typeImports.get(simple))
				|| declaredTypeQualifiedNames.contains(topLevel)
				|| packageOfQualified(topLevel).equals(packageName)) {
				return true;
			} else if (!isKnownPackage(packageName)) {
				// The candidate set cannot be enumerated for an unknown package.
				return false;
			}
			Set<String> providers = new HashSet<>();
			addIfType(providers, "java.lang." + simple);
			for (ImportDeclaration declaration : cu.getImports()) {
				if (declaration.isModule()) {
					// Module imports bring in names that are not enumerated here.
					return false;
				} else if (declaration.isAsterisk() && !declaration.isStatic()) {
					String name = declaration.getNameAsString();
					if (!isKnownPackage(name) && !typeSolver.tryToSolveType(name).isSolved()) {
						return false; // Imported star packages must be readable.
					}
					addIfType(providers, name + "." + simple);
				}
			}
			for (StaticImport staticImport : imports) {
				if (staticImport.declaration.isAsterisk() && staticImport.keep && staticImport.supplies(Kind.TYPE, simple)) {
					// An inherited member type contributes "?", which makes the provider set
					// larger than one.
					providers.add(staticImport.declaredMemberTypes.getOrDefault(simple, "?"));
				}
			}
			return providers.size() == 1 && providers.contains(topLevel);
		}

		private void addIfType(Set<String> providers, String name) {
			try {
				SymbolReference<ResolvedReferenceTypeDeclaration> reference = typeSolver.tryToSolveType(name);
				if (reference.isSolved()) {
					providers.add(reference.getCorrespondingDeclaration().getQualifiedName());
				}
			} catch (RuntimeException e) {
				// A failed lookup adds a marker entry, so uncertainty makes the provider set
				// larger than one.
				providers.add("?" + name);
			}
		}

		/**
		 * A new import must not clash with an existing type import, a declared type or type
		 * parameter, an unresolved static name, a single static import of that name, a planned
		 * member-type import, or any unqualified use in the file, which the new import would
		 * capture.
		 */
		private boolean canImport(String simple) {
			if (typeImports.containsKey(simple) || declaredTypeNames.contains(simple) || unresolvedNames.contains(simple)) {
				return false;
			}
			for (StaticImport staticImport : imports) {
				if (!staticImport.declaration.isAsterisk() && staticImport.declaration.getName().getIdentifier().equals(simple)) {
					return false;
				}
			}
			for (Set<String> canonicalNames : memberTypeImports.values()) {
				for (String canonicalName : canonicalNames) {
					if (simpleName(canonicalName).equals(simple)) {
						return false;
					}
				}
			}
			return !usedUnqualified(simple);
		}

		private boolean usedUnqualified(String simple) {
			// Memoized per simple name for this rewrite. It counts expression names, unscoped type
			// names, and unqualified Names outside import and package declarations.
			return usedUnqualifiedCache.computeIfAbsent(simple, s -> {
				for (SimpleName name : cu.findAll(SimpleName.class)) {
					if (name.getIdentifier().equals(s)) {
						Node parent = name.getParentNode().orElse(null);
						if (parent instanceof NameExpr || parent instanceof ClassOrInterfaceType type && type.getScope().isEmpty()) {
							return true;
						}
					}
				}
				for (Name name : cu.findAll(Name.class)) {
					if (name.getQualifier().isEmpty() && name.getIdentifier().equals(s)
						&& name.findAncestor(ImportDeclaration.class).isEmpty()
						&& name.findAncestor(PackageDeclaration.class).isEmpty()) {
						return true;
					}
				}
				return false;
			});
		}

		private Context context(Node node) {
			return JavaParserFactory.getContext(node, typeSolver);
		}

		/**
		 * With expected set to null no result is EXPECTED, so NOTHING means no type of that name
		 * resolves at all.
		 */
		private Visible visibleType(Context context, String simple, String expected) {
			try {
				SymbolReference<ResolvedTypeDeclaration> reference = context.solveType(simple);
				if (!reference.isSolved()) {
					return Visible.NOTHING;
				}
				ResolvedTypeDeclaration declaration = reference.getCorrespondingDeclaration();
				if (declaration.getQualifiedName().equals(expected)) {
					return Visible.EXPECTED;
				}
				boolean topLevel = declaration instanceof ResolvedReferenceTypeDeclaration type && type.containerType().isEmpty();
				// A top-level type can be shadowed by a single-type import; a member type cannot.
				return topLevel ? Visible.SHADOWABLE : Visible.OTHER;
			} catch (RuntimeException e) {
				return Visible.UNKNOWN;
			}
		}

		/**
		 * True when any variable, parameter or field of that name is visible from the context.
		 */
		private boolean isVisibleAsVariable(Context context, String name) {
			try {
				return context.solveSymbol(name).isSolved();
			} catch (RuntimeException e) {
				return true; // Shadowing is unknown, so do not qualify automatically.
			}
		}

		/**
		 * New import lines go after the last import that survives, or replace the first removal
		 * block when none survives. If code follows the last remaining import on its line, the
		 * lines go directly after its semicolon, starting with a newline.
		 */
		private void addImportEdits(List<StaticImport> removed, Set<String> newImports, List<Edit> edits) {
			Set<ImportDeclaration> removedDeclarations = Collections.newSetFromMap(new IdentityHashMap<>());
			removed.forEach(r -> removedDeclarations.add(r.declaration));
			ImportDeclaration lastRemaining = null;
			for (ImportDeclaration declaration : cu.getImports()) {
				if (!removedDeclarations.contains(declaration)) {
					lastRemaining = declaration;
				}
			}
			StringBuilder importLines = new StringBuilder();
			for (String newImport : newImports) {
				importLines.append("import ").append(newImport).append(";\n");
			}
			List<int[]> blocks = removalBlocks(removed);
			if (!newImports.isEmpty()) {
				if (lastRemaining == null) {
					// The first block is both deleted and replaced with the import lines, so it is
					// taken out of the plain deletions.
					int[] first = blocks.remove(0);
					edits.add(new Edit(first[0], first[1], importLines.toString()));
				} else {
					// End positions are inclusive, so adding 1 gives the offset just past the
					// semicolon.
					int end = offset(lastRemaining.getEnd().orElseThrow()) + 1;
					int newline = text.indexOf('\n', end);
					String rest = text.substring(end, newline < 0 ? text.length() : newline).strip();
					if (rest.isEmpty() || rest.startsWith("//")) {
						int afterLast = lineEnd(end);
						edits.add(new Edit(afterLast, afterLast, importLines.toString()));
					} else {
						edits.add(new Edit(end, end, "\n" + importLines.toString().stripTrailing()));
					}
				}
			}
			for (int[] block : blocks) {
				// Each remaining block is deleted, possibly together with one blank line after it.
				edits.add(new Edit(block[0], withFollowingBlankLine(block), ""));
			}
		}

		// Keep one separator when an import block occupies a fully blank-delimited region.
		private int withFollowingBlankLine(int[] block) {
			// For example, with a blank line, then an import line, then another blank line, the
			// block covers exactly the import line. The extra newline is removed so that just one
			// blank line remains.
			boolean wholeLines = block[0] > 0 && text.charAt(block[0] - 1) == '\n' && text.charAt(block[1] - 1) == '\n';
			boolean blankBefore = block[0] >= 2 && text.charAt(block[0] - 2) == '\n';
			boolean blankAfter = block[1] < text.length() && text.charAt(block[1]) == '\n';
			return wholeLines && blankBefore && blankAfter ? block[1] + 1 : block[1];
		}

		/**
		 * An import that stands alone on its line, with only whitespace before and nothing or a //
		 * comment after, is removed with its whole line, trailing comment included. Otherwise only
		 * the declaration and the spaces and tabs after it go. Ranges are sorted and touching ones
		 * merged, so consecutive import lines form one block.
		 */
		private List<int[]> removalBlocks(List<StaticImport> removed) {
			List<int[]> ranges = new ArrayList<>();
			for (StaticImport staticImport : removed) {
				int begin = offset(staticImport.declaration.getBegin().orElseThrow());
				int end = offset(staticImport.declaration.getEnd().orElseThrow()) + 1;
				int lineStart = text.lastIndexOf('\n', begin - 1) + 1;
				int newline = text.indexOf('\n', end);
				int contentEnd = newline < 0 ? text.length() : newline;
				String rest = text.substring(end, contentEnd).strip();
				if (text.substring(lineStart, begin).isBlank() && (rest.isEmpty() || rest.startsWith("//"))) {
					ranges.add(new int[] { lineStart, newline < 0 ? text.length() : newline + 1 });
				} else {
					int after = end;
					while (after < contentEnd && (text.charAt(after) == ' ' || text.charAt(after) == '\t')) {
						after++;
					}
					ranges.add(new int[] { begin, after });
				}
			}
			ranges.sort(Comparator.comparingInt(candidate -> candidate[0]));
			List<int[]> blocks = new ArrayList<>();
			for (int[] range : ranges) {
				int[] last = blocks.isEmpty() ? null : blocks.get(blocks.size() - 1);
				if (last != null && last[1] == range[0]) {
					last[1] = range[1];
				} else {
					blocks.add(new int[] { range[0], range[1] });
				}
			}
			return blocks;
		}

		private boolean touchesFence(List<Edit> edits) {
			for (Edit edit : edits) {
				for (int[] fence : fences) {
					// An insertion counts only when it lies strictly inside a fence, not on its
					// boundary. A replacement counts when its half-open range overlaps the fence.
					boolean touches = edit.start() == edit.end()
						? fence[0] < edit.start() && edit.start() < fence[1]
						: edit.start() < fence[1] && fence[0] < edit.end();
					if (touches) {
						return true;
					}
				}
			}
			return false;
		}

		private int lineEnd(int offset) {
			int newline = text.indexOf('\n', offset);
			return newline < 0 ? text.length() : newline + 1;
		}

		private String applyEdits(List<Edit> edits) {
			// Sorted by start, then by end. List.sort is stable, so insertions at the same offset
			// keep the order in which they were added.
			edits.sort(Comparator.comparingInt(Edit::start).thenComparingInt(Edit::end));
			List<Edit> merged = new ArrayList<>();
			for (Edit edit : edits) {
				Edit last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
				if (last == null || edit.start() >= last.end()) {
					// Insertions at the same offset are concatenated.
					if (last != null && edit.start() == last.start() && last.start() == last.end()) {
						merged.set(merged.size() - 1, new Edit(edit.start(), edit.end(), last.replacement() + edit.replacement()));
					} else {
						merged.add(edit);
					}
				} else {
					// Overlapping edits throw. apply catches the exception and returns the input
					// unchanged.
					throw new IllegalStateException("overlapping edits");
				}
			}
			StringBuilder result = new StringBuilder(text);
			// The edits are applied from last to first, so earlier offsets stay valid while the
			// text changes.
			for (int i = merged.size() - 1; i >= 0; i--) {
				Edit edit = merged.get(i);
				result.replace(edit.start(), edit.end(), edit.replacement());
			}
			return result.toString();
		}

		private int offset(Position position) {
			return position.line < 1 || position.line >= lineOffsets.length ? -1 : lineOffsets[position.line] + position.column - 1;
		}
	}

	private static boolean usesLombok(TypeDeclaration<?> declaration) {
		CompilationUnit cu = declaration.findCompilationUnit().orElse(null);
		Set<String> lombokNames = new HashSet<>();
		boolean lombokOnDemand = false;
		if (cu != null) {
			for (ImportDeclaration importDeclaration : cu.getImports()) {
				String name = importDeclaration.getNameAsString();
				if (!name.equals("lombok") && !name.startsWith("lombok.")) {
					continue;
				}
				if (importDeclaration.isAsterisk()) {
					lombokOnDemand = true;
				} else {
					lombokNames.add(importDeclaration.getName().getIdentifier());
				}
			}
		}
		for (AnnotationExpr annotation : declaration.findAll(AnnotationExpr.class)) {
			String name = annotation.getNameAsString();
			if (name.startsWith("lombok.") || lombokNames.contains(name) || lombokOnDemand && !name.contains(".")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares by identity. JavaParser's Node.equals is structural, so a look-alike node elsewhere
	 * would otherwise match.
	 */
	private static boolean containsSame(List<? extends Node> nodes, Node node) {
		for (Node element : nodes) {
			if (element == node) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The type itself comes first, followed by every ancestor. A missing ancestor declaration
	 * throws, and callers treat that as failure.
	 */
	private static List<ResolvedReferenceTypeDeclaration> withAncestors(ResolvedReferenceTypeDeclaration type) {
		List<ResolvedReferenceTypeDeclaration> types = new ArrayList<>();
		types.add(type);
		for (ResolvedReferenceType ancestor : type.getAllAncestors()) {
			types.add(ancestor.getTypeDeclaration().orElseThrow());
		}
		return types;
	}

	private static boolean isInterfaceOrAnnotation(ResolvedTypeDeclaration type) {
		return type.isInterface() || type.isAnnotation();
	}

	/**
	 * A type declaration that carries no access information counts as package-private.
	 */
	private static AccessSpecifier accessOf(ResolvedReferenceTypeDeclaration type) {
		return type instanceof HasAccessSpecifier withAccess ? withAccess.accessSpecifier() : AccessSpecifier.NONE;
	}

	/**
	 * An interface method without an access modifier is implicitly public.
	 */
	private static AccessSpecifier accessOf(ResolvedMethodDeclaration method) {
		AccessSpecifier access = method.accessSpecifier();
		return access == AccessSpecifier.NONE && isInterfaceOrAnnotation(method.declaringType()) ? AccessSpecifier.PUBLIC : access;
	}

	/**
	 * A non-reference type declaration, such as a type parameter, has no package and gives the
	 * empty string.
	 */
	private static String packageOf(ResolvedTypeDeclaration type) {
		return type instanceof ResolvedReferenceTypeDeclaration reference ? reference.getPackageName() : "";
	}

	/**
	 * Text before the last dot, so a.b.C gives a.b and a name without a dot gives the empty
	 * default package.
	 */
	private static String packageOfQualified(String qualifiedName) {
		int dot = qualifiedName.lastIndexOf('.');
		return dot < 0 ? "" : qualifiedName.substring(0, dot);
	}

	/**
	 * True when the name is the scope of a call, a field access or a method reference, as X is in
	 * X.m(), X.f and X::m.
	 */
	private static boolean isQualifier(NameExpr nameExpr) {
		Node parent = nameExpr.getParentNode().orElse(null);
		if (parent instanceof MethodCallExpr call) {
			return call.getScope().filter(scope -> scope == nameExpr).isPresent();
		} else if (parent instanceof FieldAccessExpr access) {
			return access.getScope() == nameExpr;
		} else {
			return parent instanceof MethodReferenceExpr reference && reference.getScope() == nameExpr;
		}
	}

	/**
	 * The parser represents the Foo in Foo::bar as a TypeExpr wrapping a ClassOrInterfaceType.
	 */
	private static boolean isMethodReferenceScope(ClassOrInterfaceType type) {
		return type.getParentNode().orElse(null) instanceof TypeExpr typeExpr
			&& typeExpr.getParentNode().orElse(null) instanceof MethodReferenceExpr reference
			&& reference.getScope() == typeExpr;
	}

	/**
	 * Text before the first dot, so a.b.C gives a.
	 */
	private static String firstSegment(String dottedName) {
		int dot = dottedName.indexOf('.');
		return dot < 0 ? dottedName : dottedName.substring(0, dot);
	}

	/**
	 * Text after the last dot, so a.b.C gives C and a name without a dot is returned whole.
	 */
	private static String simpleName(String canonicalName) {
		return canonicalName.substring(canonicalName.lastIndexOf('.') + 1);
	}

	private static int[] lineOffsets(String text) {
		List<Integer> offsets = new ArrayList<>();
		offsets.add(0);
		offsets.add(0);
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				offsets.add(i + 1);
			}
		}
		return offsets.stream().mapToInt(Integer::intValue).toArray();
	}
}
