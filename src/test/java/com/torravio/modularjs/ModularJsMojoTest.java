/*
 * Drives ModularJsMojo end to end against a project rebuilt for each test in a temporary folder.
 * setUp writes one page and the same module tree into both the source webapp and target/WEB3. run
 * sets the mojo's private fields by reflection, in place of Maven's injection, and calls execute.
 * The tests then read back build.js, compressed.js, configChanged.js and the page, always through
 * read, which drops blank lines.
 */
package com.torravio.modularjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import org.apache.maven.plugin.MojoExecutionException;
import org.codehaus.plexus.util.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the build goal on a small project: pages in src/main/webapp, modules in both the source
 * webapp and the exploded target/WEB3, as after the war plugin.
 */
public class ModularJsMojoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Project root for every path the helpers write or read; it sits under a folder named targets.
	 */
	private File base;

	/**
	 * The declared page index; its include.js query names the module the page loads, and the build
	 * rewrites that query.
	 */
	private static final String PAGE = "<head>\n<script src=\"js/include.js?torravio.config\" type=\"text/javascript\"></script>\n</head>\n";

	/** Ends with no newline. */
	private static final String CONFIG = "include(\"torravio.entorno\");\nvar c = 1;\ninclude(\"app.main\");";

	@Before
	public void setUp() throws Exception {
		// "target" also stands elsewhere in the path
		base = tmp.newFolder("targets", "example");
		write("src/main/webapp/index.html", PAGE);
		// Only the target/WEB3 copies are read back as bundles. app.util and app.base include each
		// other, app.main includes app.base a second time after app.util, and app.missing has no
		// file.
		for (String js : new String[] { "src/main/webapp/js/", "target/WEB3/js/" }) {
			write(js + "torravio/config.js", CONFIG);
			write(js + "app/main.js", "var app = {};\n  include(\"app.util\");\ninclude(\"app.view\");\n"
					+ "include(\"app.extra\");\ninclude(\"app.missing\");\ninclude(\"app.base\");\n");
			write(js + "app/util.js", "include(\"app.base\");\napp.util = 1;\n");
			write(js + "app/base.js", "include(\"app.util\");\napp.base = 2;\n");
			write(js + "app/view.js", "app.view = 3;\n");
			write(js + "app/view-mobile.js", "app.view = 4;\n");
			write(js + "app/extra.js", "app.extra = 5;\n");
		}
	}

	@Test
	public void buildInlinesEachModuleOnceAndTakesMobileVariants() throws Exception {
		// app.base comes first because app.util includes it. Its include back to the in-progress
		// app.util vanishes, the later include of app.base adds nothing, app.extra is absent, and
		// app.missing stays a plain include line. The two spaces before app.util's include stay
		// before its inlined text.
		run(base, true, false, false);
		assertEquals("var app = {};\napp.base = 2;\nmodularjs.loaded[\"app.base\"] = true;\n"
				+ "  app.util = 1;\nmodularjs.loaded[\"app.util\"] = true;\n"
				+ "app.view = 3;\nmodularjs.loaded[\"app.view\"] = true;\n"
				+ "include(\"app.missing\");\nmodularjs.loaded[\"app.main\"] = true;\n", read("target/WEB3/js/torravio/build.js"));

		// With isMobile, view-mobile.js replaces app.view under an app.view-mobile marker, and
		// app.base, named in the desktop: filter, is left out.
		run(base, true, false, true);
		String mobile = read("target/WEB3/js/torravio/build.js");
		assertTrue(mobile.contains("app.view = 4;\nmodularjs.loaded[\"app.view-mobile\"] = true;\n"));
		assertFalse(mobile.contains("app.view = 3;"));
		assertFalse(mobile.contains("app.base = 2;"));
	}

	@Test
	public void buildCompressesAndPointsTheDeclaredPageAtTheBundle() throws Exception {
		// baseDirectory may also be the project's target folder
		run(new File(base, "target"), true, true, false);
		// Same order as the plain build with whitespace stripped and the missing include kept. The
		// page under src/main/webapp is still found and pointed at torravio.compressed, although
		// baseDirectory is the target folder.
		assertEquals("var app={};app.base=2;modularjs.loaded[\"app.base\"]=true;app.util=1;modularjs.loaded[\"app.util\"]=true;"
				+ "app.view=3;modularjs.loaded[\"app.view\"]=true;include(\"app.missing\");modularjs.loaded[\"app.main\"]=true;",
				read("target/WEB3/js/torravio/compressed.js"));
		assertTrue(read("src/main/webapp/index.html").contains("src=\"js/include.js?torravio.compressed\""));

		// Restoring the page lets the uncompressed run rewrite the original query, this time to
		// torravio.build.
		write("src/main/webapp/index.html", PAGE);
		run(base, true, false, false);
		assertTrue(read("src/main/webapp/index.html").contains("src=\"js/include.js?torravio.build\""));
	}

	@Test
	public void buildMovesTheEntornoIncludeLastInConfigChanged() throws Exception {
		run(base, true, false, false);
		// The config module with its torravio.entorno include moved to the end and a closing
		// newline added; config.js keeps its text.
		assertEquals("var c = 1;\ninclude(\"app.main\");\ninclude(\"torravio.entorno\");\n", read("target/WEB3/js/torravio/configChanged.js"));
		assertEquals(CONFIG, read("target/WEB3/js/torravio/config.js"));
	}

	@Test(expected = MojoExecutionException.class)
	public void buildFailsWithNoExplodedWebapp() throws Exception {
		// execute throws MojoExecutionException, even though src/main/webapp still holds every
		// module.
		FileUtils.deleteDirectory(new File(base, "target"));
		run(base, true, false, false);
	}

	@Test
	public void buildNotActivatedWritesNothing() throws Exception {
		// activated and the other parameters left unset, as Maven leaves them
		ModularJsMojo mojo = new ModularJsMojo();
		set(mojo, "baseDirectory", base);
		// activated stays at its default false, so nothing may be written and the page must stay
		// as written.
		mojo.execute();
		assertFalse(new File(base, "target/WEB3/js/torravio/build.js").exists());
		assertFalse(new File(base, "target/WEB3/js/torravio/configChanged.js").exists());
		assertEquals(PAGE, read("src/main/webapp/index.html"));
	}

	/**
	 * filters entries take the form prefix:module id; declarations name the pages whose include
	 * query is rewritten.
	 */
	private void run(File baseDirectory, boolean activated, boolean compress, boolean isMobile) throws Exception {
		ModularJsMojo mojo = new ModularJsMojo();
		set(mojo, "baseDirectory", baseDirectory);
		set(mojo, "mainModule", "app.main");
		set(mojo, "activated", activated);
		set(mojo, "compress", compress);
		set(mojo, "isMobile", isMobile);
		set(mojo, "testTarget", false);
		set(mojo, "filters", new String[] { "mobile:app.extra", "desktop:app.base" });
		set(mojo, "declarations", new String[] { "index" });
		mojo.execute();
	}

	private static void set(Object mojo, String name, Object value) throws Exception {
		// getDeclaredField sees only fields declared on the mojo's own class, so a wrong name
		// fails with NoSuchFieldException; setAccessible allows setting private fields.
		Field field = mojo.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(mojo, value);
	}

	private void write(String path, String content) throws Exception {
		File file = new File(base, path);
		// Creates missing folders so nested paths such as js/app/main.js can be written.
		file.getParentFile().mkdirs();
		FileUtils.fileWrite(file, content);
	}

	/** The file's text without its blank lines. */
	private String read(String path) throws Exception {
		// (?m)^\s*\n removes each whitespace-only line, so "a\n\n  \nb" reads as "a\nb";
		// indentation on lines with text is kept.
		return FileUtils.fileRead(new File(base, path)).replaceAll("(?m)^\\s*\n", "");
	}
}
