package com.ti.ccstudio.p2.common;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * Finds, copies and runs update installers
 */
public class RunHelper {
	private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)*");

	/**
	 * Outcome of a command run; exitCode stays -1 when the process gave none
	 */
	public static class RC {
		public String[] cmds;
		public int exitCode = -1;
		public Throwable t;
	}

	/**
	 * Prints msg when logger is not null
	 */
	public static void log(PrintWriter logger, String msg) {
		if (logger != null) {
			logger.println(msg);
		}
	}

	/**
	 * Returns the installer (.exe on Windows, .app on macOS, .run elsewhere) of utilsDir and
	 * downloadsDir whose name holds the highest version, or null when there is none.
	 */
	public static File findUpdateInstaller(PrintWriter logger, File utilsDir, File downloadsDir) {
		String osName = System.getProperty("os.name").toLowerCase();
		String suffix = osName.startsWith("win") ? ".exe" : osName.startsWith("mac") ? ".app" : ".run";
		File highest = null;
		for (File dir : new File[] { utilsDir, downloadsDir }) {
			File[] files = dir.listFiles();
			if (files == null) {
				continue;
			}
			for (File f : files) {
				if (f.getName().endsWith(suffix) && (highest == null || compareVersions(f, highest) > 0)) {
					highest = f;
				}
			}
		}
		log(logger, "update installer found: " + highest);
		return highest;
	}

	private static int compareVersions(File a, File b) {
		long[] va = version(a), vb = version(b);
		for (int i = 0; i < Math.max(va.length, vb.length); i++) {
			int c = Long.compare(i < va.length ? va[i] : 0, i < vb.length ? vb[i] : 0);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private static long[] version(File f) {
		Matcher m = VERSION.matcher(f.getName());
		return m.find() ? Pattern.compile("\\.").splitAsStream(m.group()).mapToLong(Long::parseLong).toArray() : new long[0];
	}

	/**
	 * Copies a file, making the target folder when missing and keeping its permissions
	 */
	public static void copyFile(PrintWriter logger, File from, File to) throws IOException {
		log(logger, "copying " + from + " to " + to);
		FileUtils.copyFile(from, to);
	}

	/**
	 * Sets the run bit on the files in dir
	 */
	public static void makeExecutable(PrintWriter logger, File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				log(logger, "making executable " + f + ": " + f.setExecutable(true));
			}
		}
	}

	/**
	 * Runs cmds, output discarded, waiting for its exit code unless background is true
	 */
	public static RC runCmd(String[] cmds, boolean background) {
		RC rc = new RC();
		rc.cmds = cmds;
		try {
			Process p = new ProcessBuilder(cmds).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (!background) {
				rc.exitCode = p.waitFor();
			}
		} catch (Exception e) {
			rc.t = e;
		}
		return rc;
	}
}
