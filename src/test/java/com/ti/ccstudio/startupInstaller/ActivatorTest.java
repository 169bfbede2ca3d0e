/*
 * Tests start the bundle in an Equinox framework on a temporary install folder and check its
 * effects. Each installer is a shell script that records its arguments beside itself and exits
 * with 3. Each test runs startBundle, which always stops the framework again, then inspects the
 * folders, the log and the eclipse.ignoreApp property.
 */
package com.ti.ccstudio.startupInstaller;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.ServiceLoader;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleException;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

class ActivatorTest {
	@TempDir
	Path install;

	@AfterEach
	void clearProperty() {
		// The property is JVM-wide, so clearing it keeps one test's value out of the next;
		// doesNothingWithoutManifest expects it null.
		System.clearProperty("eclipse.ignoreApp");
	}

	/** Starts Equinox with commons-io and this bundle, as the launcher does, on the install folder */
	private void startBundle() throws Exception {
		System.setProperty("osgi.install.area", install.toUri().toString());
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next()
				.newFramework(Map.of("org.osgi.framework.storage", install.resolve("storage").toString()));
		framework.start();
		try {
			// commons-io is installed from the jar holding FileUtils, so the bundle under test can
			// resolve it.
			framework.getBundleContext().installBundle(
					FileUtils.class.getProtectionDomain().getCodeSource().getLocation().toString());
			framework.getBundleContext().installBundle("reference:" + new File("target/classes").toURI()).start();
		} finally {
			// Stopping in finally also runs when start throws, as closesLogWhenStartFails expects.
			framework.stop();
			framework.waitForStop(10000);
		}
	}

	private Path installer(String dir, String name) throws Exception {
		Path p = Files.createDirectories(install.resolve(dir)).resolve(name);
		// The exit code 3 is what the log assertion later looks for.
		Files.writeString(p, "#!/bin/sh\necho \"$@\" > \"$0.args\"\nexit 3\n");
		p.toFile().setExecutable(true);
		return p;
	}

	@Test
	void runsHighestInstallerWhenManifestIsThere() throws Exception {
		installer("utils", "update_9.9.0.run");
		// Versions compare numerically part by part, so 9.10.0 beats 9.9.0 (10 > 9), unlike a text
		// order.
		Path newest = installer("downloads", "update_9.10.0.run");
		Files.createFile(install.resolve("downloads/ccs_12.0.0_manifest.xml"));
		startBundle();
		assertEquals("--ccs true\n", Files.readString(Path.of(newest + ".args")));
		assertTrue(Files.isExecutable(install.resolve("utils/update_9.10.0.run")));
		assertTrue(Files.readString(install.resolve("downloads/startupInstaller_1.0.0.log")).contains("exit code 3"));
		assertEquals("true", System.getProperty("eclipse.ignoreApp"));
	}

	@Test
	void doesNothingWithoutManifest() throws Exception {
		Path newest = installer("downloads", "update_9.10.0.run");
		startBundle();
		assertFalse(Files.exists(Path.of(newest + ".args")));
		assertFalse(Files.exists(install.resolve("downloads/startupInstaller_1.0.0.log")));
		assertNull(System.getProperty("eclipse.ignoreApp"));
	}

	@Test
	void closesLogWhenStartFails() throws Exception {
		Files.createFile(Files.createDirectories(install.resolve("downloads")).resolve("x_manifest.xml"));
		assertThrows(BundleException.class, this::startBundle);
		String log = install.resolve("downloads/startupInstaller_1.0.0.log").toFile().getCanonicalPath();
		// On Linux, /proc/self/fd lists this process's open descriptors; none may point at the
		// log.
		try (var fds = Files.newDirectoryStream(Path.of("/proc/self/fd"))) {
			for (Path fd : fds) {
				assertNotEquals(log, fd.toFile().getCanonicalPath());
			}
		}
	}
}
