package com.torravio.modularjs;

import com.yahoo.platform.yui.compressor.YUICompressor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;

/**
 * 
 * Goal which builds the modular JS file.
 * 
 * @goal build
 * 
 */

public class ModularJsMojo extends AbstractMojo {

	/**
	 * Base directory of the project.
	 * 
	 * @parameter expression="${basedir}"
	 */
	private File baseDirectory;

	/**
	 * Main module
	 * 
	 * @parameter expression="${mainModule}"
	 */
	private String mainModule;

	/**
	 * Compress or not the final archive
	 * 
	 * @parameter expression="${compress}"
	 */
	private Boolean compress = false;

	/**
	 * Plugin activated or not
	 * 
	 * @parameter expression="${activated}"
	 */
	private Boolean activated = false;

	/**
	 * Create mobile, true or false
	 * 
	 * @parameter expression="${isMobile}"
	 */
	private Boolean isMobile = false;

	/**
	 * TestTarget or not
	 * 
	 * @parameter expression="${testTarget}"
	 */
	private Boolean testTarget = false;

	/**
	 * Declaration array of modules
	 * 
	 * @parameter expression="${module}"
	 */
	private String[] modules;

	/**
	 * Filters
	 * 
	 * @parameter expression="${filter}"
	 */
	private String[] filters = new String[0];

	/**
	 * Declarations to set build
	 * 
	 * @parameter expression="${declaration}"
	 */
	private String[] declarations = new String[0];

	public static String simpleTargetPath;

	public static String targetPath;

	public static String targetPathJs;

	public static String simpleBasePath;

	public static String basePath;

	public static String basePathJs;

	public List<String> INCLUDED = new ArrayList<String>();

	public List<String> EXCLUDED = new ArrayList<String>();

	public static final Pattern INCLUDE_REGEX = Pattern.compile("^(\\s*)include\\(['\"](.*)['\"]\\);\r?$");

	/**
	 * Does nothing unless activated is true.
	 */
	public void execute() throws MojoExecutionException {

		if (!activated) {
			getLog().info("Plugin no esta activado");
			return;
		}

		simpleTargetPath = baseDirectory.getAbsolutePath();
		// A final "target" folder is removed, so /w/p/target and /w/p both become /w/p/. The
		// paths below are concatenated directly, so this value ends with one separator.
		simpleBasePath = new File(simpleTargetPath.replaceAll("[\\\\/]target$", "")).getAbsolutePath() + File.separator;
		basePath = simpleBasePath + "src/main/webapp/";
		basePathJs = basePath + "js/";

		// With testTarget, module files are read from, and build.js written into, the source
		// webapp tree instead of target/WEB3.
		if (!testTarget) {
			targetPath = simpleBasePath + "target/WEB3/";
			targetPathJs = targetPath + "js/";
		} else {
			targetPath = simpleBasePath + "src/main/webapp/";
			targetPathJs = basePath + "js/";
		}

		try {
			Utils mjsu = new Utils(getLog());
			mjsu.setFilters(filters, EXCLUDED, isMobile);
			File build = new File(targetPathJs + "torravio/build.js");

			Declarations mjsd = new Declarations(getLog(), targetPath, targetPathJs, compress);
			// HTML pages and the config copy are rewritten before build.js is produced.
			mjsd.cambiarDeclaraciones(basePath, declarations);
			mjsd.cambiarDeclaracionesTorravioConfig();

			// build.js is written as UTF-8, while module files are read in the platform default
			// charset.
			OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(build), "UTF-8");

			getLog().info("== Build ==");
			try {
				build(mainModule, osw, "", mjsu);
			} finally {
				osw.close();
			}

			getLog().info("");
			getLog().info("BUILD: " + build.getAbsolutePath());

			InputStreamReader isr = new InputStreamReader(new FileInputStream(build));
			String output = targetPathJs + "torravio/compressed.js";

			if (compress) {
				// compressed.js is produced from the finished build.js, so osw must already be
				// closed.
				YUICompressor.main(new String[] { build.getAbsolutePath(), "-o", output });
				getLog().info("COMPR: " + output);
			}
			isr.close();

		} catch (IOException e) { // FileNotFoundException, UnsupportedEncodingException
			throw new MojoExecutionException(e.getMessage(), e);
		}
	}

	/**
	 * Build each module
	 * 
	 * @param module
	 * @param osw
	 * @param indent
	 * @param utils
	 * @throws IOException
	 */
	public void build(String module, OutputStreamWriter osw, String indent, Utils utils) throws IOException {

		// Exclusion is checked on the name as written, before mobile mapping, so filters must name
		// the plain module.
		if (EXCLUDED.contains(module)) {
			getLog().info("    [E] Module " + module + " EXCLUDED");
			return;
		}

		// mobilizar modulo
		if (isMobile) {
			module = utils.checkMobileModule(module, basePathJs);
		}

		// ya incluido?
		if (INCLUDED.contains(module)) {
			// The duplicate check uses the mapped name, so a module is emitted once however many
			// files include it.
			return;
		}

		// agregar al include

		File moduleFile = new File(targetPathJs + utils.filename(module));
		// Module files are read from targetPathJs, not from the source tree.
		if (moduleFile.exists()) {
			INCLUDED.add(module);
			InputStreamReader isr = new InputStreamReader(new FileInputStream(moduleFile));

			int i;
			StringBuilder strb = new StringBuilder();

			try {
				i = isr.read();
				while (i != -1) {
					char ch = (char) i;
					if (i == 10 || i == 13) {
						Matcher m = INCLUDE_REGEX.matcher(strb);
						if (m.find()) {
							// Nested includes are inlined in place, depth first. The nested
							// module's lines get the include line's own whitespace, which replaces
							// rather than adds to the current indent.
							build(m.group(2), osw, m.group(1), utils);
						} else {
							// If is not matching then write the OS
							// preserving the indentation.
							osw.write(indent + strb.toString() + System.getProperty("line.separator"));
						}
						strb.delete(0, strb.length());
					} else {
						strb.append(ch);
					}

					i = isr.read();
				}

				// Always true here. This flushes the last line even when the file lacks a final
				// newline.
				if (i == -1) {
					Matcher m = INCLUDE_REGEX.matcher(strb);
					if (m.find()) {
						build(m.group(2), osw, m.group(1), utils);
					} else {
						// If is not matching then write the OS
						// preserving the indentation.
						osw.write(indent + strb.toString() + System.getProperty("line.separator"));
					}
					strb.delete(0, strb.length());
				}

				osw.write(String.format("%nmodularjs.loaded[\"" + module + "\"] = true;%n%n"));

				getLog().info("    [L] Module " + module + " loaded");

			} finally {
				isr.close();
			}

		} else {
			// An unresolved module stays as a runtime include call. It is not recorded, so each
			// reference repeats the call.
			osw.write("include(\"" + module + "\");" + System.getProperty("line.separator"));
			getLog().info("    [N] Module " + module + " NOT loaded.");
		}
	}

}
