package us.syroria.mojo.glassfish;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.maven.artifact.Artifact;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.glassfish.embeddable.Deployer;
import org.glassfish.embeddable.GlassFish;
import org.glassfish.embeddable.GlassFishException;
import org.glassfish.embeddable.GlassFishProperties;
import org.glassfish.embeddable.GlassFishRuntime;
import org.glassfish.embeddable.web.ConfigException;
import org.glassfish.embeddable.web.VirtualServer;
import org.glassfish.embeddable.web.WebContainer;
import org.glassfish.embeddable.web.config.VirtualServerConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mojo implementation for exploded maven deployment on an embedded Glassfish server.
 * @goal inplace-deploy
 * @requiresDependencyResolution runtime
 */
public class GlassfishInplaceMojo extends AbstractMojo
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
     * The directory on the file system where we will emulate
     * the application to be deployed in the embedded container.
     *
     * @parameter property="glassfish.destination" default-value="${project.build.directory}/${project.build.finalName}"
     * @required
     */
    private File destination;

    /**
     * The port for the http listener on the embedded container.
     *
     * @parameter property="glassfish.port" default-value="8080"
     */
    private Integer port;

    /**
     * The webapp directory to be used as the exploded webapp being deployed.  Its
     * folders are symbolically linked into the destination, except WEB-INF, whose
     * contents are handled separately.
     *
     * @parameter property="glassfish.webappDir" default-value="${basedir}/src/main/webapp"
     * @required
     */
    private File webappDir;

    /**
     * Classpath items placed into WEB-INF/classes.  For folders in the classpath, the
     * contents of those folders are copied into the WEB-INF/classes folder of the
     * deployment; plain files are copied directly.
     *
     * @parameter property="glassfish.classpathItems" default-value="${project.build.outputDirectory}"
     */
    private File[] classpathItems;

    /**
     * The classpathOverlays which would be added after webapp
     * items.
     *
     * @parameter property="glassfish.classpathOverlays"
     */
    private File[] classpathOverlays;

    /**
     * The overlays which would be copied into WEB-INF after webapp
     * items.
     *
     * @parameter property="glassfish.webapp.overlays"
     */
    private File[] webinfOverlays;

    /**
     * Deploy parameters to be passed into embedded glassfish
     * as an array of Strings
     * @parameter property="glassfish.deployParameters" default-value="--force=true";
     */
    private String[] deployParameters;

    /**
     * The logger instance.
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Filter out the .svn and .cvs folders.
     */
    private final FileFilter versionFilter =
            new VersionControlFilter();


    /**
     * Build the list of jars for the lib folder: the compile and runtime
     * scoped artifacts of the maven project.
     *
     * @return List<File>
     */
    public List<File> buildLib() {

        List<File> result = new ArrayList<>();
        for (Artifact artifact : this.mavenProject.getArtifacts()) {
            // Artifacts with provided, test or system scope, or with no scope, are left out. A
            // test-scoped jar therefore never reaches WEB-INF/lib.
            String scope = artifact.getScope();

            //Only compile and runtime scoped artifacts are included.

            if (
                    "compile".equals(scope) ||
                            "runtime".equals(scope)
                    ) {
                result.add(artifact.getFile());
            }
        }

        return result;

    }

    /**
     * Copy the contents of the directory into the destination
     * directory.
     *
     * @param dir        File
     * @param dest       File
     * @throws IOException
     */
    private void copyContents(File dir, File dest)
            throws IOException {

        // The filter applies at this level only, and a subfolder is copied whole. dir itself is
        // not recreated: dir/a.properties lands as dest/a.properties.
        File[] itemfiles = dir.listFiles(this.versionFilter);
        for (File item : itemfiles) {
            if (item.isDirectory()) {
                FileUtils.copyDirectoryToDirectory(item, dest);
            }
            else {
                FileUtils.copyFileToDirectory(item, dest);
            }
        }
    }

    /**
     * Copy the files into the destination directory.
     *
     * @param files File[]
     * @param dest  File
     * @throws IOException
     */
    private void copyFiles(File[] files, File dest)
            throws IOException {

        if (files != null &&
                files.length > 0) {

            // A null or empty array copies nothing. A folder arrives as a folder of its own name
            // under dest, and a same-named file is overwritten.
            for (File file : files) {

                if (file.isDirectory()) {
                    FileUtils.copyDirectoryToDirectory(file, dest);
                }
                else {
                    FileUtils.copyFileToDirectory(file, dest);
                }

            }
        }
    }

    /**
     * Copy the files and symbolically link the folders of
     * the source WEB-INF folder into the target WEB-INF folder.
     *
     * @param fromWebInf File
     * @param toWebInf   File
     * @throws IOException
     */
    private void copyWebInfContents(File fromWebInf, File toWebInf)
            throws IOException {

        File[] itemfiles = fromWebInf.listFiles(this.versionFilter);

        for (File item : itemfiles) {

            // Folders are linked, so edits in the source show through without a rebuild. Files are
            // copied, so the WEB-INF being built stays a real folder that later steps add to.
            if (item.isDirectory()) {
                String filename = item.getName();
                File lnkfile = new File(toWebInf, filename);

                if (filename.length() > 0) {
                    Files.createSymbolicLink(lnkfile.toPath(),
                            item.toPath());
                }
            }
            else {
                FileUtils.copyFileToDirectory(item, toWebInf);
            }

        }
    }

    /**
     * Build the deployment doc root and deploy it.
     *
     * @param glassfish GlassFish
     * @return the name of the deployed application
     * @throws IOException
     * @throws GlassFishException
     */
    private String deployDocRoot(GlassFish glassfish)
            throws GlassFishException, IOException {

        // The previous tree must go first, because createSymbolicLink fails when the link name
        // already exists and stale copies would otherwise remain.
        if (this.destination.exists()) {
            FileUtils.forceDelete(this.destination);
        }

        FileUtils.forceMkdir(this.destination);

        // WEB-INF is a real folder even when the webapp has none, since classes and lib are made
        // inside it.
        File webinffile = new File(this.destination, "WEB-INF");
        FileUtils.forceMkdir(webinffile);

        File[] webappfiles = this.webappDir.listFiles(this.versionFilter);

        for (File file : webappfiles) {
            String filename = file.getName();

            if (filename.length() > 0) {
                File lnkfile = new File(this.destination, filename);

                // Only WEB-INF is rebuilt item by item. Every other entry, file or folder, becomes
                // a single link.
                if (filename.equals("WEB-INF")) {

                    copyWebInfContents(file, lnkfile);
                }
                else {
                    Files.createSymbolicLink(lnkfile.toPath(),
                            file.toPath());
                }
            }
        }

        File classesfile = new File(webinffile, "classes");
        FileUtils.forceMkdir(classesfile);

        //Copy the classpath items into WEB-INF/classes.
        if (this.classpathItems != null) {

            for (File file : this.classpathItems) {

                if (file.isDirectory()) {
                    copyContents(file,
                            classesfile);
                }
                else {
                    FileUtils.copyFileToDirectory(file,
                            classesfile);
                }
            }

        }

        // Order matters because each copy overwrites same-named files: classpath overlays win over
        // classpath items, and WEB-INF overlays win over the webapp's own WEB-INF files.
        copyFiles(this.classpathOverlays, classesfile);

        copyFiles(this.webinfOverlays, webinffile);

        File libfile = new File(webinffile, "lib");
        FileUtils.forceMkdir(libfile);

        for (File file : buildLib()) {
            FileUtils.copyFileToDirectory(file,
                    libfile);
        }

        Deployer deployer =
                glassfish.getDeployer();

        // The folder is deployed in place. Its name becomes the context root, so target/inplace is
        // served at /inplace.
        return deployer.deploy(this.destination,
                this.deployParameters);
    }

    /**
     * Executes the build process.
     *
     * @throws MojoExecutionException
     */
    public void execute()
            throws MojoExecutionException {

        try {
            final GlassFishProperties gfProps =
                    new GlassFishProperties();

            // Set before newGlassFish, which reads the properties when it creates the server.
            gfProps.setPort("http-listener",
                    this.port);

            GlassFish glassfish =
                    GlassFishRuntime.bootstrap().newGlassFish(gfProps);
            // Registered before start, so a JVM exit while the server runs still reaches the hook.
            ShutdownHook shutdownHook = new ShutdownHook(glassfish, destination.getName());
            Runtime.getRuntime().addShutdownHook(shutdownHook);

            glassfish.start();

            WebContainer webContainer = glassfish.getService(WebContainer.class);

            VirtualServer virtualServer =
                    webContainer.getVirtualServer("server");

            VirtualServerConfig vscfg =
                    virtualServer.getConfig();

            // getConfig gives null when the virtual server has no config of its own.
            if (vscfg == null) {
                vscfg = new VirtualServerConfig();
            }

            //The doc root is built from symbolic links.
            vscfg.setAllowLinking(Boolean.TRUE);

            // Applied before deployment, so the linked doc root is served from the start.
            virtualServer.setConfig(vscfg);

            deployDocRoot(glassfish);

            // Blocks the goal until X or end of input while the server keeps serving.
            waitForKey();

            shutdownHook.executeHook();

        }
        catch (GlassFishException | IOException | ConfigException e) {
            throw new MojoExecutionException("Error", e);
        }
    }

    /**
     * While the gf server is running, we don't want the jvm to exit;
     * just loop and wait for an X from the user.
     *
     * @throws IOException
     */
    private void waitForKey()
            throws IOException {
        // Starts as an empty string so the loop reads at least once.
        String key = "";

        System.out.println("Press X to exit");

        BufferedReader br = null;
        try {
            br =
                    new BufferedReader(new InputStreamReader(System.in));

            //Stop waiting once the input is closed.
            while (key != null && !"X".equals(key)) {
                // readLine gives null at end of input. Only a line that is exactly X stops the
                // wait; x or X with spaces does not.
                key = br.readLine();
            }
        }
        finally {
            if (br != null) {

                try {
                    // A failure to close is ignored, since the wait is already over.
                    br.close();
                }
                catch (IOException ioe) {
                }
            }
        }
    }
}
