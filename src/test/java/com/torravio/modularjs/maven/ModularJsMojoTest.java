/*
 * Drives the maven ModularJsMojo over scripts written to a temporary src/main/webapp, with output
 * set to target/WEB3 and no baseDirectory set. run injects input, output, excludeConcat and active
 * by reflection. It also installs a log that records error messages. The tests check those
 * messages and the .build.js, .build-mobile.js and .build.compressed.js files, which are named
 * after each script's module id.
 */
package com.torravio.modularjs.maven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.SystemStreamLog;
import org.codehaus.plexus.util.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the process goal with no baseDirectory, as Maven leaves it unless configured.
 */
public class ModularJsMojoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit creates a new instance for each test method, so this list holds only the current
     * test's errors.
     */
    private final List<String> errors = new ArrayList<String>();

    @Test
    public void processInlinesGuardedModulesAndCompresses() throws Exception {
        // lib.util has a -mobile variant, and lib.skip is excluded from concatenation in the first
        // run.
        write("app/main.js", "var app = {};\ninclude(\"lib.util\");\ninclude(\"lib.skip\");\n");
        write("lib/util.js", "lib.util = 1;\n");
        write("lib/util-mobile.js", "lib.util = 2;\n");
        write("lib/skip.js", "lib.skip = 3;\n");
        File out = run(Arrays.asList("lib.skip"));

        // Each inlined module is wrapped in a guard on modularjs.loaded and marked loaded after
        // it; the excluded lib.skip stays an include line.
        assertEquals("var app = {};\nif (!modularjs.loaded[\"lib.util\"]) {\nlib.util = 1;\n}\n"
                + "modularjs.loaded[\"lib.util\"] = true;\ninclude(\"lib.skip\");\n", read(new File(out, "app.main.build.js")));
        // The mobile build takes util-mobile.js inside the same guard.
        assertTrue(read(new File(out, "app.main.build-mobile.js")).contains("{\nlib.util = 2;\n}"));
        // Compression drops the semicolon before a closing brace, giving lib.util=1}.
        assertEquals("var app={};if(!modularjs.loaded[\"lib.util\"]){lib.util=1}modularjs.loaded[\"lib.util\"]=true;include(\"lib.skip\");",
                read(new File(out, "app.main.build.compressed.js")));
        // the exclusions of one execution do not reach the next
        assertTrue(read(new File(run(null), "app.main.build.js")).contains("lib.skip = 3;"));
    }

    @Test
    public void processFailsOnARecursiveImport() throws Exception {
        // a and b include each other, so execute fails and the message names rec.b.
        write("rec/a.js", "include(\"rec.b\");\n");
        write("rec/b.js", "include(\"rec.a\");\n");
        try {
            run(null);
            fail();
        } catch (MojoExecutionException e) {
            assertEquals("Recursive import of module: rec.b", e.getMessage());
        }
    }

    @Test
    public void processCopiesTheBuildOfABrokenScriptAndBuildsTheOthers() throws Exception {
        // bad.js cannot be parsed. Compressing it logs an error, and its compressed file is a copy
        // of its build, while good.js is still compressed.
        write("bad.js", "var x = function( { ;\n");
        write("good.js", "var good = 1;\n");
        File out = run(null);
        assertTrue(errors.get(0).contains("Cannot compress"));
        assertEquals(read(new File(out, "bad.build.js")), read(new File(out, "bad.build.compressed.js")));
        assertEquals("var good=1;", read(new File(out, "good.build.compressed.js")));
    }

    private File run(List<String> excludeConcat) throws Exception {
        // Every run writes into this folder, so a second run in one test overwrites the first
        // run's files.
        File out = new File(tmp.getRoot(), "target/WEB3");
        ModularJsMojo mojo = new ModularJsMojo();
        set(mojo, "input", new File(tmp.getRoot(), "src/main/webapp"));
        set(mojo, "output", out);
        set(mojo, "excludeConcat", excludeConcat);
        set(mojo, "active", true);
        // Only these two error overloads are captured; other log calls print through
        // SystemStreamLog.
        mojo.setLog(new SystemStreamLog() {
            @Override
            public void error(CharSequence content) {
                errors.add(content.toString());
            }

            @Override
            public void error(Throwable error) {
                errors.add(error.getMessage());
            }
        });
        mojo.execute();
        return out;
    }

    private static void set(Object mojo, String name, Object value) throws Exception {
        // Only fields declared on the mojo's own class are found; setAccessible allows setting
        // private ones.
        Field field = mojo.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(mojo, value);
    }

    private void write(String path, String content) throws Exception {
        File file = new File(tmp.getRoot(), "src/main/webapp/" + path);
        file.getParentFile().mkdirs();
        FileUtils.fileWrite(file, content);
    }

    /** The file's text without its blank lines. */
    private static String read(File file) throws Exception {
        // Whitespace-only lines are removed, so "a\n\nb" reads as "a\nb".
        return FileUtils.fileRead(file).replaceAll("(?m)^\\s*\n", "");
    }
}
