package com.torravio.modularjs;

import com.yahoo.platform.yui.compressor.JavaScriptCompressor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.maven.plugin.logging.Log;
import org.codehaus.plexus.util.FileUtils;
import org.codehaus.plexus.util.IOUtil;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

/**
 * Imports and builds .js modular files
 */
public class ModularJsBuilder {

    /**
     * Group 1 is the leading whitespace, group 2 the module name; the whole line must be the call,
     * e.g. "  include('a.b');" gives indent "  " and module "a.b".
     */
    private static final Pattern INCLUDE_REGEX = Pattern.compile("^(\\s*)include\\(['\"](.*)['\"]\\);\r?$");

    public static Log log;

    public static final Set<String> EXCLUDE_CONCAT = new HashSet<String>();

    /**
     * Get a file instance from a module name and a rootDir property
     * @param rootDir
     * @param moduleName
     * @param mobile
     * @return
     */
    public static File module2file(File rootDir, String moduleName, boolean mobile) {
        // Example: module "a.b" with mobile set resolves to rootDir/a/b-mobile.js.
        return new File(rootDir, moduleName.replace(".", File.separator)
                + (mobile ? "-mobile" : "")
                + ".js");
    }

    /**
     * Get the module name from a file relative to baseDir
     * @param baseDir
     * @param file
     * @return
     */
    public static String file2module(File baseDir, File file) {
        // Example: rootDir/a/b.js becomes "a.b", the inverse of module2file.
        return baseDir
                .toURI()
                .relativize(file.toURI())
                .getPath()
                .replaceAll(".js$", "")
                .replace("/", ".");
    }

    /**
     * List of included modules
     */
    private List<String> INCLUDED = new LinkedList<String>();

    /**
     * List of currently including modules. Used to stop recursion
     */
    private List<String> INCLUDING = new LinkedList<String>();

    /** Default constructor */
    private ModularJsBuilder() {
    }

    /**
     * Parse a directory into a build directory
     * @param inputDir
     */
    public static void build(File inputDir, File outputDir) throws IOException {
        buildDir(inputDir, outputDir, inputDir);
    }

