package com.seltezo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Commonly used file operations for BeeKeeper utilities.
 * 
 */
public class FileUtil extends FileUtil13
{
	/**
	 * Copies a file to another destination file. The operation uses NIO.
	 * 
	 * @param src The source file
	 * @param dest The desination file
	 * @return True if the method was successful
	 */
	public static boolean copyTo(File src,File dest)
	{
		// Transfers src.length() bytes from offset 0. Any IOException is reported as false.
		FileInputStream srcStream = null;
		FileOutputStream dstStream = null;
		try {
			srcStream = new FileInputStream(src);
			FileChannel srcChan = srcStream.getChannel();
			dstStream = new FileOutputStream(dest);
			FileChannel dstChan = dstStream.getChannel();
			long size = src.length();
			long pos = 0;
			while(pos < size)
			{
				long n = srcChan.transferTo(pos,size-pos,dstChan);
				if(n <= 0)
					return false;
				pos += n;
			}
			dstStream.close();
			srcStream.close();
			return true;
		}
		catch(IOException e)
		{
			return false;
		}
		finally
		{
			try { if(dstStream != null) dstStream.close(); } catch(IOException e) {}
			try { if(srcStream != null) srcStream.close(); } catch(IOException e) {}
		}
	}
	
	/**
	 * Moves a file to the specified suffix on the same directory. An existing
	 * backup file is deleted first; the operation fails if it can't be
	 * deleted. If renaming fails, simple copying will be used.
	 * 
	 * @param file The file to backup
	 * @param suffix The suffix for the backup file
	 * @return True if the operation succeeded
	 */
	public static boolean createBackup(File file,String suffix)
	{
		// The backup sits beside the file: "data.xml" with suffix ".bak" gives "data.xml.bak".
		File backup = new File( file.getParentFile(), file.getName()+suffix );
		
		// Delete the existing backup file if it is in the way.
		if(backup.exists() && !backup.delete())
			return false;
		
		// A rename moves the original away, while the copy fallback leaves it in place. Callers
		// can't assume the file is gone.
		if(!file.renameTo(backup))
			if(!copyTo(file,backup))
				return false;
		
		return true;
	}
}
