/*
 * Runs shell scripts from a directory as separate processes, picking the scripts whose file names
 * start with a prefix. The first runScripts starts each match with sh and discards its output; a
 * failure is logged and the loop moves on. The second, keyed by a device id, hands each match to
 * runProcess. runProcess starts bash with the device id, config path and status code as arguments,
 * can log the script's output, and turns a non-zero exit of a waited-for script into an exception
 * that stops the remaining scripts.
 */
package com.lanvatix.wmutil.general;

import com.lanvatix.wmutil.ApplicationConfiguration;
import com.lanvatix.wmutil.exception.ScriptExecutionException;
import com.lanvatix.wmutil.log.WMLoggers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;

public class ScriptsExecutor {

  static {
    // Runs once when the class loads, so the logger exists before either runScripts logs.
    WMLoggers.createLogger(ApplicationConfiguration.LOGGER_NAME);
  }
  
  /**
   * Runs all scripts having the same namePrefix prefix
   * @param namePrefix
   * @param scriptsDirectoryPath
   * @param runInBackground
   * @throws IOException
   */
  public void runScripts(String namePrefix, String scriptsDirectoryPath, boolean runInBackground) throws IOException
  {      
    File scriptsDirectory = new File(scriptsDirectoryPath);
    // list returns null when the path is missing or is not a directory. Scripts run in the order
    // this listing returns them.
    String[] scriptsDirectoryListing = scriptsDirectory.list();
    if (scriptsDirectoryListing == null) {
      throw new IOException("Scripts directory " + scriptsDirectoryPath + " does not exist or is not a directory.");
    }
    
    for (int i=0; i<scriptsDirectoryListing.length; ++i) {
      // A plain prefix match: an empty prefix selects every entry in the directory.
      if (scriptsDirectoryListing[i].startsWith(namePrefix) == true) {
        try {
          
          long scriptStartTimeInMillis = Calendar.getInstance().getTimeInMillis();
          WMLoggers.log.info("executing script : " + scriptsDirectoryPath + File.separator + scriptsDirectoryListing[i]);

          // the output is not read, so it is discarded rather than left to fill the pipe
          Process process = new ProcessBuilder("sh", scriptsDirectoryPath + File.separator + scriptsDirectoryListing[i])
              .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();

          
          // In the background the method neither waits nor logs a duration, and the process may
          // still be running when the method returns.
          if (!runInBackground) {
          
            process.waitFor();

            long scriptEndTimeInMillis = Calendar.getInstance().getTimeInMillis();
            
            WMLoggers.log.info("Script with name: " + scriptsDirectoryListing [i] + " was executed in: " + (scriptEndTimeInMillis - scriptStartTimeInMillis) + " millis.");
          }
        }
        catch (Exception ex) {
          // Each script's failure is caught on its own, so later scripts still run.
          WMLoggers.log.error("Failed to execute script: " + scriptsDirectoryListing[i], ex);
        }
      }
    }
  }
  
