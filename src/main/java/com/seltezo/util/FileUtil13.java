package com.seltezo.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class FileUtil13
{
	/**
	 * Obtains a temporary directory. Usually, this is something like
	 * <code>/tmp</code> on Linux or Mac or
	 * <code>C:\DOCUME~1\{User}\LOCALS~1\Temp</code> on Windows.
	 */
	public static synchronized File getTempDir()
	{
		try {
			if(tempDir==null)
			{
				File tmp = File.createTempFile("foo",".junk");
				tempDir = tmp.getParentFile();
				if(!tmp.delete())
					throw new IOException("Couldn't delete temp file: "+tmp);
			}
			
			return tempDir;
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static interface FileAction
	{
		public void processFile(File file);
	}

	/**
	 * Performs an action on a specified file and any deeper files and
	 * directories. For a directory, the action will be performed directly on
	 * the directory, and on all files and directories in the directory.
	 * 
	 * @param file The file or directory to process
	 * @param action The action to use
	 */
	public static void processFiles(File file,FileAction action)
	{
		action.processFile(file);
		
		if(file.isDirectory())
		{
			try (Stream<Path> paths = Files.list(file.toPath())) {
				paths.map(p -> p.toFile()).forEach(
					f -> processFiles(f,action));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Returns the text after the last '.', or "" if there is no dot. "pack.tar.gz" gives "gz", and
	 * ".hidden" gives "hidden".
	 */
	public static Object getExtension(File photopack) {
		String name = photopack.getName();
		int i = name.lastIndexOf('.');
		if(i<0)
			return "";
		else
			return name.substring(i+1);
	}

	/**
	 * Closes only the input, and only on success; the output stays open for the caller.
	 */
	public static boolean copyTo(InputStream in, OutputStream out)
	{
		byte[] b = new byte[2048];
		
		try {
			while(true)
			{
				int i = in.read(b);
				if(i==-1) break;
				out.write(b,0,i);
			}
			
			in.close();
			return true;
		}
		catch(IOException e)
		{
			return false;
		}
	}

	/**
	 * A utility method for getting the contents of a URL as a byte array.
	 * 
	 * @param url The URL to read
	 * @return The contents of the URL
	 * @throws IOException 
	 */
	public static byte[] readFromURL(URL url) throws IOException
	{
		URLConnection c = url.openConnection();
		InputStream stream = c.getInputStream();
		try {
		int len = c.getContentLength();
		
		// With an unknown length, it falls back to reading until end of stream.
		if(len==-1) // -1 if unknown
			return readFromStream(stream);
		
		byte[] data = new byte[len];
		int r = 0;
		while(true)
		{
			int readBytes = stream.read(data,r,len-r);
			if(readBytes<=0) break;
			r += readBytes;
		}
		
		if(r<len)
			throw new IOException("Premature end of stream: read "+r+" of "+len+" bytes");
		
		return data;
		} finally {
			stream.close();
		}
	}

	public static byte[] readFromStream(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// copyTo has already closed in when it succeeds.
		if(!copyTo(in,bytes)) throw new IOException("Unknown read failure");
		bytes.close();
		return bytes.toByteArray();
	}

	/**
	 * Determines a relative path from the provided directory to the file. The
	 * path uses the local system's path separators. If no relative path can
	 * be found, a RuntimeException is thrown.
	 *
	 * @param file The file to process
	 * @param baseDir The base directory for the file
	 */
	public static String getRelativePath(File file,File baseDir)
	{
		return getRelativePath(file,baseDir,false);
	}
	
	/**
	 * Determines a relative path from the provided directory to a file. If no
	 * relative path can be found, a RuntimeException is thrown.
	 *
	 * @param file The file to process
	 * @param baseDir The base directory for the file
	 * @param useUnixSeparators Forces the use of Unix path separators
	 */
	public static String getRelativePath(File file,File baseDir,boolean useUnixSeparators)
	{
		try {
			if( !baseDir.isDirectory() )
				throw new IllegalArgumentException("Argument "+baseDir+" should be directory.");
			
			String absolutePath = file.getCanonicalPath();
			String relativePath = "";
			
			String separator = System.getProperty("file.separator");
			// The trailing separator keeps "/a/bc" from matching base "/a/b".
			String target = baseDir.getCanonicalPath()+separator;
			
			// Climbs one directory per pass, adding ".." each time. File /a/x/f with base /a/b/c
			// gives "../../x/f".
			while(!absolutePath.startsWith(target))
			{
				int lastSepIndex = target.lastIndexOf(separator, target.length()-2);
				
				// Reached only when no common prefix remains, e.g. paths on different Windows
				// drives.
				if(lastSepIndex<0)
					throw new RuntimeException("Couldn't find relative path:"+file+" vs. "+baseDir);
				
				target = target.substring(0,lastSepIndex+1);
				
				relativePath = ".."+separator+relativePath;
			}
			
			relativePath += absolutePath.substring(target.length());
			
			// Replace the system separators with slashes.
			if(useUnixSeparators && !separator.equals("/"))
				relativePath = relativePath.replaceAll(Pattern.quote(separator), "/");
			
			return relativePath;
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
     * Interprets the file given the assurement of the path being relative to the
     * current working directory.
     * 
     * @param filename The filename to interpret
     * @return The interpretted file
     */
    public static File fromCurrentDir(String filename)
    {
        // Relative names are resolved against "." and made absolute, i.e. against the working
        // directory.
        File f = new File(filename);
        if(f.isAbsolute())
            return f;
        else
            return new File(".",filename).getAbsoluteFile();
    }

	private static File tempDir = null;
}
