/*
 * Drives GlassfishInplaceMojo as Maven would, by setting its private fields through reflection,
 * running execute on a thread of its own and typing into a pipe that stands in for System.in. The
 * first test builds a webapp folder, a classes folder and two jar artifacts. It polls the server
 * until index.html answers, checks what was laid out under the destination, then types X and waits
 * for the goal to end. The second test calls VersionControlFilter directly on folders and on a
 * plain file.
 */
package us.syroria.mojo.glassfish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.DefaultArtifact;
import org.apache.maven.artifact.handler.DefaultArtifactHandler;
import org.apache.maven.project.MavenProject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the inplace-deploy goal as Maven would: one deployment on embedded GlassFish.
 */
public class GlassfishInplaceMojoTest {

    /**
     * Holds the webapp, the overlays, the jars and the destination.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds, deploys and serves the webapp until X is typed, then shuts down.
     *
     * @throws Exception
     */
    @Test
    public void deploysServesAndStopsOnX() throws Exception {
        File webapp = tmp.newFolder("webapp");
        write(webapp, "index.html", "<p>hello inplace</p>");
        write(webapp, "WEB-INF/web.xml", "<web-app xmlns=\"https://jakarta.ee/xml/ns/jakartaee\" version=\"6.0\"/>");
        new File(webapp, "css").mkdir();
        // The .svn folder is there only so the test can check that it is left out of the
        // destination.
        new File(webapp, ".svn").mkdir();
        File classes = tmp.newFolder("classes");
        write(classes, "app.properties", "a=1");
        Set<Artifact> artifacts = new LinkedHashSet<>();
        // One artifact per scope, its scope also used as the artifact id, so compile.jar is
        // expected in WEB-INF/lib and test.jar is not.
        for (String scope : new String[]{Artifact.SCOPE_COMPILE, Artifact.SCOPE_TEST}) {
            Artifact artifact = new DefaultArtifact("test", scope, "1", scope, "jar", null,
                    new DefaultArtifactHandler("jar"));
            // Empty jars are enough, since only their presence is checked.
            artifact.setFile(write(tmp.getRoot(), scope + ".jar", ""));
            artifacts.add(artifact);
        }
        MavenProject project = new MavenProject();
        project.setArtifacts(artifacts);
        int port;
        // Binding port 0 makes the system pick a free port; the socket is closed so that GlassFish
        // can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File destination = new File(tmp.getRoot(), "target/inplace");

        GlassfishInplaceMojo mojo = new GlassfishInplaceMojo();
        // Name and value pairs; each name must match a declared field of the mojo, or
        // getDeclaredField throws NoSuchFieldException.
        Object[] fields = {"mavenProject", project, "destination", destination, "port", port,
                "webappDir", webapp, "classpathItems", new File[]{classes},
                "classpathOverlays", new File[]{write(tmp.getRoot(), "overlay.properties", "b=2")},
                "webinfOverlays", new File[]{write(tmp.getRoot(), "glassfish-web.xml", "<glassfish-web-app/>")},
                "deployParameters", new String[]{"--force=true"}};
        for (int i = 0; i < fields.length; i += 2) {
            java.lang.reflect.Field field = GlassfishInplaceMojo.class.getDeclaredField((String) fields[i]);
            field.setAccessible(true);
            field.set(mojo, fields[i + 1]);
        }

        // The goal is expected to keep serving until X is typed, so a pipe replaces System.in to
        // let the test type it.
        PipedOutputStream keys = new PipedOutputStream();
        InputStream stdin = System.in;
        System.setIn(new PipedInputStream(keys));
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // execute blocks while the server runs, so it gets its own thread, and any Throwable is
        // kept to be asserted on later.
        Thread goal = new Thread(() -> {
            try {
                mojo.execute();
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        try {
            goal.start();
            String body = null;
            // At most 240 tries, 500 ms apart, which is 120 s. The loop stops early once the page
            // is read or if the goal thread has died; an IOException means the server is not up
            // yet.
            for (int i = 0; i < 240 && body == null && goal.isAlive(); i++) {
                Thread.sleep(500);
                try {
                    HttpURLConnection connection = (HttpURLConnection)
                            new URL("http://localhost:" + port + "/inplace/index.html").openConnection();
                    if (connection.getResponseCode() == 200) {
                        body = new String(connection.getInputStream().readAllBytes());
                    }
                } catch (IOException notYet) {
                }
            }
            // Checking the failure first reports why the goal died, rather than only a null body.
            assertNull(failure.get());
            assertEquals("<p>hello inplace</p>", body);

            File webinf = new File(destination, "WEB-INF");
            assertTrue(Files.isSymbolicLink(new File(destination, "css").toPath()));
            assertFalse(new File(destination, ".svn").exists());
            for (String copied : new String[]{"classes/app.properties", "classes/overlay.properties",
                    "glassfish-web.xml", "web.xml", "lib/compile.jar"}) {
                assertTrue(copied, new File(webinf, copied).isFile());
            }
            assertFalse(new File(webinf, "lib/test.jar").exists());

            keys.write("X\n".getBytes());
            keys.flush();
            // Waits at most 120000 ms, which is 2 minutes, for the goal to stop after X.
            goal.join(120000);
            assertFalse(goal.isAlive());
            assertNull(failure.get());
        } finally {
            // Restored even when an assertion fails, so later code does not read from the closed
            // pipe.
            System.setIn(stdin);
            keys.close();
        }
    }

    /**
     * Version control folders are refused; files of those names and other folders are not.
     *
     * @throws IOException
     */
    @Test
    public void filterRefusesOnlyVersionControlFolders() throws IOException {
        VersionControlFilter filter = new VersionControlFilter();
        assertFalse(filter.accept(tmp.newFolder(".svn")));
        assertFalse(filter.accept(tmp.newFolder(".cvs")));
        assertTrue(filter.accept(tmp.newFolder("src")));
        // A plain file named .svn is accepted: only folders of that name are refused.
        assertTrue(filter.accept(write(tmp.newFolder("plain"), ".svn", "")));
    }

    /**
     * Writes a file below a folder, making the folders between.
     */
    private static File write(File dir, String name, String text) throws IOException {
        File file = new File(dir, name);
        // Makes the parent folders for nested names such as WEB-INF/web.xml.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }
}
