/*
 * Forwards message batches to a remote ICDx exchange over AMQP, using publisher confirms to decide
 * when each batch is acknowledged upstream. init must run first. It connects, opens a confirm-mode
 * channel, checks passively that the exchange exists and publishes a test message, and it turns
 * any failure into an Error that lists the settings. Each forward call encodes a batch, stores its
 * deferred acknowledgement in unconfirmedMap under the channel's next publish sequence number,
 * then publishes, retrying with backoff on a fresh channel. The confirm listener is called by the
 * AMQP client; it removes confirmed entries, acks them and records statistics, while a nack forces
 * an abnormal exit.
 */
package com.lanretro.dx.icdx.forwarder;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConfirmListener;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ShutdownListener;
import com.lanretro.lib.app.ForwarderModule;
import com.lanretro.lib.app.SimpleModule;
import com.lanretro.lib.event.Severity;
import com.lanretro.lib.flex.FlexMap;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.MessageBatch;
import com.lanretro.lib.msg.MessageList;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.retry.RetryHelper;
import com.lanretro.lib.stats.ForwarderStatistics;
import com.lanretro.lib.util.Exceptions;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Localhost;
import com.lanretro.lib.util.Maps;
import com.lanretro.lib.util.Strings;
import com.lanretro.rabbit.Factory;

