package com.dalrevel.pinsafe.installer;

import java.awt.EventQueue;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.Manifest;

/**
 * The class that is launched when this jar is "run".
 */
public final class InstallUpgrade
{
  /**
   * The jar's URL.
   */
  private URL jarUrl;

  /**
   * The version that we found in our manifest.
   */
  private String version;
  
  /**
   * The WAR file details we found in the manifest.
   */
  private String warFile;
  
  /**
   * The main.
   * 
   * @param argv the command line arguments.
   */
  public static void main(String[] argv)
  {
    // All work happens in the constructor; the instance is not kept.
    new InstallUpgrade();
  }

  /**
   * The default constructor.
   */
  private InstallUpgrade()
  {
    // This only works when the class is loaded from a jar, because the cast below needs a jar:
    // URL. Splitting at "!" keeps the jar part, e.g.
    // jar:file:/a/x.jar!/com/.../InstallUpgrade.class becomes jar:file:/a/x.jar!/.
    try
    {
      // Work out the URL of the jar file that contains us. Our manifest is within the jar file.
      jarUrl = new URL(this.getClass().getResource("/" + this.getClass()
        .getCanonicalName().replace(".", "/") + ".class").toString().split("!")[0] + "!/");

      // Get the manifest from the jar file.
      final Manifest manifest = ((JarURLConnection) jarUrl.openConnection()).getManifest();

      if (manifest != null)
      {

        version = manifest.getMainAttributes().getValue("PINsafe-Version");
        warFile = manifest.getMainAttributes().getValue("War-File");
        // The dialog opens only when PINsafe-Version is present. War-File may be null and is
        // passed on as is.
        if (version != null)
        {
          // Display our dialog.
          EventQueue.invokeLater(new Runnable()
          {
            public void run()
            {
              // Created on the event dispatch thread, as Swing requires.
              new InstallerFrame(jarUrl, warFile, version).setVisible(true);
            }
          });
        }
        else
        {
          System.out.println("Missing Version");
        }
      }
      else
      {
        System.out.println("Error trying to read Manifest");
      }
    }
    catch (MalformedURLException x)
    {
      x.printStackTrace();
    }
    catch (IOException x)
    {
      x.printStackTrace();
    }
  }
}
