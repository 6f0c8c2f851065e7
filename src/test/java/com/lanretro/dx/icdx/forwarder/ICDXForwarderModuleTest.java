/*
 * Tests the status and forwarder modules joined as Main joins them, against a live broker on
 * localhost in the "dx" virtual host. Each test gets its own fanout exchange, and binds a private
 * queue to it so it can read what the forwarder publishes. The tests cover the test message and
 * batch order, the direct forward calls, start-up errors, a broker NACK and recovery after the
 * broker closes the channel. Messages are read by polling, which waits up to about five seconds
 * before failing.
 */
package com.lanretro.dx.icdx.forwarder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.MessageList;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.MemoryQueue;
import com.lanretro.lib.util.Maps;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;

/** Runs the modules as Main joins them against the local RabbitMQ that scripts/broker.sh starts. */
public class ICDXForwarderModuleTest {
	/**
	 * JUnit builds a new instance for each test, so every test gets a fresh exchange and no test
	 * sees another's messages.
	 */
	private final String exchange = "test-" + UUID.randomUUID();
	private Channel admin;

	@Before
	public void declareExchange() throws Exception {
		final ConnectionFactory factory = new ConnectionFactory();
		// The client's defaults give localhost and guest/guest, and "dx" is the vhost Factory
		// falls back to when the settings name none, so admin and forwarder reach the same
		// exchange.
		factory.setVirtualHost("dx");
		admin = factory.newConnection().createChannel();
		admin.exchangeDeclare(exchange, "fanout");
	}

	private String bind(Map<String, Object> arguments) throws Exception {
		// Declares a server-named, non-durable, exclusive, auto-delete queue. Binding it to a
		// fanout exchange ignores the empty routing key, so it receives every publish.
		final String queue = admin.queueDeclare("", false, true, true, arguments).getQueue();
		admin.queueBind(queue, exchange, "");
		return queue;
	}

	private Settings settings(Object... changes) {
		final Map<String, Object> settings = Maps.of("app_uuid", "app-1", "remote_uuid", "remote-1",
				"host", "localhost", "username", "guest", "password", "guest", "exchange_name", exchange,
				"retry_initial_millis", 50);
		// Later pairs replace the defaults. A pair with a null value stores null, which FlexMap
		// reads as a missing setting.
		settings.putAll(Maps.of(changes));
		return new Settings(settings);
	}

	private static MemoryQueue<Message> input(int... ids) {
		// The queue is not ended here. A caller ends it when run should finish, or leaves it open
		// to keep run waiting.
		final MemoryQueue<Message> input = new MemoryQueue<>();
		for (int id : ids) {
			input.put(new Message(Maps.of("id", id)));
		}
		return input;
	}