import java.io.IOException;
import java.net.SocketException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ICDXForwarderModule extends ForwarderModule {
	private static final Logger logger = LoggerFactory.getLogger(ICDXForwarderModule.class);

	private final ForwarderStatistics stats;
	/**
	 * Pending batches keyed by publish sequence number. It is sorted so a multiple ack can take
	 * every tag up to a number with headMap. It is shared with the confirm listener's thread, so
	 * every access synchronizes on the map itself.
	 */
	private final NavigableMap<Long, MessageBatch.DeferredAcknowledgement> unconfirmedMap = new TreeMap<>();
	/**
	 * Sent as AMQP headers on every publish, including the test message, to tag messages with this
	 * application's UUID.
	 */
	private final Map<String, Object> headers;

	private final String remoteUUID;
	private final boolean useSSL;
	private final String trustCertPath;
	private final String host; // user input
	private final String virtualHost; // user input
	private final String username; // user input

	private final ConnectionFactory connectionFactory;
	/**
	 * Created once in init and never replaced here; only the channel is recreated after failures.
	 */
	private Connection connection;
	/**
	 * Set to null after any publish failure; the next attempt in publishWithRetry sees null and
	 * builds a new channel.
	 */
	private Channel channel;

	private final String exchangeName;

	private final RetryHelper retryHelper;

	public ICDXForwarderModule(Settings settings, Source<Message> source) {
		super(settings, source);
		this.stats = new ForwarderStatistics(settings);

		final String forwarderUUID = SimpleModule.appUuid(settings);

		headers = Collections.unmodifiableMap(Maps.of(
				"x-epmp-forwarder-id", forwarderUUID));

		this.connectionFactory = Factory.create(settings);

		final FlexMap flex = FlexMap.over(settings);
		this.remoteUUID = flex.getRequiredString("remote_uuid");

		// The "secure" subsection is optional; when absent, SSL is off and no certificate path is
		// kept.
		final FlexMap flexSSL = flex.getFlexMap("secure");

		if (flexSSL == null) {
			useSSL = false;
			trustCertPath = null;
		} else {
			useSSL = flexSSL.getBoolean("use_ssl", false);
			trustCertPath = getCertPath(flexSSL);
		}

		this.host = flex.getRequiredString("host");
		this.virtualHost = flex.getString("vhost", "dx");
		this.username = flex.getRequiredString("username");
		this.exchangeName = flex.getRequiredString("exchange_name");

		this.retryHelper = RetryHelper.builder()
				.standardSettings(flex)
				.build();
	}

	/**
	 * Normalizes a missing or empty path to null, so later code only needs a null check to know no
	 * certificate was supplied.
	 */
	private static String getCertPath(final FlexMap flexSSL) {
		final String certPath = flexSSL.getString("trust_cert_path");
		return !Strings.isEmpty(certPath) ? certPath : null;
	}

	private String exceptionMessage(final Exception e) {
		// Map common exception types to a readable error message.
		if (e instanceof SSLHandshakeException) {
			if (!useSSL) {
				return "SSL handshake problem. This forwarder is not configured to use SSL, but somehow experienced an SSL handshake problem anyway.";
			} else if (trustCertPath == null) {
				return "SSL handshake problem. Try supplying the server's SSL certificate in SSL Certificate Path. This forwarder is configured to use SSL and it is likely the remote ICDx is using a self-signed certificate.";
			} else {
				// XXX Could be a certificate problem or some other issue.
				return "SSL handshake problem. The certificate on the remote ICDx cannot be validated against to the certificate supplied in the SSL Certificate Path. Try changing the supplied certificate.";
			}
		} else if (e instanceof SSLException) {
			return useSSL
					? "SSL problem. This forwarder is configured to use SSL but it is likely SSL is not enabled on the remote ICDx."
					: "SSL problem. This forwarder is not configured to use SSL, but somehow experienced an SSL problem anyway.";
		} else if (e instanceof SocketException) {
			return useSSL
					? "Socket problem. This forwarder is configured to use SSL, and there could be an SSL misconfiguration on the remote ICDx."
					: "Socket problem. This forwarder is not configured to use SSL, but it is likely SSL is required on the remote ICDx.";
		} else {
			return Exceptions.friendlyMessage(e);
		}
	}

	/**
	 * Builds the header followed by a checklist of the connection settings for the Error messages
	 * thrown from init and test. The password is never included. For example, with a certificate
	 * path set but useSSL false, the path is printed followed by the "ignored" note.
	 */
	private String failMessage(final String header) {
		final StringBuilder sb = new StringBuilder();
		sb
		.append(header)
		.append("\nDouble-check settings:")
		.append("\n    * ICDx Collector UUID: ").append(remoteUUID)
		.append("\n    * Use SSL: ").append(useSSL)
		.append("\n    * SSL Certificate Path");
		if (trustCertPath == null) {
			sb.append(" not specified");
		} else {
			sb.append(": ").append(trustCertPath);
			if (!useSSL) {
				sb.append("\n      (ignored because SSL is not enabled)");
			}
		}
		sb
		.append("\n    * Host: ").append(host)
		.append("\n    * AMQP Virtual Host");
		if (virtualHost == null) {
			sb.append(" not specified");
		} else {
			sb.append(": ").append(virtualHost);
		}
		sb
		.append("\n    * User Name: ").append(username)
		.append("\n    * Password (not shown)");
		return sb.toString();
	}

	/**
	 * Registered on every channel that setupChannel creates, so it receives confirms for whichever
	 * channel is current.
	 */
	private final ConfirmListener confirmListener = new ConfirmListener() {
		@Override
		public void handleAck(long sequenceNumber, boolean multiple) {
			if (logger.isDebugEnabled()) {
				logger.debug("handleAck - delivery tag {}, multiple {}", sequenceNumber, multiple);
			}

			// With the multiple flag set, one ack confirms every message up to
			// and including the given sequence number.

			if (multiple) {
				// Find all messages up to and including sequenceNumber.

				final List<MessageBatch.DeferredAcknowledgement> confirmedBatches;
				synchronized (unconfirmedMap) {
					if (logger.isDebugEnabled()) {
						logger.debug("handleAck (multiple) - unconfirmedMap size (before): {}", unconfirmedMap.size());
					}
					// The inclusive headMap is a view, so clearing it removes those entries from
					// unconfirmedMap. For example, with pending tags 3, 4, 5 and 7, a multiple ack
					// of 5 takes 3, 4 and 5 and leaves 7.
					final NavigableMap<Long, MessageBatch.DeferredAcknowledgement> confirmedMap = unconfirmedMap.headMap(sequenceNumber, true);
					confirmedBatches = new ArrayList<>(confirmedMap.values());
					confirmedMap.clear();
					if (logger.isDebugEnabled()) {
						logger.debug("handleAck (multiple) - unconfirmedMap size (after): {}", unconfirmedMap.size());
					}
				}

				// Acknowledge outside of the synchronized block.
				if (confirmedBatches.isEmpty()) {
					if (logger.isDebugEnabled()) {
						logger.debug("handleAck (multiple) - no match for delivery tag {} (this is normal for test message)", sequenceNumber);
					}
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("handleAck (multiple) - acknowledging {} message batch(es)", confirmedBatches.size());
					}
					for (final MessageBatch.DeferredAcknowledgement messageBatch: confirmedBatches) {
						if (logger.isDebugEnabled()) {
							logger.debug("handleAck (multiple) - acknowledging message batch of size {}", messageBatch.size());
						}
						// Acks run outside the lock so upstream acknowledgement work never blocks
						// publishWithRetry while it registers new batches.
						messageBatch.ack();
						// XXX stats.successful should be called externally
						stats.successful(messageBatch.size());
					}
					logger.debug("handleAck (multiple) - all message batch(es) acknowledged");
				}
			} else {
				final MessageBatch.DeferredAcknowledgement messageBatch;
				synchronized (unconfirmedMap) {
					if (logger.isDebugEnabled()) {
						logger.debug("handleAck - unconfirmedMap size (before): {}", unconfirmedMap.size());
					}
					// A single ack removes only the exact tag; other pending batches stay until
					// their own confirm arrives.
					messageBatch = unconfirmedMap.remove(sequenceNumber);
					if (logger.isDebugEnabled()) {
						logger.debug("handleAck - unconfirmedMap size (after): {}", unconfirmedMap.size());
					}
				}

				// Acknowledge outside of the synchronized block.
				if (messageBatch == null) {
					logger.debug("handleAck - no match for delivery tag {} (this is normal for test message)", sequenceNumber);
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("handleAck - acknowledging message batch of size {}", messageBatch.size());
					}
					messageBatch.ack();
					stats.successful(messageBatch.size());
				}
			}
			if (logger.isDebugEnabled()) {
				final long count;
				synchronized (unconfirmedMap) {
					count = unconfirmedMap.size();
				}
				logger.debug("handleAck - unconfirmed count: {}", count);
			}
		}

		@Override
		public void handleNack(long deliveryTag, boolean multiple) {
			// Force the forwarder to stop processing events.
			logger.warn("NACK - deliveryTag {}, multiple {}", deliveryTag, multiple);
			// No retry or removal happens here; the whole forwarder is stopped rather than risk
			// acknowledging lost data.
			initiateAbnormalExit("NACK after publishing to remote ICDx");
		}
	};

	/**
	 * Precondition: channel must be null, as it is on first setup and after a failed publish. Sets
	 * this.channel and also returns it; callers assigning the result again changes nothing.
	 */
	private Channel setupChannel() throws IOException {
		if (this.channel != null) {
			throw new IllegalStateException("channel is not null before setting up channel");
		}
		// Sequence numbers restart on the new channel, so batches left unconfirmed by the old one
		// can no longer be confirmed: they are dropped and stay unacknowledged upstream.
		synchronized (unconfirmedMap) {
			unconfirmedMap.clear();
		}
		this.channel = connection.createChannel();
		this.channel.addConfirmListener(confirmListener);

		// Put channel in confirm mode.
		this.channel.confirmSelect();

		return this.channel;
	}

	/**
	 * Publishes one sample event with mandatory=true and blocks until it is confirmed, proving the
	 * path to the exchange works before real data flows. The shutdown listener is attached only
	 * for the length of this check, so a channel close during it ends the forwarder with a
	 * readable cause.
	 */
	private void test() {
		final Map<String,Object> testMessage = Maps.of(
				"category_id", 3,
				"severity_id", Severity.Info.value,
				"id", -1,
				"time", Instant.now().toString(),
				"uuid", UUID.randomUUID().toString(),
				"message", "ICDx Forwarder test message over AMQP",
				"device_name", Localhost.hostname,
				"device_ip", Localhost.address);

		final ShutdownListener shutdownListener = cause -> {
			logger.error("Channel shutdown", cause);
			initiateAbnormalExit(failMessage("Channel shutdown: " + exceptionMessage(cause)));
		};

		try {
			logger.info("Publishing test message");

			this.channel.addShutdownListener(shutdownListener);

			final byte[] body = Json.toBytes(testMessage);
			if (logger.isDebugEnabled()) {
				logger.debug("test - Publishing test message of size {} byte(s) to {}", body.length, exchangeName);
			}

			final AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder()
					.contentType("application/json")
					.headers(headers)
					.build();

			// mandatory=true
			channel.basicPublish(exchangeName, /*routingKey*/ "", /*mandatory*/true, properties, body);

			logger.debug("test - Waiting for confirms");
			channel.waitForConfirms();
			logger.debug("test - Done waiting for confirms");

			this.channel.removeShutdownListener(shutdownListener);
			logger.info("Test message published");
		} catch (InterruptedException ie) {
			// Restores the interrupt flag before wrapping, so code above still sees the thread as
			// interrupted.
			Thread.currentThread().interrupt();
			// Don't retry.
			throw new Error(failMessage("Interrupted publishing test message"), ie);
		} catch (IOException ioe) {
			// Don't retry.
			throw new Error(failMessage("Failed to publish test message"), ioe);
		}
	}

	@Override
	public void init() throws Exception {
		super.init();
		// Statistics are registered before connecting, so they exist even when startup fails.
		this.stats.register(statistics());
		try {
			logger.info("Creating connection");

			this.connection = this.connectionFactory.newConnection();
		} catch (IOException | TimeoutException e) {
			// Don't retry.
			throw new Error(failMessage("Failed to connect to destination host: " + Exceptions.friendlyMessage(e)), e);
		}
		try {
			this.channel = setupChannel();
		} catch (IOException ioe) {
			// Don't retry.
			throw new Error(failMessage("Failed to set up AMQP channel: " + Exceptions.friendlyMessage(ioe)), ioe);
		}
		try {
			logger.info("Passively declaring exchange");

			// Passively declare the exchange: it must already exist on the remote ICDx.
			this.channel.exchangeDeclarePassive(exchangeName);
		} catch (IOException ioe) {
			// Don't retry.
			throw new Error(failMessage("AMQP exchange on remote ICDx does not exist. Double-check the ICDx Collector UUID. Also make sure the remote ICDx machine is running and the correct ICDx Collector has started."), ioe);
		}

		test();
	}

	/**
	 * The four-argument basicPublish sends with mandatory=false, unlike the test message; no
	 * basic.return is requested for unroutable messages.
	 */
	private void publish(byte[] body) throws IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("publish - Publishing payload of size {} byte(s) to {}", body.length, exchangeName);
		}

		final AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder()
				.contentType("application/json")
				.headers(headers)
				.build();

		// mandatory=false
		this.channel.basicPublish(exchangeName, /*routingKey*/ "", properties, body);
	}

	/**
	 * Used only to label log lines. It is incremented before use, so the first batch is logged as
	 * publish 2.
	 */
	private int publishCount = 1;
	/**
	 * Returns once the batch is published, not once it is confirmed; the confirm listener acks it
	 * later. The loop has no attempt limit and ends only on success or when the backoff sleep is
	 * interrupted. The body is encoded once and reused for every attempt.
	 */
	private void publishWithRetry(final MessageBatch messageBatch) throws InterruptedException {
		publishCount++;
		final byte[] body = messageBatch.encode();
		final RetryHelper.Backoff backoff = retryHelper.newBackoff();

		for (int attemptCount = 1 ;; attemptCount++) {
			long seqNo = -1;
			try {
				// A channel rebuilt here is checked with a passive exchange declare, so a missing
				// exchange surfaces as a retried failure.
				if (this.channel == null) {
					if (logger.isInfoEnabled()) {
						logger.info("Publish {} attempt {} - creating channel", publishCount, attemptCount);
					}
					this.channel = this.setupChannel();
					// Passively declare the exchange: it must already exist on the remote ICDx.
					this.channel.exchangeDeclarePassive(exchangeName);
				}

				if (logger.isDebugEnabled()) {
					logger.debug("Publish {} attempt {} - publishing message batch of size {}", publishCount, attemptCount, messageBatch.size());
				}

				// Register the batch under its sequence number before publishing so the
				// confirm listener can find it.
				seqNo = this.channel.getNextPublishSeqNo();
				synchronized (unconfirmedMap) {
					unconfirmedMap.put(seqNo, messageBatch.deferredAcknowledgement());
				}

				publish(body);
				break;
			} catch (IOException | RuntimeException e) {
				// The channel may be closed; a new one is created on the next attempt.
				this.channel = null;

				final long interval = backoff.nextPauseMillis();

				final long count;
				synchronized (unconfirmedMap) {
					// seqNo stays -1 when the failure came before registration, such as in
					// setupChannel or the declare. For example, if 12 was registered and publish
					// threw, entry 12 is removed and the retry registers under a number from the
					// new channel.
					if (seqNo >= 0) {
						// If there was an error publishing, then remove the unconfirmed message.
						unconfirmedMap.remove(seqNo);
					}
					count = unconfirmedMap.size();
				}

				logger.warn("Publish {} attempt {} - caught exception (will retry in {}ms) - unconfirmed count: {}", publishCount, attemptCount, interval, count, e);

				// An interrupt during the pause throws InterruptedException out of every forward
				// overload.
				Thread.sleep(interval);
			}
		}
	}

	/**
	 * Does nothing here; acknowledgement is driven by publisher confirms instead.
	 */
	protected void checkpoint(MessageBatch msg) {
		// Not applicable.
	}

	/**
	 * All the other overloads build a MessageBatch and end up here.
	 */
	protected void forward(MessageBatch messageBatch) throws InterruptedException {
		publishWithRetry(messageBatch);
		// stats.successful is done in the ack method.
	}

	/**
	 * meta is not used; only the data maps are sent.
	 */
	protected void forward(Collection<Map<String, Object>> data, Map<String, Object> meta) throws InterruptedException {
		forward(new MessageBatch(data));
	}

	/**
	 * Copies each message into a map so the list can be sent as one batch.
	 */
	protected void forward(MessageList messageList) throws InterruptedException {
		final List<Map<String, Object>> data = new ArrayList<>(messageList.size());
		for (Message message : messageList) {
			data.add(message.toMap());
		}
		forward(new MessageBatch(data));
	}

	protected void forward(Map<String, Object> data, Map<String, Object> meta) throws InterruptedException {
		forward(new MessageBatch(Collections.singletonList(data)));
	}

}