  /**
   * Runs all scripts in the scriptsDirectoryPath with the starting deviceId. The order of scripts is not important.
   * The value of the status code is passed to the scripts.
   * @param deviceId
   * @param scriptsDirectoryPath
   * @param configFilePath
   * @param runInBackground
   * @param redirectScriptOutput
   * @param statusCode
   * @throws ScriptExecutionException
   */
  public void runScripts(String deviceId, String scriptsDirectoryPath, String configFilePath, boolean runInBackground, boolean redirectScriptOutput, int statusCode) throws ScriptExecutionException {
    
    try {
      
      // These checks throw a plain Exception, which the catch below wraps into a
      // ScriptExecutionException.
      if ( deviceId == null || deviceId.trim().isEmpty() == true) {
        
        throw new Exception("Invalid deviceId.");
      }
      
      if ( scriptsDirectoryPath == null || scriptsDirectoryPath.trim().isEmpty() == true) {
        
        throw new Exception("Invalid scripts directory.");
      }
      
      if ( configFilePath == null || configFilePath.trim().isEmpty() == true) {
        
        throw new Exception("Invalid config file path.");
      }
      
      File scriptsDirectory = new File(scriptsDirectoryPath);
      if ( scriptsDirectory.exists() ) {
        
        String[] scriptsDirectoryListing = scriptsDirectory.list();
        if ( scriptsDirectoryListing != null && scriptsDirectoryListing.length > 0 ) {
          
          // The underscore keeps ids apart: for "dev42", "dev42_start.sh" matches but
          // "dev420_start.sh" does not.
          String namePrefix = deviceId + "_";
          
          int matchingScriptsCount = 0;
          for (int i = 0; i < scriptsDirectoryListing.length; ++i) {
            
            if (scriptsDirectoryListing[i].startsWith(namePrefix) == true) {
            
              String scriptPath = scriptsDirectoryPath + File.separator + scriptsDirectoryListing[i];
              
              WMLoggers.log.info("Executing script " + scriptPath);
              // An exception from one script leaves the loop, so the scripts after it in the
              // listing are not run.
              runProcess(scriptPath, deviceId, configFilePath, runInBackground, redirectScriptOutput, statusCode);
              
              ++matchingScriptsCount;
            }
          }

          if ( matchingScriptsCount == 0 ) {
            
            WMLoggers.log.info("No scripts were found to match the following name prefix: " + namePrefix );
          }
        }
        else {
          
          WMLoggers.log.info("Scripts directory empty. No scripts to execute");
        }
      }
      else {
        
        WMLoggers.log.info("Scripts directory "+ scriptsDirectoryPath +" does not exist.");
      }
      
    } catch (Exception ex) {
      
      // The cause is kept, and its message is appended when present.
      throw new ScriptExecutionException("Script execution error. " + ( ex.getMessage() != null ? ex.getMessage() : ""), ex);
    }
  }
  
  private void runProcess( String scriptPath, String deviceId, String configFilePath, boolean runInBackground, boolean redirectScriptOutput, int statusCode ) throws Exception {
    
    ArrayList<String> scriptOutput = new ArrayList<String>();
    
    // The script receives the device id, the config file path and the status code as its first,
    // second and third arguments.
    ProcessBuilder builder = new ProcessBuilder("/bin/bash", scriptPath, deviceId , configFilePath, statusCode + "" );
    // Merging error output into standard output lets the logged lines, and the last line used in a
    // failure message, include error output.
    builder.redirectErrorStream( true );
    if ( redirectScriptOutput == false ) {
      // the output is not read, so it is discarded rather than left to fill the pipe
      builder.redirectOutput( ProcessBuilder.Redirect.DISCARD );
    }
    
    long scriptStartTimeInMillis = Calendar.getInstance().getTimeInMillis();
    Process process = builder.start();

    WMLoggers.log.info("Redirecting script's output.");
    
    if ( redirectScriptOutput == true ) {
      
      InputStream processInputStream = process.getInputStream();
      BufferedReader reader = new BufferedReader( new InputStreamReader( processInputStream ) );
      
      String line = "";
      // Reading to end of stream blocks until the script's output is closed, so with
      // redirectScriptOutput set even a background run waits here.
      while ( ( line = reader.readLine () ) != null ) {
        
        scriptOutput.add( line );
        WMLoggers.log.info("Script says: " + line);
      }
      reader.close();
    }
    
    if (!runInBackground) {

      process.waitFor();

      long scriptEndTimeInMillis = Calendar.getInstance().getTimeInMillis();
      // exitValue is read only after waitFor, when the process has ended and the value is
      // available.
      int processExitValue = process.exitValue();
      
      if ( processExitValue != 0 ) {
        
        String message = "Script " + scriptPath + " finished with exit value " + processExitValue + ".";
        if ( redirectScriptOutput == true ) {
          
          // Example: a script that exits with 2 after printing "missing file" as its last line
          // gives "... finished with exit value 2. Error: missing file."
          message += ( !scriptOutput.isEmpty() ? " Error: " + scriptOutput.get(scriptOutput.size() - 1) : "" ) + ".";
        }
        
        throw new Exception( message );
      }
      else {
        
        WMLoggers.log.info("Script " + scriptPath + " was executed in " + ( scriptEndTimeInMillis - scriptStartTimeInMillis ) + " millis and finished with exit value 0.");
      }
    }
  }
}
