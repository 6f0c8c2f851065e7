package com.lanretro.dx.icdx.forwarder;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.MemoryQueue;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Exceptions;
import com.lanretro.lib.util.Json;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Runs the status module and the forwarder from a JSON settings file, forwarding the JSON objects
 * read from standard input, one a line. Exits 0 once every batch is confirmed, else 1.
 */
public final class Main {
	/**
	 * Holds only static helpers.
	 */
	private Main() {
	}

	/**
	 * Joins the modules as the framework does: input -> StatusModule -> queue ->
	 * ICDXForwarderModule. Both are initialised and the status module runs on its own thread; the
	 * caller runs the forwarder.
	 */
	static ICDXForwarderModule join(Settings settings, Source<Message> input) throws Exception {
		final MemoryQueue<Message> forwarded = new MemoryQueue<>();
		final StatusModule status = new StatusModule(settings, input, forwarded);
		final ICDXForwarderModule forwarder = new ICDXForwarderModule(settings, forwarded);
		// Both modules are initialised before any thread starts, so a failed init throws out of
		// join and nothing is left running.
		status.init();
		forwarder.init();
		new Thread(() -> {
			try {
				status.run();
			} catch (Exception e) {
				// The caller runs only the forwarder, so a status module failure is handed to it
				// to end its run.
				forwarder.initiateAbnormalExit("Status module: " + Exceptions.friendlyMessage(e));
			}
		}).start();
		return forwarder;
	}

	public static void main(String[] args) {
		try {
			final Settings settings = new Settings(Json.parseObject(Files.readString(Path.of(args[0]))));
			final MemoryQueue<Message> input = new MemoryQueue<>();
			final ICDXForwarderModule forwarder = join(settings, input);
			// The forwarder runs on its own thread so that this one can keep reading standard
			// input; the FutureTask keeps its exception for run.get.
			final FutureTask<Void> run = new FutureTask<>(() -> {
				forwarder.run();
				return null;
			});
			new Thread(run).start();
			final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			for (String line; (line = in.readLine()) != null;) {
				if (!line.isBlank()) {
					// A line that is not one JSON object throws and exits 1.
					input.put(new Message(Json.parseObject(line)));
				}
			}
			// Without this, the forwarder never sees its source end and run.get never returns.
			input.end();
			run.get();
			System.out.println(forwarder.statistics());
			System.exit(0);
		} catch (Throwable t) {
			// run.get wraps the forwarder's failure in an ExecutionException, so the cause is
			// unwrapped to report the forwarder's own message.
			System.err.println(Exceptions.friendlyMessage(t instanceof ExecutionException ? t.getCause() : t));
			System.exit(1);
		}
	}
}
