/*
 * On bundle start, this runs an update installer, but only when the install area's downloads
 * folder holds a file ending in _manifest.xml. RunHelper locates the installer, which is copied
 * into utils if no file of that name exists there. The installer is then run with "--ccs true",
 * and eclipse.ignoreApp is set. Progress goes to a versioned log in downloads that is appended to
 * on each start. logm and loge do nothing while logger is null, so a failed log open just disables
 * logging.
 */
package com.ti.ccstudio.startupInstaller;

import com.ti.ccstudio.p2.common.RunHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.commons.io.FileUtils;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
	private static final String INSTALL_LINKS_DIR = "downloads";

	/**
	 * Logging helper
	 */
	PrintWriter logger = null;

	/**
	 * Operating system on which we are running on
	 */
	String osName = System.getProperty("os.name").toLowerCase();

	/**
	 * true if running on MAC os
	 */
	boolean isMacOs = osName.startsWith("mac");

	@Override
	public void start(BundleContext context) throws Exception {
		String binPath = System.getProperty("osgi.install.area");
		// Strips the URL prefix, so "file:/opt/ccs/" becomes "/opt/ccs/" and dir becomes
		// "/opt/ccs/downloads"; no separator is inserted, so the property value must end in one.
		if (binPath.startsWith("file:")) {
			binPath = binPath.replaceFirst("file:", "");
		}

		File dir = new File(binPath + INSTALL_LINKS_DIR);
		// Without a manifest, the method returns before opening the log or running anything.
		if (!toDoOrNotToDo(dir)) {
			return;
		}

		try {
			// log everything for debug
			logger = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(dir,
					"startupInstaller_" + context.getBundle().getVersion().toString() + ".log"), true))), true);
			logger.println();
			logger.println("Logging on " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Calendar.getInstance().getTime()));
		} catch (Exception e) {
			// ignore for now
		}

		try {
			File utilsDir = new File(binPath + "utils");
			// search the utils and downloads folders
			File highestFile = RunHelper.findUpdateInstaller(logger, utilsDir, dir);

			logm("SI_MAIN: higestfile = " + highestFile.getName());
			// The utils copy keeps the installer's name, so an existing file of that name is never
			// overwritten.
			File utilFile = new File(utilsDir + File.separator + highestFile.getName());
			logm("SI_MAIN: utilFile = " + utilFile.getName());

			logm("highest file is not null");
			if (!utilFile.exists()) {
				logm("utilfile does not exist");
				RunHelper.log(logger, utilFile.getName() + " does not exist, copying to utils folder");
				// On macOS the installer is an app bundle, which is a directory, so it is copied
				// as a whole tree.
				if (isMacOs) {
					FileUtils.copyDirectory(highestFile, utilFile);
				} else {
					RunHelper.copyFile(logger, highestFile, utilFile);
				}
			}
			// The macOS bundle is launched through its Contents/MacOS/installbuilder.sh script,
			// which is made executable first.
			if (isMacOs) {
				RunHelper.makeExecutable(logger, new File(highestFile.getAbsolutePath() + File.separator + "Contents"
						+ File.separator + "MacOS"));
				RunHelper.log(logger, highestFile.getAbsolutePath() + File.separator + "Contents"
						+ File.separator + "MacOS" + File.separator + "installbuilder.sh");
				String highestFileStr = highestFile.getAbsolutePath() + File.separator + "Contents"
						+ File.separator + "MacOS" + File.separator + "installbuilder.sh";
				highestFile = new File(highestFileStr);
				RunHelper.log(logger, "using " + highestFileStr);
			}
			String[] cmdArgs = new String[3];
			cmdArgs[0] = highestFile.getAbsolutePath();
			cmdArgs[1] = "--ccs";
			cmdArgs[2] = "true";
			RunHelper.RC rc = RunHelper.runCmd(cmdArgs, false);
			// run the update installer
			if (rc.cmds != null && rc.cmds.length > 0) {
				logm("SI_MAIN: Find file to run " + cmdArgs[0]);
				for (int c = 0; c < rc.cmds.length; c++) {
					logm("SI_MAIN: exec cmdargs[" + c + "] " + rc.cmds[c]);
				}
			}

			logm("SI_MAIN: exit code " + rc.exitCode);
			// rc.t holds a throwable reported by runCmd; its stack trace goes to the log.
			if (rc.t != null) {
				loge(rc.t);
			}

			// ignore the application running afterwards
			System.setProperty("eclipse.ignoreApp", "true");
		} finally {
			// Cleanup the logging
			closelogger();
		}
	}

	void closelogger() {
		try {
			if (logger != null) {
				logger.close();
				// Resetting to null turns any later logm or loge call into a no-op.
				logger = null;
			}
		} catch (Exception ex) {
			// suppress any exception in closing; we can not use logm since
			// its attached to the logger
		}
	}

	void loge(Throwable t) {
		if (logger != null) {
			t.printStackTrace(logger);
		}
	}

	void logm(String m) {
		if (logger != null) {
			logger.println(m);
		}
	}

	@Override
	public void stop(BundleContext context) throws Exception {

	}

	/**
	 * Returns true only when dir can be listed and contains at least one entry whose name ends in
	 * _manifest.xml; a null dir, or a listing that returns null, gives false.
	 */
	private static boolean toDoOrNotToDo(File dir) {
		if (dir == null) {
			return false;
		}

		File[] files = dir.listFiles();
		if (files == null) {
			return false;
		}

		boolean found = false;
		for (File f : files) {
			if (f.getName().endsWith("_manifest.xml")) {
				found = true;
				break;
			}
		}
		return found;
	}

}
