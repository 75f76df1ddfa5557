/*
 * Maven goal that runs the in-place @NotNull instrumentation over the build output directory,
 * bound by default to the process-classes phase after compilation. It can be skipped with
 * notnull.skip and does nothing when the directory is absent. It logs the run summary at info
 * level only when some class was rewritten.
 */
package io.github.dallera.notnull;

import java.io.File;
import java.io.IOException;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

@Mojo(
    name = "instrument",
    defaultPhase = LifecyclePhase.PROCESS_CLASSES,
    threadSafe = true)
public final class InstrumentMojo extends AbstractMojo {

  @Parameter(defaultValue = "${project.build.outputDirectory}", required = true)
  private File classesDirectory;

  @Parameter(property = "notnull.skip", defaultValue = "false")
  private boolean skip;

  @Override
  public void execute() throws MojoExecutionException {
    if (skip) {
      getLog().info("notnull: skipped (notnull.skip=true)");
      return;
    }
    // A missing output directory, as in a module with no compiled classes, is not an error.
    if (classesDirectory == null || !classesDirectory.isDirectory()) {
      getLog().debug("notnull: no classes directory at " + classesDirectory + ", nothing to do");
      return;
    }
    NotNullInstrumenter.Result result;
    try {
      result = NotNullInstrumenter.instrument(classesDirectory.toPath());
    } catch (IOException e) {
      // I/O failures fail the build, naming the directory in the message.
      throw new MojoExecutionException("notnull: cannot instrument " + classesDirectory, e);
    }
    if (result.rewritten() == 0) {
      getLog().debug(result.describe(classesDirectory.toPath()));
    } else {
      getLog().info(result.describe(classesDirectory.toPath()));
    }
  }
}
