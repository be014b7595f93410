package us.syroria.mojo.eclipselink;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.apache.maven.model.Build;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the generate-ddl goal as Maven would, over the test classes and H2 in memory.
 */
public class EclipselinkDDLMojoTest {

    /**
     * Receives the scripts.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The create and drop scripts are written with the entity's table.
     *
     * @throws Exception
     */
    @Test
    public void writesCreateAndDropScripts() throws Exception {
        mojo("test").execute();
        // The table name comes from the entity class Widget.
        assertTrue(read("create.sql").contains("CREATE TABLE WIDGET"));
        assertTrue(read("drop.sql").contains("DROP TABLE WIDGET"));
    }

    /**
     * A unit that persistence.xml lacks fails the goal.
     *
     * @throws Exception
     */
    @Test(expected = MojoExecutionException.class)
    public void unknownUnitFailsTheGoal() throws Exception {
        // The failure arises on the generator's thread and reaches the test through the handler
        // that execute sets.
        mojo("missing").execute();
    }

    /**
     * The goal configured for a unit, its project built into the test classes.
     */
    private EclipselinkDDLMojo mojo(String unitName) throws Exception {
        // A bare project whose output directory is the folder Widget.class was loaded from. With
        // no artifacts, that folder is the whole runtime classpath, and the unit is looked up
        // there.
        MavenProject project = new MavenProject();
        project.setBuild(new Build());
        project.getBuild().setOutputDirectory(
                new File(Widget.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
        EclipselinkDDLMojo mojo = new EclipselinkDDLMojo();
        // Maven injects private fields, so reflection stands in for it here, with name and value
        // pairs. jdbcPassword stays null, so the generator keeps its own.
        Object[] fields = {"mavenProject", project, "unitName", unitName, "outputDir", tmp.getRoot(),
                "createFile", "create.sql", "deleteFile", "drop.sql", "jdbcDriver", "org.h2.Driver",
                "jdbcUrl", "jdbc:h2:mem:test", "jdbcUser", "sa"};
        for (int i = 0; i < fields.length; i += 2) {
            Field field = EclipselinkDDLMojo.class.getDeclaredField((String) fields[i]);
            field.setAccessible(true);
            field.set(mojo, fields[i + 1]);
        }
        return mojo;
    }

    /**
     * The text of a script.
     */
    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()));
    }
}
