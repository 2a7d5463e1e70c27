/*
 * Merges jar libraries from a source directory into a destination directory so that each library
 * is present once, at the newer version where versions can be compared. copyLibs first removes
 * older duplicates already in the destination through removeDuplicateLibraries. It then pairs each
 * source jar with at most one destination jar: by identical file name, by manifest
 * Specification-Title with Implementation-Version, or by the file-name prefix before the last
 * hyphen with the version after it. Versions are compared with isSourceVersionNewer only after
 * validateLibVersion accepts both. All methods are static and keep no state between calls.
 */
package com.lanvatix.wmutil.general;

import com.lanvatix.wmutil.ApplicationConfiguration;
import com.lanvatix.wmutil.log.WMLoggers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.io.FileUtils;

public class JarHandler {

  static {
    // Runs once when the class loads, so the logger is created before any static method here
    // writes to WMLoggers.log.
    WMLoggers.createLogger(ApplicationConfiguration.LOGGER_NAME);
  }
  
  /**
   * Copies new or newer jars from the source into the destination, deletes the older destination
   * jar it replaces, and skips source jars that are older, equal or identically named.
   */
  public static void copyLibs(final File sourceDirectoryFile, final File destinationDirectoryFile) throws IOException {

    // a destination that does not exist yet is created, as the copy would
    FileUtils.forceMkdir(destinationDirectoryFile);
    // Pruning first means the listing and the manifest map below see only the newest copy of each
    // library name already in the destination.
    JarHandler.removeDuplicateLibraries(destinationDirectoryFile);

    ArrayList<File> sourceLibsList = new ArrayList<File>( Arrays.asList(sourceDirectoryFile.listFiles()));
    ArrayList<File> destinationLibsList = new ArrayList<File>( Arrays.asList(destinationDirectoryFile.listFiles()) );
    
    String [] requiredFields = new String[]{ "Specification-Title", "Implementation-Version" };
    // Maps each destination jar to its manifest info, or to null when the jar has no manifest.
    // Entries are removed once matched, so each destination jar is paired with at most one source
    // jar.
    HashMap<File, HashMap<String,String>> destinationJarInfo = new HashMap<File, HashMap<String,String>>();
    
    for (int i = 0; i < destinationLibsList.size(); i++) {

      String destinationFileName = destinationLibsList.get(i).getName();

      if ( destinationFileName.endsWith(".jar") ) {

        destinationJarInfo.put( destinationLibsList.get(i), JarHandler.getJarManifestInfo(destinationLibsList.get(i), requiredFields ));
      }
    }
    
    // With no jar in the destination, everything in the source is copied, including non-jar files
    // and subdirectories. The else branch looks only at files ending in ".jar".
    if ( destinationJarInfo.isEmpty() ) {
      
      // copy whole library directory
      FileUtils.copyDirectory( sourceDirectoryFile, destinationDirectoryFile );
    }
    else {
    
      for (int i = 0; i < sourceLibsList.size(); i++) {
  
        String sourceFileName = sourceLibsList.get( i ).getName();
        
        if( sourceFileName.endsWith(".jar") == false ) 
          continue;
        
        // Starts true, so a source jar that matches no destination jar is copied at the end.
        boolean copy = true;
        HashMap<String,String> sourceJarInfo = JarHandler.getJarManifestInfo(sourceLibsList.get(i), requiredFields);
        
        for ( Map.Entry<File, HashMap<String, String>> destinationEntry : destinationJarInfo.entrySet() ) {
          
          String destinationFileName = destinationEntry.getKey().getName();
          
          // An identical file name is taken as the same library and version, so no manifest or
          // version check is made.
          if ( sourceFileName.equals(destinationFileName) ) {
            
            copy = false;
            destinationJarInfo.remove(destinationEntry.getKey());
            break;
          }
          
          boolean manifestEqualLibNames = false;
          
          // The manifest path needs a non-empty title and version in the source and a non-empty
          // title in the destination. Titles must match exactly, and the destination version must
          // also be present before versions are compared.
          WMLoggers.log.info("Trying to compare " + sourceFileName + " to " + destinationFileName + " using manifest files info comparison method");
          
          // compare manifest files info
          if ( sourceJarInfo != null && sourceJarInfo.isEmpty() == false && sourceJarInfo.get("Specification-Title") != null && sourceJarInfo.get("Specification-Title").equals("") == false && 
                sourceJarInfo.get("Implementation-Version") != null && sourceJarInfo.get("Implementation-Version").equals("") == false ) {
            HashMap<String,String> destinationJarFileInfo = destinationEntry.getValue();
            
            if ( destinationJarFileInfo != null && destinationJarFileInfo.isEmpty() == false && destinationJarFileInfo.get("Specification-Title") != null && 
                  destinationJarFileInfo.get("Specification-Title").equals("") == false ) {
              if ( sourceJarInfo.get("Specification-Title").equals( destinationJarFileInfo.get("Specification-Title") ) ) {
                
                // Once titles match, this pair ends the search in this iteration even if versions
                // cannot be compared: the name check below may settle it, otherwise the check at
                // the end of the loop does.
                manifestEqualLibNames = true;
                
                if ( destinationJarFileInfo.get("Implementation-Version") != null && destinationJarFileInfo.get("Implementation-Version").equals("") == false ) {
                  
                  if ( JarHandler.validateLibVersion( sourceJarInfo.get("Implementation-Version") ) && 
                        JarHandler.validateLibVersion( destinationJarFileInfo.get("Implementation-Version") ) ) {
                  
                    WMLoggers.log.info("Manifest files info comparison method: Comparing " + destinationEntry.getKey().getName() + " version to " + destinationEntry.getKey().getName() + " version");
                  
                    if ( JarHandler.isSourceVersionNewer( sourceJarInfo.get("Implementation-Version"), 
                                                            destinationJarFileInfo.get("Implementation-Version") ) ) {
                  
                      WMLoggers.log.info("Manifest files info comparison method: Deleting " + destinationEntry.getKey().getName() + " from " + destinationDirectoryFile.getAbsolutePath());
                      FileUtils.forceDelete( destinationEntry.getKey() );
                      WMLoggers.log.info("Manifest files info comparison method: Copying " + sourceLibsList.get(i).getName() + " from " + sourceDirectoryFile.getAbsolutePath() + " to " + destinationDirectoryFile.getAbsolutePath());
                      FileUtils.copyFileToDirectory( sourceLibsList.get(i), destinationDirectoryFile );
                    }

                    // The source is not copied again in either case: if it was newer it has
                    // already replaced the destination jar, otherwise the destination jar stays.
                    copy = false;
                    destinationJarInfo.remove(destinationEntry.getKey());
                    break;
                  }
                }
              }
            }
          }
          
          WMLoggers.log.info("Manifest files info comparison method failed. Comparing " + sourceFileName + " to " + destinationFileName + " using file names comparison method");
          
          // Example: "commons-io-2.6.jar" against "Commons-IO-2.11.0.jar" gives names that are
          // equal ignoring case and versions "2.6" and "2.11.0". Padding gives [2,6,0] against
          // [2,11,0], 6 is less than 11, so copy becomes false and the destination jar stays.
          if ( sourceFileName.contains("-") && destinationFileName.contains("-")
                && JarHandler.checkLibNamesEquality(sourceFileName, destinationFileName) ) {
            
            String sourceLibVersion = JarHandler.getLibVersionFromFileName( sourceFileName );
            String destinationLibVersion = JarHandler.getLibVersionFromFileName( destinationFileName );
            
            if ( JarHandler.validateLibVersion( sourceLibVersion ) && 
                  JarHandler.validateLibVersion( destinationLibVersion ) ) {
              
              WMLoggers.log.info("File names comparison method: Comparing " + destinationEntry.getKey().getName() + " version to " + destinationEntry.getKey().getName() + " version");
              
              if ( JarHandler.isSourceVersionNewer( sourceLibVersion, destinationLibVersion ) ) {
                
                // The older destination jar is deleted while copy stays true, so the newer source
                // jar is copied by the step after the loop.
                FileUtils.forceDelete( destinationEntry.getKey() );
                WMLoggers.log.info("File names comparison method: Deleting " + destinationEntry.getKey().getName() + " from " + destinationDirectoryFile.getAbsolutePath());
              }
              else {
                
                copy = false;
              }

              destinationJarInfo.remove(destinationEntry.getKey());
              break;
            }
            else {
              
              // When versions cannot be compared, the search ends with copy still true, so the
              // source jar is copied beside the destination jar.
              destinationJarInfo.remove(destinationEntry.getKey());
              break;
            }
          }
          
          // The titles matched but versions were not compared, so the search ends with copy true
          // and the source jar is copied next to the destination one.
          if ( manifestEqualLibNames ){
            
            destinationJarInfo.remove(destinationEntry.getKey());
            break;
          }
        }
  
        if ( copy ) {
          
          WMLoggers.log.info("File names comparison method: Copying " + sourceLibsList.get(i).getName() + " from " + sourceDirectoryFile.getAbsolutePath() + " to " + destinationDirectoryFile.getAbsolutePath());
          FileUtils.copyFileToDirectory( sourceLibsList.get(i), destinationDirectoryFile );
        }
      }
    }    
  }
  
