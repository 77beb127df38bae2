package garrilor;

import java.io.File;

/**
 *  Manages the temporary work directory. Attributes are static, instances
 *  are only obtained through createInstanceOf.
 */
/*
   @(#) MQMBID sn=p934-L231004.DE su=_D0rCUGK-Ee6-0-1cOGl6kg pn=cmd/tools/com.ibm.mq.tools.ras/src/garrilor/ZipFolder.java
*/
public class ZipFolder
{
  /**
   * Version data
   */
  public static final String SHORT_COPYRIGHT_STRING = "(c) Copyright IBM Corporation 2005, 2008";
  public static final String SCCSID = "@(#) MQMBID sn=p934-L231004.DE su=_D0rCUGK-Ee6-0-1cOGl6kg pn=cmd/tools/com.ibm.mq.tools.ras/src/garrilor/ZipFolder.java";
  public static final String LONG_COPYRIGHT_STRING = "Licensed Materials - Property of IBM 63H9336 (c) Copyright IBM Corp. 2005, 2008. All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

  /**
   *  Name of temporary work directory.
   */
  private static String temp_dir = null;
  /**
   *  Temporary work directory validity flag.
   */
  private static boolean valid = false;
  /**
   *  Temporary work directory creation flag.
   */
  private static boolean created = false;
  /**
   *  Temporary work directory file handle.
   */
  private static File f_td = null;
  /**
   *  Writer for normall output & logging.
   */
  private static Logger logger = null;
  
  /**
   *  Private constructor.
   *
   *  @param td  String name of temp directory.
   */
  private ZipFolder( final String td )
  {
    // Create the temporary work directory if neccessary.
    valid = createTempDir( td );
    // createTempDir works on f_td, which only validateTempDir sets, so validateTempDir must run
    // before createInstanceOf. temp_dir is replaced only on success, and on failure toString and
    // getHandle answer "" and null.
    if( valid ) 
    {
      ZipFolder.temp_dir = td;
    }
    return;
  }
  
  /**
   *  Temp Dir validitiy test method.
   *
   *  @return boolean true on success, false otherwise.
   */
  private static boolean isOk()
  {
    return valid;
  }
  
  /**
   *  Method to register an instance of the ZipFolder container.
   *  @param s String, name of the temp directory
   *
   *  @return ZipFolder instance initialised to new temp dir.
   */
  public static ZipFolder createInstanceOf( final String s )
  {
    /**
     * Create instance of logger.
     */
    if(logger == null)
    {
      logger = Logger.getInstanceOf();
    }//end if
    ZipFolder zf = new ZipFolder( s );
    // All state is static, so every instance reports the same directory and the last call decides
    // validity. A null result means the directory could not be created.
    return isOk() ? zf : null;
  }
  
  /**
   *  toString method for returning directory name.
   *
   *  @return String value of temp directory.
   */
  @Override
  public String toString()
  {
    return isOk() ? temp_dir : "";
  }
  
  /**
   *  Getter method returning handle of temporary work directory.
   *
   *  @return File handle of temp dir or null.
   */
  public File getHandle()
  {
    return isOk() ? f_td : null;
  }
  
