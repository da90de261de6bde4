/*
 * A small logger whose get method decides from system properties whether a caller's class may log
 * at a given level. Each instance writes through synchronized log methods to standard output or,
 * when the logfile property names a file, appends to that file, opening and closing it on every
 * call.
 */
package com.seltezo.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.AccessControlException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Starlog is a trivial, no dependancy logger, supporting named loggers like log4j.  It adds WYSIWYG printf.
 * 
 */

public class Starlog
{
	static public final int ERROR	 = 0;
	static public final int WARNING  = 1;
	static public final int TODO	 = 2;
	static public final int STATUS	 = 3;
	static public final int EXTRA	 = 4;
	static public final int DEBUG	 = 5;
	static public final int EXTREME  = 6;

	static private final List<String> ALL_LEVELS = Arrays.asList( "ERROR", "WARNING", "TODO", "STATUS", "EXTRA", "DEBUG", "EXTREME" );

	protected int level;
	File outFile = null;

/**
 * Construct a named logger, if it's enabled, or return null.
 * @param logLevel The log level; see the flags above.
 * @return The Starlog for your class.
 */
static public Starlog get(int logLevel) {
	try {
		// Index 2 skips getStackTrace and this method, giving the frame of the class calling get.
		StackTraceElement frame = Thread.currentThread().getStackTrace()[2];
		String cls = frame.getClassName();
		Properties props = System.getProperties();
		int lastdot = cls.lastIndexOf('.');
		String slashless = cls.substring(lastdot+1);

		String def = props.getProperty("logger", "STATUS");

		// Lookup order is logger.<SimpleName>, then each package prefix from longest to shortest,
		// then the logger property, then STATUS; for com.seltezo.util.Foo it tries logger.Foo,
		// logger.com.seltezo.util, logger.com.seltezo, logger.com.
		if (!props.containsKey("logger."+slashless)) {
			for(;lastdot!=-1;lastdot = cls.lastIndexOf('.',lastdot-1)) {
				String sub = cls.substring(0,lastdot);
				if (props.containsKey("logger."+sub)) {
					def = props.getProperty("logger."+sub);
					break;
				}
			}
		} else {
			def = props.getProperty("logger."+slashless);
		}

		int modeInt = ALL_LEVELS.indexOf(def);
		if (modeInt == -1) {
			modeInt = STATUS;
			System.err.println("Warning: Unknown log level: "+def);
		}

		// Returns null when the requested level is more detailed than configured, e.g. DEBUG (5)
		// under STATUS (3); WARNING (1) under STATUS gets a logger, so callers must test for null.
		if (modeInt < logLevel) return null;
		return new Starlog(logLevel);
	}
	catch(AccessControlException ace) { return null; }
	catch(Throwable t) {
		System.out.println("Couldn't init logger: ");
		t.printStackTrace();
		return null;
	}
}

public Starlog(int level)
{
	this.level = level;
	String file = System.getProperty("logfile", null);
	// A logfile of "-" means standard output, same as leaving it unset.
	if ((file != null) && file.equals("-")) file = null;
	if (file != null) {
		outFile = new File(file);
	}
}

public void log(String message) {
	// Locking on the class serializes output from all loggers, so lines and file appends don't
	// interleave.
	synchronized (Starlog.class) {
		try {
			PrintStream s = outFile == null ? System.out : new PrintStream( new FileOutputStream(outFile, true));
			s.println(message);
			if (outFile != null) s.close();
		}
		catch(IOException e) { e.printStackTrace(); }
	}
}

public void log(Throwable throwable) {
	synchronized (Starlog.class) {
		try {
			PrintStream s = outFile == null ? System.out : new PrintStream( new FileOutputStream(outFile, true));
			throwable.printStackTrace(s);
			if (outFile != null) s.close();
		}
		catch(IOException e) { e.printStackTrace(); }
	}
}

public void logf(String fmt, Object... args) {
	synchronized (Starlog.class) {
		try {
			PrintStream s = outFile == null ? System.out : new PrintStream( new FileOutputStream(outFile, true));
			s.printf(fmt, args);
			if (outFile != null) s.close();
		}
		catch(IOException e) { e.printStackTrace(); }
	}
}
}