  /**
   * Keeps only the newest jar per library name in a directory. Names and versions are split at the
   * last hyphen of each file name.
   */
  public static void removeDuplicateLibraries ( File destinationDirectoryFile ) throws IOException {
    
    ArrayList<File> destinationLibsList = new ArrayList<File>( Arrays.asList(destinationDirectoryFile.listFiles()) );
    // Maps each library name to the jar kept so far. A jar is compared only with that kept jar, so
    // the result depends on the order returned by listFiles.
    HashMap<String, File> newerLibraries = new HashMap<String, File> ();
    
    if(destinationLibsList.isEmpty() == false && destinationLibsList != null) {
      
      for(int i = 0; i < destinationLibsList.size(); i++) {
        
        if(destinationLibsList.get(i).getName().endsWith(".jar") == false)
          continue;
        
        String currentFileName = destinationLibsList.get(i).getName();
        String currentLibName = JarHandler.getLibNameFromFileName(currentFileName);
        
        // The first jar seen for a name is kept until a newer one appears.
        if(newerLibraries.get(currentLibName) == null)
          newerLibraries.put(currentLibName, destinationLibsList.get(i));
        else {
          
          File newerLibFile = newerLibraries.get(currentLibName);
          
          // Without a hyphen in both names and valid versions on both, the two jars are both left
          // in place.
          if(newerLibFile.getName().contains("-") && currentFileName.contains("-")) {

            String newerLibVersion = JarHandler.getLibVersionFromFileName(newerLibFile.getName());
            String currentLibVersion = JarHandler.getLibVersionFromFileName(currentFileName);
            
            if(JarHandler.validateLibVersion(newerLibVersion) && JarHandler.validateLibVersion(currentLibVersion)) {
              // On equal versions isSourceVersionNewer returns false, so the later-listed jar is
              // deleted and the earlier one stays.
              if(JarHandler.isSourceVersionNewer(currentLibVersion, newerLibVersion)) {
                
                WMLoggers.log.info("Deleting " + newerLibFile.getName());
                FileUtils.forceDelete(newerLibFile);
                newerLibraries.put(currentLibName, destinationLibsList.get(i));
              }
              else {
                
                WMLoggers.log.info("Deleting " + destinationLibsList.get(i).getName());
                FileUtils.forceDelete(destinationLibsList.get(i));
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Returns null when the jar has no manifest. Otherwise it returns a map holding only the
   * requested main attributes, matched by exact case-sensitive name. The map is empty if none of
   * them are present.
   */
  public static HashMap<String,String> getJarManifestInfo (File file, String [] requiredInfoAttributes) throws IOException {
    
    HashMap<String, String> jarInfo = null;
    
    Manifest manifest;
    // The try-with-resources closes the jar once the manifest is read, and the Manifest object is
    // then used on its own.
    try (JarFile jar = new JarFile(file)) {
      manifest = jar.getManifest();
    }
    if ( manifest != null ) {
      
      Attributes attributes = manifest.getMainAttributes();
      if ( attributes != null ) {
        
        jarInfo = new HashMap<String,String>();
        Iterator<Object> it = attributes.keySet().iterator();
        while (it.hasNext()) {
          
          Attributes.Name attribute = (Attributes.Name) it.next();
          String attributeName = attribute.toString();
          
          for( int i = 0; i < requiredInfoAttributes.length; i++ ) {
            
            if(attributeName.equals( requiredInfoAttributes[i] ) ) {
  
              jarInfo.put(attributeName, (String)attributes.get(attribute));
            }
          }
        }
      }
    }
    
    return jarInfo;
  }
  
  /**
   * Compares dot-separated numeric versions part by part, padding the shorter one with zeros.
   * Example: "1.10" against "1.9.3" becomes [1,10,0] against [1,9,3]; 1 equals 1 and 10 is greater
   * than 9, so it returns true.
   */
  public static boolean isSourceVersionNewer (String sourceLibVersion, String destinationLibVersion) {
    
    ArrayList<String> sourceVersionParts = new ArrayList<String>( Arrays.asList( sourceLibVersion.split("\\.")));
    ArrayList<String> destinationVersionParts = new ArrayList<String>( Arrays.asList( destinationLibVersion.split("\\.")) );

    // Padding makes "2" and "2.0" compare as equal instead of differing in length.
    if ( sourceVersionParts.size() > destinationVersionParts.size() ) {
      int missingParts = sourceVersionParts.size() - destinationVersionParts.size();
      for ( int i = 0; i < missingParts; i++ ) {

        destinationVersionParts.add("0");
      }
    }

    if ( destinationVersionParts.size() > sourceVersionParts.size() ) {
      int missingParts = destinationVersionParts.size() - sourceVersionParts.size();
      for ( int i = 0; i < missingParts; i++ ) {
        
        sourceVersionParts.add("0");
      }
    }
        
    for ( int i = 0; i < sourceVersionParts.size(); i++) {

      int sourceSubVersion = Integer.parseInt(sourceVersionParts.get(i));
      int destinationSubVersion = Integer.parseInt(destinationVersionParts.get(i));
      
      if ( sourceSubVersion > destinationSubVersion ) {
        
        return true;
      } else if ( sourceSubVersion < destinationSubVersion ) {
        
        return false;
      }
    }
    
    // All parts are equal, so equal versions do not count as newer.
    return false;
  }
  
  /**
   * Example: "commons-io-2.11.0.jar" gives "commons-io". A name without a hyphen is returned
   * whole, ".jar" included.
   */
  public static String getLibNameFromFileName (String libFileName) {
    
    if( libFileName.contains("-")) {
      
      return libFileName.substring( 0, libFileName.lastIndexOf("-") );
    }
    
    return libFileName;
  }
  
  /**
   * Example: "commons-io-2.11.0.jar" gives "2.11.0". Without a hyphen it returns "". The name must
   * contain ".jar", which holds because callers pass only jar names.
   */
  public static String getLibVersionFromFileName (String libFileName) {
    
    String libVersion = "";
    
    if( libFileName.contains("-")) {
      
      libVersion = libFileName.substring( libFileName.lastIndexOf("-") + 1, libFileName.lastIndexOf(".jar") );
    }
    
    return libVersion;
  }
  
  /**
   * Accepts only digits and dots, so "1.0-SNAPSHOT" is rejected. An empty string has no characters
   * to reject and returns true.
   */
  public static boolean validateLibVersion(String sourceLibVersion) {
    
    String versionCharacter;
    
    for( int i = 0; i < sourceLibVersion.length(); i++ ) {
      
      versionCharacter = Character.toString(sourceLibVersion.charAt(i));
      
      if( !versionCharacter.matches("^[0-9\\.]{1}$") ) {
        
        return false;
      }
    }

    return true;
  }
  
  /**
   * Compares the parts before the last hyphen, ignoring case.
   */
  public static boolean checkLibNamesEquality (String sourceLibFileName, String destinationLibFileName) {
    
    String sourceLibName = JarHandler.getLibNameFromFileName( sourceLibFileName );
    String destinationLibName = JarHandler.getLibNameFromFileName( destinationLibFileName );
    
    if( sourceLibName.equalsIgnoreCase(destinationLibName) )
      return true;
    
    return false;
  }
}
