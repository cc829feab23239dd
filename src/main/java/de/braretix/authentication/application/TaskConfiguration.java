/*
 * Creates one scheduled thread pool and wraps it as the Spring task scheduler, so work scheduled
 * through the taskScheduler bean runs on that pool.
 */
package de.braretix.authentication.application;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ConcurrentTaskScheduler;

@Configuration
@ConfigurationProperties
@ParametersAreNonnullByDefault
public class TaskConfiguration {
	@Nonnull
	@Bean("taskScheduler")
	public TaskScheduler taskScheduler(ScheduledExecutorService scheduledExecutorService) {
		return new ConcurrentTaskScheduler(scheduledExecutorService);
	}

	@Nonnull
	@Bean("scheduledExecutorService")
	public ScheduledExecutorService scheduledExecutorService() {
		// Ten core threads. With CallerRunsPolicy, a rejected task runs on the thread that
		// submitted it instead of throwing, but the task is dropped once the executor is shut
		// down.
		return new ScheduledThreadPoolExecutor(10, new ThreadPoolExecutor.CallerRunsPolicy());
	}
}
