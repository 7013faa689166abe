package com.dalrevel.pinsafe.server.config;

import com.dalrevel.pinsafe.server.session.LocalSessionManager;
import com.dalrevel.pinsafe.server.session.SessionManager;
import com.dalrevel.pinsafe.server.utility.PathClassLoader;
import com.dalrevel.pinsafe.server.utility.ResourceBundleWrapper;
import com.dalrevel.pinsafe.server.utility.SecurityString;
import com.dalrevel.pinsafe.server.utility.SecurityStringGenerator;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;

import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

/**
 * Class for loading the PINsafe configuration
 * 
 * This class creates and manages available SessionManagers and
 * SecurityStringGenerators which can then be called by other classes.
 * 
 * @see com.dalrevel.pinsafe.server.Startup
 */
@Component
@DependsOn("Startup")
public final class Config {

	/**
	 * The first item in the config.properties file
	 */
	private static final String SECURITY_STRING_GENERATOR = "SECURITY_STRING_GENERATOR";

	/**
	 * The second item in the config.properties file
	 */
	private static final String SESSION_MANAGER = "SESSION_MANAGER";

	/**
	 * Default SecurityStringGenerator class
	 */
	private static final String DEFAULT_SECURITY_STRING_GENERATOR_CLASS = "com.dalrevel.pinsafe.server.utility.SecurityString";
	
	/**
	 * Default SessionManager class
	 */
	private static final String DEFAULT_SESSION_MANAGER_CLASS = "com.dalrevel.pinsafe.server.session.LocalSessionManager";
	
	/**
	 * String to be replaced
	 */
	private static final String OLD_PATH = ".pinsafe.";

	/**
	 * String to replace
	 */
	private static final String NEW_PATH = ".pinsafe.server.";

	private static PathClassLoader pcl;

	/**
	 * A SessionManager instance to keep track of authentication sessions
	 */
	private static SessionManager sm;

	/**
	 * An SecurityStringGenerator instance for static string generation
	 */
	private static SecurityStringGenerator ssg;
	
	/**
	 * PINsafe is valid if set to true
	 */
	private static boolean pinsafeValid = false;

	/**
	 * Performs class name normalization for old config files.
	 * 
	 * @param className SESSION_MANAGER or SECURITY_STRING_GENERATOR
	 * @return Class name with the new path included
	 */
	private static String fixClassName(String className) 
	{
		return className.replace(OLD_PATH, NEW_PATH);
	}
	
	/**
	 * Performs the config file re-write to reflect the new path.
	 * 
	 * @param securityStringGeneratorClass
	 * @param sessionManagerClass
	 */
	private static void fixConfigPropertiesFile(String securityStringGeneratorClass, String sessionManagerClass) 
	{
		String configPath = PathStore.getPath(PathStore.Paths.ConfigPropertiesFile);

		OutputStreamWriter writer = null;
		try
		{
			writer = new OutputStreamWriter(new FileOutputStream(configPath));
			writer.write(String.format("%s = %s\n", SECURITY_STRING_GENERATOR, securityStringGeneratorClass));
			writer.write(String.format("%s = %s\n", SESSION_MANAGER, sessionManagerClass));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (writer != null)
				{
					writer.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Accessor method for SessionManager
	 * @return SessionManager object
	 */
	public static SessionManager getSm() {
		return sm;
	}

	/**
	 * Accessor method for SecurityStringGenerator
	 * @return SecurityStringGenerator object
	 */
	public static SecurityStringGenerator getSsg() {
		return ssg;
	}

	/**
	 * Accessor method for to check that PINsafe is valid
	 * @return pinsafeValid
	 */
	public static boolean isPinsafeValid() {
		return pinsafeValid;
	}

	/**
	 * Loads SecurityStringGenerator and SessionManager classes
	 * 
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	public static void load(ServletContext servletContext) throws IllegalAccessException, InstantiationException
	{
		String configPath = PathStore.getPath(PathStore.Paths.ConfigurationPath);
		System.out.println("Loading configuration from \"" + configPath + "\"...");

		pcl = new PathClassLoader(configPath);
		String sessionManagerClass = null;
		String securityStringGeneratorClass = null;

		try
		{
			ResourceBundleWrapper bundle = new ResourceBundleWrapper(ResourceBundle.getBundle("config", Locale.getDefault(), pcl));
			sessionManagerClass = bundle.getStringOrNull(SESSION_MANAGER);
			securityStringGeneratorClass = bundle.getStringOrNull(SECURITY_STRING_GENERATOR);
		} 
		catch (MissingResourceException e) 
		{
			System.out.println("Failed to load configuration: using defaults");
		}
		
		boolean needsFixing = false;
		if (sessionManagerClass == null)
		{
			sessionManagerClass = DEFAULT_SESSION_MANAGER_CLASS;
			needsFixing = true;
		}
		if (securityStringGeneratorClass == null)
		{
			securityStringGeneratorClass = DEFAULT_SECURITY_STRING_GENERATOR_CLASS;
			needsFixing = true;
		}

		// To start with, the name of the class which is to be instantiated may
		// have old "server"s missing.  If it is missing, we have to do the
		// fix.  If it still doesn't work, fall back to the default in "for sure"
		// case.
		try
		{
			sm = (SessionManager) Class.forName(sessionManagerClass).newInstance();
		}
		catch (ClassNotFoundException e)
		{
			needsFixing = true;
			sessionManagerClass = fixClassName(sessionManagerClass);
			try
			{
				sm = (SessionManager) Class.forName(sessionManagerClass).newInstance();
			}
			catch (ClassNotFoundException e2)
			{
				/*
				 * In the case that the instantiating of the SessionManager
				 * fails fall back to the LocalSessionManager
				 */
				sessionManagerClass = DEFAULT_SESSION_MANAGER_CLASS;
				sm = new LocalSessionManager();
			}
		}

		// This is the same as above code
		try
		{
			ssg = (SecurityStringGenerator) Class.forName(securityStringGeneratorClass).newInstance();
		}
		catch (ClassNotFoundException e)
		{
			needsFixing = true;
			securityStringGeneratorClass = fixClassName(securityStringGeneratorClass);
			try
			{
				ssg = (SecurityStringGenerator) Class.forName(securityStringGeneratorClass).newInstance();
			}
			catch (ClassNotFoundException e1)
			{
				securityStringGeneratorClass = DEFAULT_SECURITY_STRING_GENERATOR_CLASS;
				ssg = new SecurityString();
			}
		}
		
		// config.properties file needs to be fixed?
		if (needsFixing)
		{
			fixConfigPropertiesFile(securityStringGeneratorClass, sessionManagerClass);
		}
	}
	

	/**
	 * Set pinsafeValid to true or false
	 * @param valid Variable to set pinsafeValid
	 */
	public static void setPinsafeValid(boolean valid) {
		pinsafeValid = valid;
	}
	
	/** Constructor for Config class */
	private Config() {}
}
