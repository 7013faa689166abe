/*
 * Holds one process-wide security string generator, which load creates by reading a class name
 * from a "config" resource bundle under the web application's /WEB-INF/conf directory, and which
 * getSsg hands out. All state is static and the constructor is private, so the class is never
 * instantiated. getSsg returns null until load has run, so load must come first.
 */
package com.dalrevel.pinsafe.config;

import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.utility.PathClassLoader;
import com.dalrevel.pinsafe.utility.ResourceBundleWrapper;
import com.dalrevel.pinsafe.utility.SecurityStringGenerator;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;

public final class Config
{
  private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(Config.class);
  
  private static PathClassLoader pathClassLoader;
  
  private static SecurityStringGenerator securityStringGenerator;
  
  /**
   * Returns the configured <code>SecurityStringGenerator</code>.
   * 
   * @return a <code>SecurityStringGenerator</code>
   */
  public static SecurityStringGenerator getSsg()
  {
    LOGGER.debugEntering();
    LOGGER.debugLeaving(securityStringGenerator);
    return securityStringGenerator;
  }
  
  /**
   * Instantiates the security string generator class named in the "config" bundle under /WEB-INF/conf.
   */
  public static void load(ServletContext servletContext) throws ClassNotFoundException, IllegalAccessException, InstantiationException
  {
    LOGGER.debugEntering(servletContext);
    String configPath = servletContext.getRealPath("/WEB-INF/conf");
    // The bundle is looked up through a loader rooted at that real directory, so the properties
    // file comes from there rather than the normal classpath.
    pathClassLoader = new PathClassLoader(configPath);
    ResourceBundleWrapper bundle = new ResourceBundleWrapper(ResourceBundle.getBundle("config", Locale.getDefault(), pathClassLoader));
    Class<?> ssg = Class.forName(bundle.getStringOrNull("SECURITY_STRING_GENERATOR"));
    // The named class needs an accessible no-argument constructor, and the cast throws
    // ClassCastException if it is not a SecurityStringGenerator.
    securityStringGenerator = (SecurityStringGenerator)ssg.newInstance();
    LOGGER.debugLeaving();
  }
  
  private Config()
  {
  }
}
