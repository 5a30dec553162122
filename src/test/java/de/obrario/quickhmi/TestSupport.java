package de.obrario.quickhmi;

import static org.junit.jupiter.api.Assertions.fail;

import de.obrario.quickhmi.servercommons.ServerUtils;
import de.obrario.quickhmi.stubs.ExportEditor;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * Shared steps of the tests: the program data dir the programs use, exports made with the editor
 * stand-in from the sample project, and the programs run as a user runs them, one line typed after
 * each prompt.
 */
public final class TestSupport {
	public static final Path TARGET = Paths.get("target").toAbsolutePath();
	public static final Path PROGRAM_DATA = Paths.get(ServerUtils.getProgramDataDir());
	public static final Path INSTANCE = PROGRAM_DATA.resolve("instances").resolve("1");
	public static final String DAEMON = "/etc/init.d/qhmiserver";

	private TestSupport() {
	}

	/** Stops the server stand-in and removes what earlier runs left in the program data dir. */
	public static void reset() throws Exception {
		daemon("stop");
		for (String name : new String[] { "instances", "server.cfg", "certificates" }) {
			FileUtils.deleteQuietly(PROGRAM_DATA.resolve(name).toFile());
		}
	}

	public static String daemon(String command) throws Exception {
		Process p = new ProcessBuilder(DAEMON, command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	/** Copies the sample project into dir, so that a test can change it. */
	public static Path sampleProject(Path dir) throws IOException {
		Path copy = dir.resolve("project");
		FileUtils.copyDirectory(new File("stubs/sample_project"), copy.toFile());
		return copy;
	}

	public static void replace(Path file, String from, String to) throws IOException {
		String text = Files.readString(file);
		if (!text.contains(from)) {
			fail(from + " not in " + file);
		}
		Files.writeString(file, text.replace(from, to));
	}

	/** Packs a project folder into an export with the editor stand-in. */
	public static Path export(Path project, Path export) throws Exception {
		ExportEditor.main(new String[] { project.toString(), export.toString() });
		return export;
	}

	public static Path sampleExport(Path dir) throws Exception {
		return export(sampleProject(dir), dir.resolve("sample.qexp"));
	}

	public static Proc run(Path cwd, String jar, String... args) throws IOException {
		List<String> command = new ArrayList<String>(Arrays.asList("java", "-jar", TARGET.resolve(jar).toString()));
		command.addAll(Arrays.asList(args));
		return new Proc(new ProcessBuilder(command).directory(cwd.toFile()).redirectErrorStream(true).start());
	}

	/** Runs the program on a terminal of its own, for the prompts that read from the terminal. */
	public static Proc runOnTerminal(Path cwd, String jar) throws IOException {
		String command = "java -jar '" + TARGET.resolve(jar) + "'";
		return new Proc(new ProcessBuilder("script", "-qec", command, "/dev/null").directory(cwd.toFile()).redirectErrorStream(true).start());
	}

	/** A program run in its own process, read as it prints and answered at its prompts. */
	public static final class Proc implements AutoCloseable {
		private final Process process;
		private final StringBuffer output = new StringBuffer();
		private final Writer input;
		private int mark = 0;

		Proc(Process process) {
			this.process = process;
			this.input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
			Thread reader = new Thread(() -> {
				try (Reader in = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
					int c;
					while ((c = in.read()) != -1) {
						output.append((char) c);
					}
				} catch (IOException e) {
					// the process has ended
				}
			});
			reader.setDaemon(true);
			reader.start();
		}

		/** Waits until the text is printed after what was read before, and returns what lies between. */
		public String expect(String text) throws InterruptedException {
			long deadline = System.currentTimeMillis() + 60000;
			while (System.currentTimeMillis() < deadline) {
				int index = output.indexOf(text, mark);
				if (index >= 0) {
					String seen = output.substring(mark, index + text.length());
					mark = index + text.length();
					return seen;
				}
				Thread.sleep(20);
			}
			return fail("'" + text + "' not printed. Output:\n" + output.substring(mark));
		}

		public Proc send(String line) throws IOException {
			input.write(line + "\n");
			input.flush();
			return this;
		}

		/** Ends the program's input, as Ctrl-D or the end of a piped file does. */
		public void endInput() throws IOException {
			input.close();
		}

		public Proc answer(String prompt, String line) throws Exception {
			expect(prompt);
			return send(line);
		}

		/** Waits for the next option prompt and picks the option with that label. */
		public String choose(String label) throws Exception {
			String menu = expect("Option: ");
			Matcher m = Pattern.compile("(\\d+): " + Pattern.quote(label) + "\\R").matcher(menu);
			if (!m.find()) {
				fail("No option '" + label + "' in:\n" + menu);
			}
			send(m.group(1));
			return menu;
		}

		public String rest() throws InterruptedException {
			waitFor();
			return output.substring(mark);
		}

		public int waitFor() throws InterruptedException {
			if (!process.waitFor(60, java.util.concurrent.TimeUnit.SECONDS)) {
				fail("Still running. Output:\n" + output);
			}
			return process.exitValue();
		}

		@Override
		public void close() {
			process.destroyForcibly();
		}
	}
}