  /**
   *  Typically all contents of the temporary work directory must
   *  be deleted before the program ends.
   *
   *  destroy includes a String filter, any file matching the filters value will NOT be deleted
   *
   *  @param filter String value.
  */
  public static void destroy( String filter )
  {
    /**
     * Remove autopd config file
     */
    File theXMLFile = new File( f_td.getPath() + File.separator + "autopdzip" + File.separator + "autopd" + File.separator + "autopd-collection-environment-v2.xml" );    
    // The file goes before its two directories because File.delete only removes empty directories.
    // Anything that resists is retried at JVM exit.
    if( theXMLFile.exists() && !theXMLFile.delete() )
    {
      logger.log( "failed to delete " + theXMLFile.getName(), true );
      theXMLFile.deleteOnExit();
    }//end if
    theXMLFile = new File( f_td.getPath() + File.separator + "autopdzip" + File.separator + "autopd" );
    if( theXMLFile.exists() && !theXMLFile.delete() )
    {
      logger.log( "failed to delete " + theXMLFile.getName(), true );
      theXMLFile.deleteOnExit();
    }//end if
    theXMLFile = new File( f_td.getPath() + File.separator + "autopdzip" );
    if( theXMLFile.exists() && !theXMLFile.delete() )
    {
      logger.log( "failed to delete " + theXMLFile.getName(), true );
      theXMLFile.deleteOnExit();
    }//end if
    
    // All files must be deleted.
    String[] f = f_td.list();
    // list is null when f_td is not a directory that can be listed.
    if(null != f)
    {
        for(int i = 0; i < f.length; i++)
        {
            String s = f_td.getPath() + File.separator + f[i];
            // The filter is compared with the full path built above, so a caller must pass a path
            // of the same form for the file to be kept.
            if(!s.equals(filter))
            {
                File g = new File(s);
                if(g.exists())
                {
                    delete(g);
                }//end if
            }//end if
        }//end for
    }//end if
    // Finally remove the work directory itself if it was
    // created.
    f = f_td.list();
    if(null != f)
    {
        // The work directory is removed only when it is empty and this run created it. A file kept
        // by the filter also keeps the directory, and a directory that already existed is always
        // left in place.
        if(f.length == 0)
        {
            if(created)
            {
              if( !f_td.delete() )
              {
                logger.log( "failed to delete " + f_td.getName(), true );
              }//end if
            }//end if
        }//end if
    }//end if
    return;
  }

  /**
   *  Convenience method for recursively deleting all temporary files
   *  and subdirectories which may be present in the work directory.
   *
   *  @param f File, file handle.
   */
  private static void delete( final File f )
  {
    // Children are removed first because File.delete fails on a non-empty directory.
    if(f.isDirectory())
    {
      File[] c = f.listFiles();
      if( null != c ) // null when the directory cannot be listed
      {
        for( File element : c )
        {
          delete(element);
        }
      }//end if
    }//end if
    // Failures are logged, not thrown, so cleanup carries on with the remaining files.
    if( !f.delete() )
    {
      logger.log( "Failed to delete file: " + f, true );
    }//end if
    return;
  }

  /**
   *  Initialise external logger instance and validate the work directory.
   *
   *  @param directory The directory to be validated
   *  @exception Exception - when the directory is invalid
   */
  public static void validateTempDir( String directory ) throws Exception
  {
  
    /**
     * Get instance of logger.
     */
     logger = Logger.getInstanceOf();
    
    // The handle set here is the one later used by createTempDir, getHandle and destroy.
    f_td = new File(directory);
    // A missing directory passes and is created later. An existing one must be empty, since
    // destroy deletes everything inside it.
    if (f_td.exists())
    {
      // Not a directory
      if(!f_td.isDirectory())
      {
        throw new Exception("Work Directory ("+directory+") is not a valid directory!");
      }
      // Directory is not empty
      else if(f_td.listFiles().length > 0)
      {
        throw new Exception("Work Directory ("+directory+") must be empty to prevent\naccidental file deletion!");
      }
      else
      {
        // Exists, Is Directory and is empty
        logger.log("ZipFolder","work directory ("+directory+") exists but is empty. Dir is valid.");
      }
    }
    else
    {
      // Validated
      logger.log("ZipFolder","work directory ("+directory+") is valid...");
    }
  }

  /**
   *  Utility function to create directory.
   *
   *  @param name String name of dir to be created.
   *
   *  @return boolean true on success, false otherwise.
   */
  private static boolean createTempDir( final String name )
  {
    // Starts true so an existing directory counts as success without any mkdirs call.
    boolean b = true;
    // Create directory only if it doesn't exist. Any contents are
    // checked and programatic action is not taken if they exist, user
    // responsible for deleting them.
    if(!f_td.exists())
    {
      logger.log("ZipFolder","creating work directory ("+name+")");
      b = f_td.mkdirs();
      valid = b;
      // created tells destroy whether it may remove the directory itself. A pre-existing directory
      // is marked false.
      created = true;
    }
    else
    {
      valid = true;
      created = false;
    }
    return b;
  }
}
