/*
 * Maven goal that, unless switched off, resolves the source and output roots under the optional
 * base directory, loads the exclusion list and the Maven log into the builder's static fields, and
 * runs the build. For each script, the builder writes desktop and mobile outputs, with includes
 * inlined, plus compressed copies.
 */
package com.torravio.modularjs.maven;

import com.torravio.modularjs.ModularJsBuilder;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

@Mojo(name = "process",
        defaultPhase = LifecyclePhase.PREPARE_PACKAGE,
        threadSafe = true)
public class ModularJsMojo extends AbstractMojo {

    @Parameter(defaultValue = "${basedir}/src/main/webapp")
    private File input;

    @Parameter(defaultValue = "${project.build.directory}/${project.build.finalName}")
    private File output;

    @Parameter(defaultValue = "")
    private String baseDirectory = "";

    /**
     * Modules listed here are not inlined: the first include line for each stays in the output as
     * written, and later includes of it are dropped.
     */
    @Parameter
    private List<String> excludeConcat;

    @Parameter(defaultValue = "true")
    private Boolean active;

    @Override
    public void execute() throws MojoExecutionException {
        if (!active) {
            getLog().info("Plugin is not active");
            return;
        }
        try {
            File rootDir = new File(input, baseDirectory);

            File outputDir = new File(output, baseDirectory);
            // Outputs are written flat into this directory under dotted module names, so only this
            // directory has to exist.
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }

            // The set and the log are static, so executions in one JVM take turns and each
            // starts from its own exclusions.
            synchronized (ModularJsBuilder.class) {
                ModularJsBuilder.EXCLUDE_CONCAT.clear();
                if (excludeConcat != null) {
                    ModularJsBuilder.EXCLUDE_CONCAT.addAll(excludeConcat);
                }
                ModularJsBuilder.log = getLog();
                ModularJsBuilder.build(rootDir, outputDir);
            }
        } catch (IOException e) {
            // IOExceptions, including recursive imports, fail the Maven build.
            getLog().error(e);
            throw new MojoExecutionException(e.getMessage(), e);
        }
    }

}
