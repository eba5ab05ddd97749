package com.torravio.modularjs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.maven.plugin.logging.Log;

/**
 * Rewrites the include.js script reference in HTML declaration pages and reorders includes in
 * torravio/config.js.
 */
public class Declarations {

	public Log pluginLog;
	public String targetPath;
	public String targetPathJs;
	public Boolean compress;
	public Utils mjsu = new Utils(pluginLog);
	public String replaceHtmlRefBuild = "        <script src=\"js/include.js?torravio.build\" type=\"text/javascript\"></script>";
	public String replaceHtmlRefCompressed = "        <script src=\"js/include.js?torravio.compressed\" type=\"text/javascript\"></script>";
	/**
	 * Group 1 is the leading whitespace and group 2 the module name. For example, '
	 * include("torravio.entorno");' gives "  " and "torravio.entorno". A trailing \r is allowed.
	 */
	public static final Pattern INCLUDE_REGEX = Pattern.compile("^(\\s*)include\\(['\"](.*)['\"]\\);\r?$");
	/**
	 * Group 1 is the query after include.js?, so src="js/include.js?torravio.config" gives
	 * "torravio.config".
	 */
	private final Pattern REFERENCE_REGEX = Pattern.compile("src=['|\"]js/include.js\\?(.*?)['|\"]");

	public Declarations(Log log, String targetPath, String targetPathJs, Boolean compress) {
		pluginLog = log;
		this.targetPath = targetPath;
		this.targetPathJs = targetPathJs;
		this.compress = compress;
	}

	/**
	 * Set building declarations
	 * 
	 * - all declarations to include.js src declarations (html) --> to a dynamic
	 * declaration to build.js
	 * 
	 * @param basePath
	 * @param declarations
	 */
	public void cambiarDeclaraciones(String basePath, String[] declarations) throws IOException {
		pluginLog.info("== Declaraciones ==");
		File f;
		Boolean change = false;
		int matchLine = 0;
		// Each declaration names an HTML page relative to basePath, without the .html suffix.
		// Pages that do not exist are skipped.
		for (String s : declarations) {
			change = false;
			pluginLog.info("    " + mjsu.filenameHtml(s));
			f = new File(basePath + mjsu.filenameHtml(s));
			if (f.exists()) {
				try {
					BufferedReader br = new BufferedReader(new FileReader(f));
					String line = br.readLine();
					int currentLine = 0;
					while (line != null) {
						currentLine++;
						Matcher m = REFERENCE_REGEX.matcher(line);
						if (m.find()) {
							if (m.group(1).equals("torravio.config")) {
								change = true;
								// Only the last matching line of a page is kept and rewritten.
								matchLine = currentLine;
							}
						}
						line = br.readLine();
					}
					br.close();
					if (change) {
						cambiarDeclaracionComprimido(f, matchLine);
					}
				} catch (IOException e) {
					throw e;
				}
			}
		}
	}

	/**
	 * Replaces the include.js reference at the given line with the build or
	 * compressed reference.
	 * 
	 * @param f
	 * @param nroLinea
	 */
	public void cambiarDeclaracionComprimido(File f, int nroLinea) throws IOException {
		try {
			// read the whole file before it is truncated for writing
			BufferedReader br = new BufferedReader(new FileReader(f));
			List<String> lines = new ArrayList<String>();
			String line = br.readLine();
			while (line != null) {
				lines.add(line);
				line = br.readLine();
			}
			br.close();
			// Opening this stream truncates the file, so every line must already be held in the
			// list.
			OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(f));
			int lineNumber = 0;
			for (String current : lines) {
				lineNumber++;
				// Line numbers are 1-based. A number outside the file rewrites it unchanged apart
				// from line separators.
				if (lineNumber != nroLinea) {
					osw.write(current);
					osw.write(System.getProperty("line.separator"));
				} else {
					if (compress)
						osw.write(replaceHtmlRefCompressed);
					else
						osw.write(replaceHtmlRefBuild);
					osw.write(System.getProperty("line.separator"));
				}
			}
			osw.close();
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Change setting of torravio configuration
	 * 
	 */
	public void cambiarDeclaracionesTorravioConfig() {
		List<String> end = new ArrayList<String>();
		File configJs = new File(targetPathJs + "torravio/config.js");
		// config.js is left as is, and the reordered copy goes to configChanged.js.
		File target = new File(targetPathJs + "torravio/configChanged.js");
		InputStreamReader isr = null;
		OutputStreamWriter osw = null;

		int i;
		StringBuilder strb = new StringBuilder();

		if (configJs.exists()) {
			try {

				osw = new OutputStreamWriter(new FileOutputStream(target));
				isr = new InputStreamReader(new FileInputStream(configJs));

				i = isr.read();

				while (i != -1) {
					// A line ends at either \n or \r, and the text gathered so far is tested as
					// one line.
					if (i == 10 || i == 13) {
						Matcher m = INCLUDE_REGEX.matcher(strb);
						// the torravio.entorno include is moved to the end
						if (m.find() && m.group(2).equals("torravio.entorno")) {
							end.add(strb.toString());
						} else {
							osw.write(strb.toString());
							osw.write(String.format("%n"));
						}
						strb.delete(0, strb.length());
					} else
						strb.append((char) i);
					i = isr.read();
				}
				// The last line may lack a final newline.
				if (strb.length() > 0) {
					Matcher m = INCLUDE_REGEX.matcher(strb);
					if (m.find() && m.group(2).equals("torravio.entorno"))
						end.add(strb.toString());
					else
						osw.write(strb.toString() + String.format("%n"));
				}

				// Moved includes follow all other lines, in their original order.
				for (String e : end)
					osw.write(String.format(e + "%n"));

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (isr != null) {
					try {
						isr.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (osw != null) {
					try {
						osw.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

}
