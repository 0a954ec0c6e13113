/*
 * Loads application configuration, then picks one of two REST packages from the command-line
 * arguments and serves it with Jersey inside an embedded Jetty server. Each recognised argument
 * sets the package, base URI and port in the static fields, and the server is built after the loop
 * from whatever those fields last held. A configuration failure is logged and main returns without
 * starting anything.
 */
package com.pritanor.hsmart;

import java.util.logging.Level;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class.
 *
 */
public class Main {

    static String baseUri = null;
    static String jaxRsPackage = null;
    static int portNo = 0;

    // Main method.
    public static void main(String[] args) throws Exception {
        try {
            // Must run first, because the logged messages and the host and port values below all
            // come from AppConstants.
            AppConstants.loadAppConfig();
            Logger logger = LoggerFactory.getLogger(Main.class);
            boolean isValidArg = false;
            if (args.length > 0) {
                // With several arguments, a later recognised one overwrites the earlier settings,
                // so "SMS_RECEIVER DLR_RECEIVER" serves the DLR package on the DLR port.
                for (String arg : args) {
                    switch (arg) {
                        case "SMS_RECEIVER":
                            isValidArg = true;
                            jaxRsPackage = "com.pritanor.hsmart.smsreceiverserver";
                            baseUri = AppConstants.getHttpProtocol() + "://" + AppConstants.getSmsrecvServerHost() + ":" + AppConstants.getSmsrecvServerPort() + "/";
                            // A non-numeric port raises NumberFormatException, which the
                            // ConfigurationException handler does not catch, so it propagates out
                            // of main.
                            portNo = Integer.parseInt(AppConstants.getSmsrecvServerPort());
                            logger.info(AppConstants.getApplicationCodeMessage("HSMART_GEN_1003"));
                            break;
                        case "DLR_RECEIVER":
                            isValidArg = true;
                            jaxRsPackage = "com.pritanor.hsmart.dlrreceiverserver";
                            baseUri = AppConstants.getHttpProtocol() + "://" + AppConstants.getDlrrecvServerHost() + ":" + AppConstants.getDlrrecvServerPort() + "/";
                            portNo = Integer.parseInt(AppConstants.getDlrrecvServerPort());
                            logger.info(AppConstants.getApplicationCodeMessage("HSMART_GEN_1004"));
                            break;
                        default:
                            // An unrecognised argument is only logged and does not reset
                            // isValidArg, so a valid argument elsewhere in the list still starts
                            // the server.
                            logger.error(AppConstants.getApplicationCodeMessage("HSMART_GEN_1009"));
                            break;
                    }
                }
                if (isValidArg && jaxRsPackage != null) {
                    Server jettyServer = new Server(portNo);
                    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
                    context.setContextPath("/");

                    jettyServer.setHandler(context);

                    ServletHolder jerseyServlet = context.addServlet(
                            ServletContainer.class, "/*");
                    // Init order 0 makes Jetty initialise the Jersey servlet at startup rather
                    // than on the first request.
                    jerseyServlet.setInitOrder(0);

                    // Tells the Jersey Servlet which REST package to load.
                    jerseyServlet.setInitParameter("jersey.config.server.provider.packages",
                            jaxRsPackage);

                    try {
                        System.out.println(String.format("Jersey app started with WADL available at %sapplication.wadl\nHit enter to stop it...",
                                baseUri));
                        jettyServer.start();
                        // join blocks the main thread until the server stops, and the finally
                        // block then releases the server's resources, also when start fails.
                        jettyServer.join();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        jettyServer.destroy();
                    }
                }
            } else {
                logger.error(AppConstants.getApplicationCodeMessage("HSMART_GEN_1008"));
            }
        } catch (ConfigurationException ex) {
            java.util.logging.Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "HSMART application initialization error: " + ex.getMessage(), ex);
        }
    }

}