	private GetResponse get(String queue) throws Exception {
		for (int i = 0; i < 100; i++) {
			// Auto-ack removes each message as it is read, so successive calls return successive
			// messages.
			final GetResponse response = admin.basicGet(queue, true);
			if (response != null) {
				return response;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("nothing arrived on " + queue);
	}

	private String body(String queue) throws Exception {
		return new String(get(queue).getBody(), StandardCharsets.UTF_8);
	}

	private static long successful(ICDXForwarderModule forwarder) {
		return forwarder.statistics().get("successful").get();
	}

	@Test
	public void forwardsTestMessageThenBatchesInOrder() throws Exception {
		final String queue = bind(null);
		final MemoryQueue<Message> input = input(1, 2, 3);
		input.end();
		final ICDXForwarderModule forwarder = Main.join(settings(), input);
		forwarder.run();

		final ObjectMapper mapper = new ObjectMapper();
		final Map<?, ?> test = mapper.readValue(body(queue), Map.class);
		assertEquals(List.of(-1, 3, 1), List.of(test.get("id"), test.get("category_id"), test.get("severity_id")));
		final List<Object> forwarded = new ArrayList<>();
		// The three messages may arrive split over several batches, so arrays are gathered until
		// three items are in hand.
		while (forwarded.size() < 3) {
			final GetResponse response = get(queue);
			assertEquals("application/json", response.getProps().getContentType());
			assertEquals("app-1", response.getProps().getHeaders().get("x-epmp-forwarder-id").toString());
			forwarded.addAll(mapper.readValue(response.getBody(), List.class));
		}
		assertEquals(List.of(Map.of("id", 1), Map.of("id", 2), Map.of("id", 3)), forwarded);
		// The counter counts messages, not batches, so it reaches 3 however the messages were
		// split.
		assertEquals(3, successful(forwarder));
	}

	@Test
	public void otherEntryPointsPublishDataWithoutMeta() throws Exception {
		final String queue = bind(null);
		final MemoryQueue<Message> input = input();
		input.end();
		final ICDXForwarderModule forwarder = Main.join(settings(), input);
		final Map<String, Object> meta = Maps.of("meta", true);
		forwarder.forward(List.of(Maps.of("id", 1), Maps.of("id", 2)), meta);
		final MessageList list = new MessageList();
		list.add(new Message(Maps.of("id", 3)));
		forwarder.forward(list);
		forwarder.forward(Maps.of("id", 4), meta);

		get(queue);
		// The meta map does not appear in the body. Each call publishes one JSON array, even for a
		// single map.
		assertEquals("[{\"id\":1},{\"id\":2}]", body(queue));
		assertEquals("[{\"id\":3}]", body(queue));
		assertEquals("[{\"id\":4}]", body(queue));
	}

	@Test
	public void startUpFailuresNameTheSettings() {
		final Error noExchange = assertThrows(Error.class, () -> Main.join(settings("exchange_name", "no-such-exchange",
				"secure", Maps.of("use_ssl", false, "trust_cert_path", "remote.pem")), input()));
		assertTrue(noExchange.getMessage().startsWith("AMQP exchange on remote ICDx does not exist"));
		// The error message lists the settings, noting the unused certificate path.
		assertTrue(noExchange.getMessage().contains("Path: remote.pem\n      (ignored because SSL is not enabled)"));

		final Error wrongPassword = assertThrows(Error.class, () -> Main.join(settings("password", "wrong-secret"), input()));
		assertTrue(wrongPassword.getMessage().startsWith("Failed to connect to destination host"));
		assertTrue(wrongPassword.getMessage().contains("Password (not shown)"));
		// The password must be masked in the message, not just labelled.
		assertFalse(wrongPassword.getMessage().contains("wrong-secret"));

		final Exception missing = assertThrows(IllegalArgumentException.class, () -> Main.join(settings("exchange_name", null), input()));
		assertTrue(missing.getMessage().contains("exchange_name"));
	}

	@Test
	public void nackEndsRunWithoutCountingTheBatch() throws Exception {
		// The test message published by join fills the queue's one slot, so the broker rejects the
		// batch and NACKs the publish.
		bind(Maps.of("x-max-length", 1, "x-overflow", "reject-publish"));
		final MemoryQueue<Message> input = input(1);
		input.end();
		final ICDXForwarderModule forwarder = Main.join(settings(), input);

		assertEquals("NACK after publishing to remote ICDx", assertThrows(Exception.class, forwarder::run).getMessage());
		assertEquals(0, successful(forwarder));
	}

	@Test
	public void publishesOnNewChannelAfterChannelClosed() throws Exception {
		final String queue = bind(null);
		final MemoryQueue<Message> input = input(1);
		final ICDXForwarderModule forwarder = Main.join(settings(), input);
		// run goes on a thread wrapped in a FutureTask because the input is never ended, and its
		// final exception is kept there instead of being thrown into the test.
		new Thread(new FutureTask<>(() -> {
			forwarder.run();
			return null;
		})).start();
		get(queue);
		assertEquals("[{\"id\":1}]", body(queue));

		// Publishing to the deleted exchange makes the broker close the forwarder's channel.
		admin.exchangeDelete(exchange);
		input.put(new Message(Maps.of("id", 2)));
		// Gives the forwarder time to publish id 2 and handle the closed channel before the
		// exchange returns. Deleting the exchange also dropped the queue's binding, hence the
		// rebind.
		Thread.sleep(1000);
		admin.exchangeDeclare(exchange, "fanout");
		admin.queueBind(queue, exchange, "");
		input.put(new Message(Maps.of("id", 3)));

		// The batch for id 2 went to the deleted exchange, so the next message the queue receives
		// holds id 3.
		assertEquals("[{\"id\":3}]", body(queue));
		for (int i = 0; i < 100 && successful(forwarder) < 2; i++) {
			Thread.sleep(50);
		}
		assertEquals(2, successful(forwarder));
		// Interrupts run, which would otherwise wait forever on the open input.
		forwarder.initiateAbnormalExit("test over");
	}
}
