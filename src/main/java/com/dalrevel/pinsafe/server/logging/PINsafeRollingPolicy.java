package com.dalrevel.pinsafe.server.logging;

import com.dalrevel.pinsafe.server.config.PathStore;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.log4j.rolling.RollingPolicyBase;
import org.apache.log4j.rolling.RolloverDescription;
import org.apache.log4j.rolling.RolloverDescriptionImpl;
import org.apache.log4j.rolling.helper.ActionBase;
import org.apache.log4j.rolling.helper.FileRenameAction;

/**
 *----------------------------------------------------------------------------
 * A Log4j rolling policy that rolls the log files by date and updates
 * the log file index on each rollover.
 *
 */
public class PINsafeRollingPolicy 
extends RollingPolicyBase 
{

   /**
    * Class to ensure that a log rollover also triggers the log file indexer.
    *
    */
   private static class UpdateIndexAction
   extends ActionBase
   {
   	
      private String filename;
      public UpdateIndexAction(String filename)
      {
      	this.filename = filename;
      }
      
      public boolean execute()
      throws IOException
      {
         LogLoader.getInstance().updateFiles(filename);
         return true;
      }
   } // class UpdateIndexAction
   
   /**
    * Holds the name the active log will be renamed to at the next rollover. It is set from the
    * time of the previous initialise or rollover.
    */
   private String lastFileName = null;
   
   /**
    *------------------------------------------------------------------------
    * Constructor.
    *
    */
   public PINsafeRollingPolicy()
   {
      setFileNamePattern(PathStore.getPath("LogFilePattern"));
   }
   
   /**
    *------------------------------------------------------------------------
    * Activates the options required by the rollover strategy.
    * 
    */
   @Override
   public void activateOptions() 
   {
      super.activateOptions();
      // Without a date converter every rollover would produce the same name and overwrite the last
      // archive.
      if (getDatePatternConverter() == null) {
         throw new IllegalStateException("FileNamePattern [" + getFileNamePattern() + "] does not contain a valid date format specifier");
      }

      long now = System.currentTimeMillis();
      StringBuffer buf = new StringBuffer();
      formatFileName(new Date(now), buf);
      lastFileName = buf.toString();
   }
   
   
   /**
    *------------------------------------------------------------------------
    * Initialises the rollover details.
    * 
    */
   public RolloverDescription initialize(String fileName, boolean append)
      throws SecurityException
   {
      long now = System.currentTimeMillis();
      StringBuffer buf = new StringBuffer();
      formatFileName(new Date(now), buf);
      lastFileName = buf.toString();

         
      // No actions run at startup. Logging carries on in fileName with the given append mode.
      return new RolloverDescriptionImpl(fileName, append, null, null);
   }

   /**
    *------------------------------------------------------------------------
    * Performs the rollover operation.
    * 
    */
   public RolloverDescription rollover(String fileName)
      throws SecurityException 
   {
      // The archive gets the name computed at the previous rollover, so it is dated by the period
      // it holds. The final true renames the file even when it is empty.
      FileRenameAction renameAction = new FileRenameAction(new File(fileName), new File(lastFileName), true);
      // Passed as the asynchronous action, so the index update runs after the rename.
      UpdateIndexAction updateIndexAction = new UpdateIndexAction(lastFileName);
      
      //
      // determine next last rollover file name
      long now = System.currentTimeMillis();
      StringBuffer buf = new StringBuffer();
      formatFileName(new Date(now), buf);
      lastFileName = buf.toString();

      //
      // rollover to nextFileName from initial fileName

      return new RolloverDescriptionImpl(fileName, false, renameAction, updateIndexAction);
   }
}
