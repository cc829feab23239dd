/*
 * Defines the counter names for login and metadata events and publishes each one with a value of
 * zero. It also supplies an AuthenticationMetricsService that increments those counters through
 * the actuator CounterService. The enum is the single source of names, so a constant added there
 * appears in the published set and can be incremented by that name. The Prometheus endpoint and
 * Spring Boot metrics collection are enabled here.
 */
package de.braretix.authentication.application;

import com.google.common.collect.ImmutableSet;

import de.braretix.authentication.service.AuthenticationMetricsService;

import io.prometheus.client.spring.boot.EnablePrometheusEndpoint;
import io.prometheus.client.spring.boot.EnableSpringBootMetricsCollector;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.boot.actuate.endpoint.PublicMetrics;
import org.springframework.boot.actuate.metrics.CounterService;
import org.springframework.boot.actuate.metrics.Metric;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Metrics.
 *
 * http://prometheus.io
 */
@Configuration
@EnablePrometheusEndpoint
@EnableSpringBootMetricsCollector
@ParametersAreNonnullByDefault
public class MetricsConfiguration {
  /**
   * Each constant holds the metric name used both by the zero-valued publication and by the
   * increments below.
   */
  public enum AuthenticationMetric {
    LOGIN_SUCCESS_COUNT("counter.login.success"),
    LOGIN_FAILURE_COUNT("counter.login.failure"),
    LOGIN_ATTEMPT_COUNT("counter.login.attempt"),
    LOGIN_ERROR_COUNT("counter.login.error"),
    METADATA_REFRESH_COUNT("counter.metadata.refresh");
    private final String _metricName;

    @ParametersAreNonnullByDefault
    AuthenticationMetric(final String metricName) {
      _metricName = metricName;
    }

    @Nonnull
    public String getMetricName() {
      return _metricName;
    }
  }

  @Nonnull
  @Bean("authenticationMetrics")
  public PublicMetrics publicMetrics() {
    // Rebuilds the set from the enum on every call and reports each metric at zero, so every name
    // appears in the output even before its event has occurred.
    return new PublicMetrics() {
      @Nonnull
      @Override
      public Collection<Metric<?>> metrics() {
        final ImmutableSet.Builder<Metric<?>> builder = ImmutableSet.<Metric<?>>builder();
        for (final AuthenticationMetric metricDefinition : AuthenticationMetric.values()) {
          builder.add(new Metric<>(metricDefinition.getMetricName(), 0L));
        }
        return builder.build();
      }
    };
  }

  @Nonnull
  @Bean("adfsMetricsService")
  public AuthenticationMetricsService adfsMetricsService(final CounterService counter) {
    // Each method adds one to exactly one counter. For example, loginSuccess adds one to
    // counter.login.success and loginError adds one to counter.login.error.
    return new AuthenticationMetricsService() {
      @Override
      public void refreshedMetadata() {
        counter.increment(AuthenticationMetric.METADATA_REFRESH_COUNT.getMetricName());
      }

      @Override
      public void loginSuccess() {
        counter.increment(AuthenticationMetric.LOGIN_SUCCESS_COUNT.getMetricName());
      }

      @Override
      public void loginFailure() {
        counter.increment(AuthenticationMetric.LOGIN_FAILURE_COUNT.getMetricName());
      }

      @Override
      public void loginAttempt() {
        counter.increment(AuthenticationMetric.LOGIN_ATTEMPT_COUNT.getMetricName());
      }

      @Override
      public void loginError() {
        counter.increment(AuthenticationMetric.LOGIN_ERROR_COUNT.getMetricName());
      }
    };
  }
}
