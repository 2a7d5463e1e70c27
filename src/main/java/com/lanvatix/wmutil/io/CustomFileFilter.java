/*
 * Accepts a File only when its name starts with the given prefix and it is a regular file or
 * directory whose kind was enabled. FileHandler passes it to listFiles.
 */
package com.lanvatix.wmutil.io;

import java.io.File;
import java.io.FileFilter;

public class CustomFileFilter implements FileFilter{

	private String fileNameStringPattern = "";
	private boolean isCheckFile;
	private boolean isCheckDirectory;
	
	public CustomFileFilter(String fileNameStringPattern, boolean isCheckFile, boolean isCheckDirectory) {
		this.fileNameStringPattern = fileNameStringPattern;
		this.isCheckFile = isCheckFile;
		this.isCheckDirectory = isCheckDirectory;
	}
	
	@Override
	public boolean accept(File f) {
		
		// An empty prefix matches every name.
		boolean isFileStartsWithPattern = f.getName().startsWith(fileNameStringPattern);
		
		if(!isFileStartsWithPattern) {
			return false;
		}
		
		if( (isCheckFile && f.isFile()) || isCheckDirectory && f.isDirectory()){
			return true;
		}
		
		return false;
	}

}
