package com.ibm.orca.updater;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A copy of the install that the build assembles in target/updater, with its
 * own configuration and workspace, started through its launch script.
 */
public class Install {

	public final File dir;
	public final File workspace;

	public Install() throws Exception {
		File tmp = Files.createTempDirectory("updater").toFile();
		dir = new File(tmp, "updater");
		// Each test copies the built install from target/updater, relative to the working
		// directory, into its own temporary directory, so no two tests share a workspace.
		exec(null, "cp", "-r", new File("target/updater").getAbsolutePath(), dir.getPath());
		workspace = new File(dir, "workspace");
	}

	/** Runs the launch script with the given options; returns what it printed. */
	public String run(String... options) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(dir, "updater").getPath());
		cmd.addAll(Arrays.asList(options));
		return exec(null, cmd.toArray(new String[0]));
	}

	public static String exec(File cwd, String... cmd) throws IOException, InterruptedException {
		File out = File.createTempFile("out", ".txt");
		// Output and errors go into one file, so the process never waits on a full pipe.
		Process p = new ProcessBuilder(cmd).directory(cwd).redirectErrorStream(true).redirectOutput(out).start();
		// After five minutes the process is killed and the test fails.
		if (!p.waitFor(5, TimeUnit.MINUTES)) {
			p.destroyForcibly();
			throw new IOException("timed out: " + Arrays.toString(cmd));
		}
		// The exit code is never checked; only the printed text is returned.
		return new String(Files.readAllBytes(out.toPath()), "UTF-8");
	}

	public File file(String path) {
		return new File(dir, path);
	}

	public String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
