package us.syroria.mojo.eclipselink;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import org.apache.maven.artifact.DependencyResolutionRequiredException;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;

/**
 * Mojo that generates the create and drop DDL scripts of one persistence unit
 * by running {@link DDLGenerator} over the project's runtime classpath.
 * @goal generate-ddl
 * @phase process-classes
 * @requiresDependencyResolution runtime
 */
public class EclipselinkDDLMojo extends AbstractMojo
{

    /**
     * The main Maven project.
     *
     * @parameter property="project"
     * @required
     * @readonly
     */
    private MavenProject mavenProject;

    /**
     * Name of the persistence unit in META-INF/persistence.xml.
     *
     * @parameter property="eclipselink.unitName"
     * @required
     */
    private String unitName;

    /**
     * The directory to put the DDL files into.
     *
     * @parameter property="eclipselink.outputDir" default-value="${project.build.directory}"
     */
    private File outputDir;

    /**
     * The file to contain the create DDL.
     *
     * @parameter property="eclipselink.createFile"
     */
    private String createFile;

    /**
     * The file to contain the drop DDL.
     *
     * @parameter property="eclipselink.deleteFile"
     */
    private String deleteFile;

    /**
     * The JDBC driver class name.
     *
     * @parameter property="eclipselink.jdbcDriver"
     */
    private String jdbcDriver;

    /**
     * The JDBC URL.
     *
     * @parameter property="eclipselink.jdbcUrl"
     */
    private String jdbcUrl;

    /**
     * The username for the JDBC connection.
     *
     * @parameter property="eclipselink.jdbcUser"
     */
    private String jdbcUser;

    /**
     * The password for the JDBC connection.
     *
     * @parameter property="eclipselink.jdbcPassword"
     */
    private String jdbcPassword;

    /**
     * Runs the DDL generator for the persistence unit and waits for it.
     *
     * @throws MojoExecutionException
     */
    public void execute()
            throws MojoExecutionException {

        try {
            // This list includes the project's output directory and, because the goal asks for
            // runtime dependency resolution, its resolved jars.
            List<String> elements = this.mavenProject.getRuntimeClasspathElements();
            URL[] urls = new URL[elements.size()];

            for (int i = 0; i < urls.length; i++) {
                urls[i] = new File(elements.get(i)).toURI().toURL();
            }

            // The plugin's loader is the parent and is asked first, so a class present in both
            // comes from the plugin. The project's classes and persistence.xml are found only
            // through this loader.
            ClassLoader cl = new URLClassLoader(urls, getClass().getClassLoader());
            DDLGenerator generator = new DDLGenerator(this.unitName, cl);

            // A null field was not configured, so its setter is skipped and the generator keeps
            // its own value.
            if (this.outputDir != null) {
                generator.setOutputDir(this.outputDir);
            }
            if (this.createFile != null) {
                generator.setCreateFile(this.createFile);
            }
            if (this.deleteFile != null) {
                generator.setDeleteFile(this.deleteFile);
            }
            if (this.jdbcDriver != null) {
                generator.setJdbcDriver(this.jdbcDriver);
            }
            if (this.jdbcUrl != null) {
                generator.setJdbcUrl(this.jdbcUrl);
            }
            if (this.jdbcUser != null) {
                generator.setJdbcUser(this.jdbcUser);
            }
            if (this.jdbcPassword != null) {
                generator.setJdbcPassword(this.jdbcPassword);
            }

            //An exception in the generator's thread fails the goal.
            final Throwable[] failure = new Throwable[1];
            // The generator runs on its own thread, so its exceptions never reach this method's
            // catch; the handler stores them instead.
            generator.setUncaughtExceptionHandler((thread, e) -> failure[0] = e);

            generator.start();
            // join returns only after the thread has ended, handler included, so failure[0] is
            // already set here if the thread died of an exception.
            generator.join();

            if (failure[0] != null) {
                throw new MojoExecutionException("DDL generation failed for unit " + this.unitName, failure[0]);
            }
        }
        catch (DependencyResolutionRequiredException | MalformedURLException | InterruptedException e) {
            throw new MojoExecutionException("Error", e);
        }
    }
}
