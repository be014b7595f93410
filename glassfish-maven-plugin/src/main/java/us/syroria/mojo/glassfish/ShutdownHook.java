package us.syroria.mojo.glassfish;

import org.glassfish.embeddable.Deployer;
import org.glassfish.embeddable.GlassFish;
import org.glassfish.embeddable.GlassFishException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The shutdown hook to be executed while launching an embedded web container.
 */
public class ShutdownHook extends Thread{
    private final GlassFish glassfish;
    private final String deployedWebApp;
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private boolean isShutdown;

    /**
     * Construct the shutdown hook for the webapp.
     * @param gf GlassFish created this jvm.
     * @param deployedWebApp Webapp to be undeployed
     */
    public ShutdownHook(GlassFish gf, String deployedWebApp){
        this.glassfish = gf;
        this.deployedWebApp = deployedWebApp;
        this.isShutdown = false;
    }

    /**
     * Executes a shutdown of the webapp.
     */
    public synchronized void executeHook(){
        if(!this.isShutdown) {
            stopWebApp();
            stopGlassfish();
            isShutdown = true;
        }
    }

    /**
     * Calls executeHook.
     */
    @Override
    public void run() {
        executeHook();
    }

    /**
     * Stops the embedded container, disposing it in the process.
     */
    private void stopGlassfish() {
        try {
            logger.info("Stopping GlassFish.");
            this.glassfish.stop();
            this.glassfish.dispose();
        } catch (GlassFishException e) {
            logger.error("Unable to shutdown glassfish.", e);
        }
    }

    /**
     * Undeploys the webapp.
     */
    private void stopWebApp() {
        try {
            Deployer deployer = this.glassfish.getDeployer();
            deployer.undeploy(this.deployedWebApp, new String[0]);
        } catch (GlassFishException e) {
            logger.error("Unable to undeploy webapp.", e);
        }
    }
}
