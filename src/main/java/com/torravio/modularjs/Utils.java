package com.torravio.modularjs;

import java.io.File;
import java.util.List;

import org.apache.maven.plugin.logging.Log;

/**
 * ModularJS Utils
 *
 */

public class Utils {

	public Log pluginLog;

	public Utils(Log log) {
		pluginLog = log;
	}

	/**
	 * Get filename for modules
	 * 
	 * @param name
	 * @return
	 */
	public String filename(String name) {
		// For example, "torravio.util.Date" becomes "torravio/util/Date.js" on Unix.
		name = name.replace(".", File.separator) + ".js";
		return name;
	}

	/**
	 * Get filename for declarations
	 * 
	 * @param name
	 * @return
	 */
	public String filenameHtml(String name) {
		name = name + ".html";
		return name;
	}

	/**
	 * Excluded or Included Modules
	 * 
	 * the arguments has that follow sepecification
	 * 
	 * desktop:common
	 * 
	 * @param filters
	 * @param EXCLUDED
	 * @param isMobile
	 */
	public void setFilters(String[] filters, List<String> EXCLUDED, Boolean isMobile) {

		for (String f : filters) {
			// Each filter has the form "type:module". A filter without a colon throws
			// ArrayIndexOutOfBoundsException.
			String[] fSplit = f.split(":");
			String type = fSplit[0];
			String moduleName = fSplit[1];

			// A non-mobile build excludes the mobile modules, and a mobile build the desktop ones.
			if (isMobile == false) {
				if (type.equals("mobile")) {
					EXCLUDED.add(moduleName);
					pluginLog.info("EXCLUDED module: " + moduleName);
				}
			} else {
				if (type.equals("desktop")) {
					EXCLUDED.add(moduleName);
					pluginLog.info("[*] EXCLUDED module: " + moduleName);
				}
			}
		}
	}

	/**
	 * Check if one module has mobile-addendum
	 * 
	 * @param m
	 * @param basePathJs
	 * @return
	 */
	public String checkMobileModule(String m, String basePathJs) {

		// For example, "torravio.util" checks basePathJs + "torravio/util-mobile.js" and, if that
		// file exists, yields "torravio.util-mobile".
		File mobileFile = new File(basePathJs + filename(m).replace(".js", "-mobile.js"));

		if (mobileFile.exists()) {
			m += "-mobile";
		}

		return m;
	}

}
