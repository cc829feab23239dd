/*
 * Active only under the standalone profile, this adds an AJP/1.3 connector to the embedded Tomcat
 * factory, next to its default connector, so the server accepts AJP traffic as well.
 */
package de.braretix.authentication.application;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.catalina.connector.Connector;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.embedded.EmbeddedServletContainerFactory;
import org.springframework.boot.context.embedded.tomcat.TomcatEmbeddedServletContainerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@Profile("standalone")
@ConfigurationProperties
@ParametersAreNonnullByDefault
public class StandaloneConfiguration {

	@Nonnull
	@Bean("tomcatFactory")
	public EmbeddedServletContainerFactory servletContainer(
			@Value("${server.ajpPort:6009}") int ajpPort,
			@Value("${server.ajpPacketSize:65536}") int ajpPacketSize) {
		TomcatEmbeddedServletContainerFactory tomcat = new TomcatEmbeddedServletContainerFactory();
		Connector ajpConnector = new Connector("AJP/1.3");
		ajpConnector.setPort(ajpPort);
		// The port falls back to 6009 and the packet size to 65536 when server.ajpPort or
		// server.ajpPacketSize is unset. The packet size has no typed setter here, so it is passed
		// as a generic connector attribute.
		ajpConnector.setAttribute("packetSize", ajpPacketSize);
		tomcat.addAdditionalTomcatConnectors(ajpConnector);
		return tomcat;
	}
}
