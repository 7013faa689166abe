/*
 * User-visible strings for the installer, gathered as constants that the frame and panels refer
 * to. Composite labels embed _PINSAFE, so the product word stays fixed even if the rest is
 * translated.
 */
package com.dalrevel.pinsafe.installer;

public class InstallerLocalisation {
	
	public static final String _PINSAFE = "PINsafe"; // do not localise this word
	public static final String APACHE_TOMCAT_WEBAPPS = "Apache Tomcat Webapps";
	public static final String CHOOSE = "Choose";
	public static final String CONFIGURE_DIRECTORIES = "Configure Directories";
	/**
	 * The blank lines become paragraph breaks in the wrapped, read-only text area on the
	 * directories page.
	 */
	public static final String DIRECTORY_NARRATIVE =
		"Please enter the path to the Tomcat webapps folder and the context " +
		"name for the new install.\n" +
		"\n" +
		"If you are upgrading an existing installation, select Upgrade and " +
		"enter the name of the context you wish to upgrade along with a " +
		"location where the installer can save a backup copy.\n" +
		"\n" + 
		"NOTE: Both install and upgrade WILL FAIL if Tomcat is running; " +
		"you must stop it now if it is.";
	public static final String DONE = "Done";
	public static final String EXISTING_PINSAFE_CONTEXT = "Existing " + _PINSAFE + " Context";
	public static final String GO = "Go";
	public static final String INSTALL = "Install";
	public static final String INSTALL_UPGRADE = "Install/Upgrade";
	public static final String MANIFEST_ERROR = "Error trying to read Manifest";
	public static final String MISSING_VERSION = "Missing Version";
	public static final String NEW_PINSAFE_CONTEXT = "New " + _PINSAFE + " Context";
	public static final String NEXT = "Next";
	public static final String PREVIOUS = "Previous";
	public static final String SAVE_LOCATION = "Save Location";
	public static final String SWIVEL_SECURE = "Swivel Secure";
	public static final String UPGRADE = "Upgrade";

}
