/*
 * Runs SeparateSeapineDalsalio in its own JVM, with this JVM's java binary and class path, and
 * checks its combined output and exit code.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SeparateSeapineDalsalioTest
{
	static void run(int exitCode, String... args) throws Exception
	{
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "SeparateSeapineDalsalio"));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		assertEquals("Invalid argument.", new String(process.getInputStream().readAllBytes()).trim());
		assertEquals(exitCode, process.waitFor());
	}

	@Test
	void refusesShortArgumentsAndTheLicence() throws Exception
	{
		// Eight arguments end with exit code 1; with four file paths added, the same message comes
		// with exit 25, the low byte of -999 (-999 + 4·256).
		run(1, "1", "30", "1", "owner", "organization", "5", "servermerge3", "DEFAULT_ENCODING");
		// -999, as the process reports it
		run(25, "1", "30", "1", "owner", "organization", "5", "servermerge3", "DEFAULT_ENCODING", "one", "two", "result", "parent");
	}
}
