/*
 * Consumes person records from Kafka, hands each one to processors supplied by KafkaPersonService,
 * and reports the stream state as actuator health. A stored factory builds and starts a fresh
 * KafkaStreams instance. The constructor uses the factory once, and the state listener uses it
 * again whenever the current instance stops while no shutdown is in progress. close sets the
 * shutdown flag first, so the final NOT_RUNNING transition does not start a rebuild. Health reads
 * whichever instance is current, which is why that field is volatile.
 */
package de.braretix.authentication.application;

import de.braretix.authentication.model.kafka.KafkaPerson;
import de.braretix.authentication.model.kafka.KafkaPersonExternalId;
import de.braretix.authentication.service.KafkaPersonService;

import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.PreDestroy;

import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.errors.LogAndContinueExceptionHandler;
import org.apache.kafka.streams.kstream.Consumed;
import org.apache.kafka.streams.processor.LogAndSkipOnInvalidTimestamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.health.AbstractHealthIndicator;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.Status;
import org.springframework.kafka.support.serializer.JsonSerde;
import org.springframework.stereotype.Service;

/**
 * Service that consumes the person topics, passes them to the {@link KafkaPersonService} and reports the stream state
 * as health.
 */
@Service
@ParametersAreNonnullByDefault
public class KafkaStreamsService extends AbstractHealthIndicator implements KafkaStreams.StateListener {
  private static final Logger LOG = LoggerFactory.getLogger(KafkaStreamsService.class);
  /**
   * JSON serdes for the record values; keys are read as plain strings.
   */
  private static final Serde<KafkaPerson> PROFILE_SERDE = new JsonSerde<>(KafkaPerson.class);
  private static final Serde<KafkaPersonExternalId> PROFILE_EXTERNAL_ID_SERDE = new JsonSerde<>(
    KafkaPersonExternalId.class);
  /**
   * Upper bound on how long the close call made from the ERROR state waits.
   */
  private static final int KAFKA_STREAMS_CLOSE_TIMEOUT_SECONDS = 10;
  private final KafkaPersonService _kafkaPersonService;
  /**
   * Captures the constructor's settings so that onChange can later rebuild the same topology.
   */
  private final Supplier<KafkaStreams> _kafkaStreamsFactory;
  private volatile KafkaStreams _kafkaStreams;
  /**
   * close sets this before it stops the instance, and onChange checks it to decide whether a
   * stopped instance is replaced.
   */
  private boolean _shuttingDown = false;

  public KafkaStreamsService(@Value("${kafka.bootstrapServers}") final String kafkaBootstrapServers,
      @Value("${kafka.streams.stateDir:/tmp/kafka-streams}") final String kafkaStreamsStateDir,
      @Value("${sso.useEmailForUserLookup}") final boolean useEmailForUserLookup,
      final KafkaPersonService kafkaPersonService) {
    _kafkaPersonService = kafkaPersonService;
    _kafkaStreamsFactory = () -> initKafkaStreams(kafkaBootstrapServers, kafkaStreamsStateDir, useEmailForUserLookup);
    // The stream starts here, during bean construction, so consumption begins while the
    // application context is still being created.
    _kafkaStreams = _kafkaStreamsFactory.get();
  }

  /**
   * Init Kafka streams.
   */
  @Nonnull
  private KafkaStreams initKafkaStreams(final String kafkaBootstrapServers, final String kafkaStreamsStateDir,
      final boolean useEmailForUserLookup) {
    final Properties config = new Properties();
    // A random UUID suffix gives each instance, and each rebuild, its own application id. As a
    // result, no committed offsets or local state are shared between instances or rebuilds.
    config.put(StreamsConfig.APPLICATION_ID_CONFIG, "just-authentication-" + UUID.randomUUID().toString());
    config.put(StreamsConfig.BOOTSTRAP_SERVERS_CONFIG, kafkaBootstrapServers);
    config.put(StreamsConfig.DEFAULT_KEY_SERDE_CLASS_CONFIG, Serdes.String().getClass());
    config.put(StreamsConfig.DEFAULT_VALUE_SERDE_CLASS_CONFIG, Serdes.String().getClass());
    config.put(StreamsConfig.DEFAULT_TIMESTAMP_EXTRACTOR_CLASS_CONFIG, LogAndSkipOnInvalidTimestamp.class);
    config.put(StreamsConfig.STATE_DIR_CONFIG, kafkaStreamsStateDir);
    // Zero cache bytes turns off record caching, so each record reaches the processors without
    // buffering.
    config.put(StreamsConfig.CACHE_MAX_BYTES_BUFFERING_CONFIG, 0);
    // Records that fail to deserialize are logged and skipped instead of stopping the stream. The
    // timestamp extractor above does the same for records with invalid timestamps.
    config.put(StreamsConfig.DEFAULT_DESERIALIZATION_EXCEPTION_HANDLER_CLASS_CONFIG,
      LogAndContinueExceptionHandler.class);

    // Start stream to listen to person changes
    final StreamsBuilder builder = new StreamsBuilder();
    // The processor supplier calls personProcessor each time the stream asks it for a processor.
    builder.<String, KafkaPerson>stream("just.persons", Consumed.with(Serdes.String(), PROFILE_SERDE)).process(
      () -> _kafkaPersonService.personProcessor());
    // The external-id topic is subscribed only when users are not looked up by email.
    if (!useEmailForUserLookup) {
      builder.<String, KafkaPersonExternalId>stream("just.persons.externalId",
        Consumed.with(Serdes.String(), PROFILE_EXTERNAL_ID_SERDE)).process(
          () -> _kafkaPersonService.externalIdProcessor());
    }
    final KafkaStreams kafkaStreams = new KafkaStreams(builder.build(), config);
    // The listener is registered before start, so the startup transitions also reach onChange.
    kafkaStreams.setStateListener(this);
    kafkaStreams.start();
    return kafkaStreams;
  }

  @PreDestroy
  public void close() {
    LOG.info("Stopping KafkaStreams");
    _shuttingDown = true;
    // An instance still in CREATED has its listener removed before it is closed, so its
    // transitions are not passed to onChange.
    if (_kafkaStreams.state() == KafkaStreams.State.CREATED) {
      _kafkaStreams.setStateListener(null);
    }
    _kafkaStreams.close();
  }

  @Override
  public void onChange(final KafkaStreams.State newState, final KafkaStreams.State oldState) {
    LOG.info("state change from {} to {}", oldState, newState);
    switch (newState) {
    case ERROR:
      // Closing waits at most 10 seconds and moves the instance on to NOT_RUNNING, which reaches
      // the rebuild branch below.
      _kafkaStreams.close(KAFKA_STREAMS_CLOSE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
      break;
    case NOT_RUNNING:
      // A closed instance cannot be started again, so a new one takes its place.
      if (!_shuttingDown) {
        // The factory registers this listener on the new instance and starts it, so the same
        // recovery repeats on every later failure.
        _kafkaStreams = _kafkaStreamsFactory.get();
      }
      break;
    default:
      break;
    }
  }

  @Override
  protected void doHealthCheck(@Nonnull final Health.Builder builder) {
    // isRunning is true for RUNNING and REBALANCING, so a rebalance still counts as UP; every
    // other state reports DOWN.
    final Status status = _kafkaStreams.state().isRunning() ? Status.UP : Status.DOWN;
    builder.withDetail("KafkaStream.State", _kafkaStreams.state()).status(status);
  }
}
