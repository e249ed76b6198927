package local.avrdevice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Runs stubs/avr-device.sh on a pseudo-terminal of its own for one test, and reads what the
 * stand-in says on standard error.
 */
class StandInBoard implements AutoCloseable
{
	final String port;
	private final Process process;
	private final BufferedReader errors;

	StandInBoard(String... serial) throws IOException
	{
		// Each board gets a fresh temporary directory, so every test has its own port path.
		port = Files.createTempDirectory("avr-device").resolve("tty").toString();
		List<String> command = new ArrayList<String>(Arrays.asList("bash", "stubs/avr-device.sh", port));
		command.addAll(Arrays.asList(serial));
		process = new ProcessBuilder(command).start();
		errors = new BufferedReader(new InputStreamReader(process.getErrorStream()));
		assertEquals("avr-device: ready", errors.readLine());
	}

	String nextErrorLine() throws IOException
	{
		return errors.readLine();
	}

	/**
	 * Stops or continues the stand-in, which keeps its pseudo-terminal open meanwhile.
	 */
	void signal(String name) throws Exception
	{
		new ProcessBuilder("kill", "-" + name, Long.toString(process.pid())).start().waitFor();
	}

	@Override
	public void close() throws InterruptedException
	{
		// Waits, so the process is gone before the next test starts its own.
		process.destroyForcibly().waitFor();
	}
}
