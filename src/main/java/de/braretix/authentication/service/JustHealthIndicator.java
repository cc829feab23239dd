package de.braretix.authentication.service;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;

/**
 * Health indicator of a service bean: the bean fills a builder, and a failing check reports down
 * with its exception.
 */
@ParametersAreNonnullByDefault
public interface JustHealthIndicator extends HealthIndicator {

    /**
     * Mark the builder up or down and add details; throwing any exception instead makes the check
     * report down with that exception.
     */
    void doHealthCheck(Health.Builder builder) throws Exception;

    @Nonnull
    @Override
    default Health health() {
        // A fresh builder per call, so details from an earlier check never carry over.
        final Health.Builder builder = new Health.Builder();
        try {
            doHealthCheck(builder);
        } catch (Exception e) {
            builder.down(e);
        }
        return builder.build();
    }

}
