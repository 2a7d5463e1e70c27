/*
 * Wraps one File path and runs read, write, copy, move, rename, delete, lock and listing
 * operations on it, each method acting on its own against the stored path. getLines,
 * getFileContentsAsString and getFirstLine all read through BufferedReader, so they split lines
 * the same way. The lock taken by lockFile is kept in a field so that its channel stays open after
 * the call returns. The static serialize and deserialize pair writes and reads Java object streams
 * at any path, separate from the stored file.
 */
package com.lanvatix.wmutil.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class FileHandler {
	
    private File file = null;
    private FileLock lock = null;

    public FileHandler(String filePath) {
        file = new File(filePath);
    }

    public FileHandler(File file) {
        this.file = file;
    }
    
    public String getAbsoluteFilePath(){
        return file.getAbsolutePath();
    }

	public void writeToFile(String[] lines, boolean appendToFileContent) throws IOException {
		
		// An existing directory or other non-file path is skipped without any exception.
		if (file.exists() && !file.isFile()) {
			return;
		}

		if (!file.exists()) {
			file.createNewFile();
		}

		FileOutputStream outputStream = null;

		try {
			outputStream = new FileOutputStream(file, appendToFileContent);

			// Each entry is written as raw bytes in the platform default charset with nothing
			// appended, so callers must include their own line separators.
			for (int i = 0; i < lines.length; i++) {
				outputStream.write(lines[i].getBytes());
			}

			outputStream.flush();

		} catch (IOException ex) {
			ex.printStackTrace();
			throw new IOException("Failed to write to file " + file.getName());
		} finally {

			if (outputStream != null) {
				outputStream.close();
			}

		}

	}

	public String getName() {

		if (file == null) {
			return null;
		}

		return file.getName();

	}
	
	public boolean createDirectoriesRecursively(){
		return file.mkdirs();
	}

	public String[] getLines() throws IOException {
		
		// Returns null for a missing path or a directory, and an empty array for an empty file.
		if (!file.exists() || !file.isFile()) {
			return null;
		}

		BufferedReader reader = null;
		String[] lines = null;

		try {
			reader = new BufferedReader(new FileReader(file));

			ArrayList<String> linesList = new ArrayList<String>();

			String line = null;

			// readLine strips \n, \r or \r\n terminators, so the returned lines carry no line
			// breaks.
			while ((line = reader.readLine()) != null) {
				linesList.add(line);
			}

			lines = new String[linesList.size()];
			linesList.toArray(lines);
		} finally {
			if (reader != null) {
				reader.close();
			}
		}

		return lines;
	}

	public String getFileContentsAsString() throws IOException {

		String[] lines = getLines();

		// An empty file gives null rather than an empty string. Because the terminators were
		// already stripped, the lines are joined with no separator.
		if (lines == null || lines.length == 0) {
			return null;
		}

		StringBuilder stringBuilder = new StringBuilder("");

		for (String line : lines) {
			stringBuilder.append(line);
		}

		return stringBuilder.toString();
	}

	public String getFirstLine() throws IOException {

		if (!file.exists() || !file.isFile()) {
			return null;
		}

		BufferedReader reader = null;
		String line = null;

		try {
			reader = new BufferedReader(new FileReader(file));
			line = reader.readLine();
		} finally {
			if (reader != null) {
				reader.close();
			}
		}

		return line;
	}

	public boolean fileExists() throws IOException {

		if (file.exists()) {
			return true;
		}

		return false;
	}

	public boolean directoryExists() throws IOException {

		if (file.exists() && file.isDirectory()) {
			return true;
		}

		return false;
	}

	public void createFile() throws IOException {
		file.createNewFile();
	}

	public boolean moveFile(String newPath, String newFileName) throws Exception {

		// A null name keeps the current file name at the destination.
		if (newFileName == null) {
			newFileName = file.getName();
		}

		try {
			// The destination directory must already exist, and the target entry must not, since
			// FileUtils refuses to overwrite it.
			if (!new File(newPath).isDirectory()) {
				throw new FileNotFoundException("Destination directory '" + newPath + "' does not exist");
			}
			if (file.isFile()) {
				FileUtils.moveFile(file, new File(newPath, newFileName));
			} else {
				FileUtils.moveDirectory(file, new File(newPath, newFileName));
			}
		} catch (Exception ex) {
			throw ex;
		}

		return true;
	}

	public boolean deleteFile() {

		return file.delete();
	}

	public boolean lockFile() throws IOException {

		// Opening in rw mode creates the file if it does not exist.
		FileChannel channel = new RandomAccessFile(file, "rw").getChannel();

		try {
			// tryLock returns null without waiting when another program holds a lock on the file.
			lock = channel.tryLock();

			if (lock == null) {
				return false;
			} else {
				return true;
			}
		} catch (IOException ex) {
			throw new IOException(ex.getMessage(), ex);
		} finally {
			// the lock is held as long as its channel stays open; a channel without the lock is closed
			if (lock == null || lock.channel() != channel) {
				channel.close();
			}
		}
	}

	public boolean backupFile(String suffix) {
		// The backup is the same absolute path with the suffix appended, e.g. data.xml with .bak
		// becomes data.xml.bak. After success this handler still points at the old path, which no
		// longer exists.
		return file.renameTo(new File(file.getAbsolutePath() + suffix));

	}

	public boolean copyFile(String destinationFilePath) throws IOException {

		File sourceFile = file;
		File destFile = new File(destinationFilePath);

		if (!destFile.exists()) {
			destFile.createNewFile();
		}

		FileInputStream fIn = null;
		FileOutputStream fOut = null;
		FileChannel source = null;
		FileChannel destination = null;

		try {

			fIn = new FileInputStream(sourceFile);

			source = fIn.getChannel();

			// The destination is opened without append, so any existing content is replaced.
			fOut = new FileOutputStream(destFile);

			destination = fOut.getChannel();

			long transferred = 0;
			long bytes = source.size();
			
			// transferFrom may copy fewer bytes than asked, so the loop resumes at the offset
			// reached until source.size() bytes are written; e.g. 10 bytes might go as 6 and then
			// 4, in calls at offsets 0 and 6.
			while (transferred < bytes) {
				transferred += destination.transferFrom(source, transferred, bytes - transferred);
				destination.position(transferred);
			}

		} finally {

			// Closing a stream's channel also closes the stream, so only one of each pair is
			// closed.
			if (source != null) {
				source.close();
			} else if (fIn != null) {
				fIn.close();
			}

			if (destination != null) {
				destination.close();
			} else if (fOut != null) {
				fOut.close();
			}

		}

		return true;
	}
	
    public int getLinesCount() throws IOException {
        
        // LineNumberReader counts each line read, including a final line without a terminator; an
        // empty file counts 0.
        LineNumberReader reader = new LineNumberReader(new FileReader(file));
        int linesCount = 0;

        while (reader.readLine() != null) {
        }

        linesCount = reader.getLineNumber();

        reader.close();

        return linesCount;

    }
    
    public String[] getFileNamesWithSameNamePattern(String startsWithStringPattern, boolean isCheckFile, boolean isCheckDirectory) throws Exception {
        
        if(file.exists() && file.isDirectory()){
            
            CustomFileFilter customFileFilter = new CustomFileFilter(startsWithStringPattern, isCheckFile, isCheckDirectory);
            File[] files = file.listFiles(customFileFilter);
            
            // No match yields null, the same result as a path that is not a directory.
            if(files.length <= 0){
                return null;
            }
            
            String[] fileNames = new String[files.length];
            
            for(int i=0; i<fileNames.length; i++){
                fileNames[i] = files[i].getName();
            }
            
            return fileNames;
        }
        
        return null;
    }
    
    
    public static File serialize(Object object, String filePath) throws IOException{
        
        // Creates or overwrites filePath; the object and everything it references must be
        // Serializable, or writeObject throws.
        FileOutputStream fileOutputStream = new FileOutputStream(filePath);
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
        objectOutputStream.writeObject(object);
        
        objectOutputStream.close();
        fileOutputStream.close();
        
        return new File(filePath);
    }
    
    public static Object deserialize(String filePath) throws IOException, ClassNotFoundException{
    	
        try (FileInputStream inputFileStream = new FileInputStream(filePath);
                ObjectInputStream objectInputStream = new ObjectInputStream(inputFileStream)) {
            return objectInputStream.readObject();
        }
    }
    
    public boolean isEmpty() throws IOException{
    	
    	// A missing file throws FileNotFoundException. One byte is enough, since -1 on the first
    	// read means zero length.
    	FileInputStream fis = new FileInputStream(file);
    	
    	if(fis.read() == -1){
    		fis.close();
    		return true;
    	}
    	
    	fis.close();
    	return false;
    }

}
