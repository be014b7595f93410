package us.syroria.mojo.eclipselink;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * {@link Thread} responsible for running the EclipseLink persistence provider
 * in a thread.  This thread also generates the DDL for the Persistence Unit
 * this thread belongs to.
 */
public class DDLGenerator extends Thread {

    /**
     * Properties to be used in creating the {@link EntityManagerFactory}
     */
    private final Map<String, Object> properties;
    private final String unitName;

    /**
     * Constructor.
     * 
     * @param unitName Name of the persistence unit
     * @param cl {@link ClassLoader} to use
     */
    public DDLGenerator(String unitName, ClassLoader cl) {
        this.unitName = unitName;
        // Built here so the setters can add to the map; they must be called before start(), since
        // run() reads it on the new thread.
        this.properties = buildProperties();
        // run() executes on this thread, and Persistence looks up persistence.xml and the provider
        // through its context class loader.
        setContextClassLoader(cl);
    }
    
    /**
     * Creates the default properties for our persistence provider
     * @return Properties to use
     */
    private Map<String, Object> buildProperties() {
        Map<String, Object> props = new HashMap<String, Object>();
        
        props.put("javax.persistence.transactionType", "RESOURCE_LOCAL");
        props.put("javax.persistence.jtaDataSource", null);
        props.put("javax.persistence.nonJtaDataSource", null);
        
        //Set validation to none.
        //We're only concerned about generating DDL
        props.put("javax.persistence.validation.mode", "NONE");
        
        //Eclipselink specific properties
        props.put("eclipselink.ddl-generation", "drop-and-create-tables");
        // Scripts are only written to files, not executed against the database.
        props.put("eclipselink.ddl-generation.output-mode", "sql-script");
        
        return props;
    }
    
    

    @Override
    public void run() {
        EntityManagerFactory emf = null;
        
        //Fine because TCCL was set in the constructor
        try {
            emf = Persistence.createEntityManagerFactory(unitName, properties);
            
            EntityManager em = null;
            try {
                // Creating an EntityManager makes EclipseLink deploy the unit, which is when the
                // DDL scripts get written; the manager itself is never used.
                em = emf.createEntityManager();
            } finally {
                if (em != null) {
                    em.close();
                }
            }
        } finally {
            // Stays null if factory creation threw, so there is nothing to close.
            if (emf != null) {
                emf.close();
            }
        }
    }
    
    /**
     * Sets the file to contain the create DDL
     * @param val filename
     */
    public void setCreateFile(String val) {
        properties.put("eclipselink.create-ddl-jdbc-file-name", val);
    }
    
    /**
     * Sets the file containing the delete DDL
     * @param val filename
     */
    public void setDeleteFile(String val) {
        properties.put("eclipselink.drop-ddl-jdbc-file-name", val);
    }
    
    /**
     * Sets the JDBC driver to use
     * @param val JDBC driver name
     */
    public void setJdbcDriver(String val) {
        properties.put("javax.persistence.jdbc.driver", val);
    }
    
    /**
     * Sets the password for the JDBC connection
     * @param val JDBC password
     */
    public void setJdbcPassword(String val) {
        properties.put("javax.persistence.jdbc.password", val);
    }
    
    /**
     * Sets the JDBC URL
     * @param val JDBC URL
     */
    public void setJdbcUrl(String val) {
        properties.put("javax.persistence.jdbc.url", val);
    }
    
    /**
     * Sets the username for the JDBC connection
     * @param val JDBC username
     */
    public void setJdbcUser(String val) {
        properties.put("javax.persistence.jdbc.user", val);
    }

    /**
     * Sets the directory to put the DDL files
     * @param dir Directory
     */
    public void setOutputDir(File dir) {
        if (! dir.exists()) {
            dir.mkdirs();
        }
        
        // The DDL file names are resolved inside this directory; dir must not be null.
        properties.put("eclipselink.application-location", dir.getAbsolutePath());
    }
}