    private static void buildDir(final File rootDir, File outputDir, final File currentDir) throws IOException {

        // Generated .build.js and .compressed.js files are skipped so they are not processed again
        // as sources.
        for (File file : currentDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory()
                        || (pathname.getName().endsWith(".js")
                        && !pathname.getName().endsWith(".compressed.js")
                        && !pathname.getName().endsWith(".build.js"));
            }
        })) {
            if (file.isDirectory()) {
                buildDir(rootDir, outputDir, file);
            } else {
                // A fresh builder per output keeps INCLUDED and INCLUDING empty, so each build
                // file gets every dependency exactly once.
                new ModularJsBuilder().buildFile(rootDir, outputDir, file, false);
                new ModularJsBuilder().buildFile(rootDir, outputDir, file, true);
            }
        }
    }

    /**
     * Process the requested file (modularjs parsing and compression)
     * @param rootDir
     * @param outputDir
     * @param file Source file
     */
    private void buildFile(File rootDir, File outputDir, File file, boolean mobile) throws IOException {
        StringWriter out = new StringWriter();

        processFile(rootDir, new BufferedReader(new FileReader(file)), out, mobile);

        String compiledJs = out.toString();
        // Output is flat in outputDir, named after the dotted module, e.g. "a.b.build.js".
        File build = new File(outputDir, file2module(rootDir, file) + (mobile ? ".build-mobile.js" : ".build.js"));
        FileWriter buildFw = new FileWriter(build);

        IOUtil.copy(compiledJs, buildFw);
        buildFw.close();

        File compressed = new File(outputDir, file2module(rootDir, file) + (mobile ? ".build.compressed-mobile.js" : ".build.compressed.js"));
        // If compression fails, the uncompressed build is copied instead, so the compressed file
        // always exists.
        try {
            // Munged with YUICompressor's default options; a syntax error ends in an exception.
            JavaScriptCompressor compressor = new JavaScriptCompressor(new StringReader(compiledJs), new ErrorReporter() {
                @Override
                public void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {
                }

                @Override
                public void error(String message, String sourceName, int line, String lineSource, int lineOffset) {
                    throw runtimeError(message, sourceName, line, lineSource, lineOffset);
                }

                @Override
                public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource, int lineOffset) {
                    return new EvaluatorException(message, sourceName, line, lineSource, lineOffset);
                }
            });
            FileWriter compressedFw = new FileWriter(compressed);
            compressor.compress(compressedFw, -1, true, false, false, false);
            compressedFw.close();
        } catch (Exception e) {
            log.error("    [E] Cannot compress " + build.getAbsolutePath() + ": " + e.getLocalizedMessage());
            FileUtils.copyFile(build, compressed);
        }
    }

    /**
     * Parse the 'in' Reader.
     * Search for any include tag and add the requested code.
     * Write the result in the 'out' Writer.
     *
     * @param in
     * @param out
     * @throws IOException
     */
    private void processFile(File rootDir, BufferedReader in, Writer out, boolean mobile) throws IOException {
        processFile(rootDir, in, out, "", mobile);
    }

    /**
     * Parse the 'in' Reader.
     * Search for any include tag and add the requested code.
     * Write the result in the 'out' Writer.
     *
     * @param in
     * @param out
     * @param indent Indent the result with this String
     * @throws IOException
     */
    private void processFile(File rootDir, BufferedReader in, Writer out, String indent, boolean mobile) throws IOException {
        String line;
        while ((line = in.readLine()) != null) {
            Matcher m = INCLUDE_REGEX.matcher(line);
            if (m.find()) {
                String module = m.group(2);
                // A false result means the module was not inlined, so the include line is kept for
                // the runtime loader.
                if (!include(rootDir, out, module, m.group(1), mobile)) {
                    out.write(indent + line);
                }
            } else {
                out.write(indent + line);
            }

            out.write(System.getProperty("line.separator"));

        }
        in.close();
    }

    /**
     * Process an include
     * @param rootDir
     * @param out
     * @param module
     */
    private boolean include(File rootDir, Writer out, String module, String indent, boolean mobile) throws IOException {
        // Already inlined earlier in this output; returning true drops the repeated include line.
        if (INCLUDED.contains(module)) {
            return true;
        }
        // Recorded as included so only the first include line of an excluded module survives;
        // later ones are dropped.
        if (EXCLUDE_CONCAT.contains(module)) {
            INCLUDED.add(module);
            return false;
        }
        // Still being inlined further up the chain, so this is a cycle.
        if (INCLUDING.contains(module)) {
            throw new IOException("Recursive import of module: " + module);
        }

        File moduleFile = module2file(rootDir, module, mobile);

        // Mobile builds fall back to the desktop file when no -mobile variant exists.
        if (mobile) {
            if (!moduleFile.exists()) {
                // Load desktop module (without -mobile)
                moduleFile = module2file(rootDir, module, false);
            }
        }

        if (!moduleFile.exists()) {
            log.debug("    [E] Module " + module + " not found");
            return false;
        }
        INCLUDING.add(module);
        // The runtime guard skips the body if the page already loaded this module by other means.
        out.write("\nif (!modularjs.loaded[\"" + module + "\"]) {\n");

        processFile(rootDir, new BufferedReader(new FileReader(moduleFile)), out, indent, mobile);
        
        out.write("\n}\n");
        // Removed only after its nested includes finish, so cycles through it are still caught.
        INCLUDING.remove(module);
        out.write("\nmodularjs.loaded[\"" + module + "\"] = true;\n");
        INCLUDED.add(module);

        log.debug("    [L] Module " + module + " loaded");

        return true;
    }
}
