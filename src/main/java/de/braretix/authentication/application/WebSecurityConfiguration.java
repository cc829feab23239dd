package de.braretix.authentication.application;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import de.braretix.authentication.filter.JustSAMLEntryPoint;
import de.braretix.authentication.filter.JustSAMLProcessingFilter;
import de.braretix.authentication.filter.JustSAMLWebSSOHoKProcessingFilter;
import de.braretix.authentication.filter.RefreshingMetadataDisplayFilter;
import de.braretix.authentication.service.RedisSAMLMessageStorageFactory;

import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.servlet.Filter;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.velocity.app.VelocityEngine;
import org.opensaml.xml.parse.ParserPool;
import org.opensaml.xml.parse.StaticBasicParserPool;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.saml.SAMLAuthenticationProvider;
import org.springframework.security.saml.SAMLDiscovery;
import org.springframework.security.saml.SAMLEntryPoint;
import org.springframework.security.saml.SAMLLogoutFilter;
import org.springframework.security.saml.SAMLLogoutProcessingFilter;
import org.springframework.security.saml.SAMLProcessingFilter;
import org.springframework.security.saml.SAMLWebSSOHoKProcessingFilter;
import org.springframework.security.saml.context.SAMLContextProvider;
import org.springframework.security.saml.context.SAMLContextProviderImpl;
import org.springframework.security.saml.metadata.MetadataDisplayFilter;
import org.springframework.security.saml.parser.ParserPoolHolder;
import org.springframework.security.saml.processor.HTTPArtifactBinding;
import org.springframework.security.saml.processor.HTTPPAOS11Binding;
import org.springframework.security.saml.processor.HTTPPostBinding;
import org.springframework.security.saml.processor.HTTPRedirectDeflateBinding;
import org.springframework.security.saml.processor.HTTPSOAP11Binding;
import org.springframework.security.saml.processor.SAMLBinding;
import org.springframework.security.saml.processor.SAMLProcessor;
import org.springframework.security.saml.processor.SAMLProcessorImpl;
import org.springframework.security.saml.util.VelocityFactory;
import org.springframework.security.saml.websso.ArtifactResolutionProfileImpl;
import org.springframework.security.saml.websso.SingleLogoutProfile;
import org.springframework.security.saml.websso.SingleLogoutProfileImpl;
import org.springframework.security.saml.websso.WebSSOProfile;
import org.springframework.security.saml.websso.WebSSOProfileConsumer;
import org.springframework.security.saml.websso.WebSSOProfileConsumerHoKImpl;
import org.springframework.security.saml.websso.WebSSOProfileConsumerImpl;
import org.springframework.security.saml.websso.WebSSOProfileECPImpl;
import org.springframework.security.saml.websso.WebSSOProfileHoKImpl;
import org.springframework.security.saml.websso.WebSSOProfileImpl;
import org.springframework.security.saml.websso.WebSSOProfileOptions;
import org.springframework.security.web.DefaultSecurityFilterChain;
import org.springframework.security.web.FilterChainProxy;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.security.web.authentication.logout.LogoutHandler;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.security.web.authentication.logout.SimpleUrlLogoutSuccessHandler;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

/**
 * Web security configuration using SAML authentication.
 */
@Configurable
@Configuration
@EnableWebSecurity
@ParametersAreNonnullByDefault
public class WebSecurityConfiguration extends WebSecurityConfigurerAdapter {

	/**
	 * authenticationManager(), called by both processing filters, returns the manager built here,
	 * so every SAML response they receive is checked by this provider.
	 */
	@Override
	protected void configure(AuthenticationManagerBuilder auth) throws Exception {
		auth.authenticationProvider(samlAuthenticationProvider());
	}

	@Override
	protected void configure(HttpSecurity http) throws Exception {
		// The SAML entry point takes the place of the basic-auth challenge. As the only entry
		// point registered, it handles every unauthenticated request to a protected path, which
		// therefore starts a login at the identity provider.
		http.httpBasic().authenticationEntryPoint(samlEntryPoint());
		http.csrf().disable();
		// The proxy matches only the patterns mapped in samlFilter. Any other request passes
		// through it unchanged.
		http.addFilterAfter(samlFilter(), BasicAuthenticationFilter.class);
		// Rules are checked in order and the first match wins, so the permitAll paths must stay
		// above anyRequest. fullyAuthenticated also refuses remember-me logins.
		http.authorizeRequests()
				// these are the entry points for the login/redirect process
				.antMatchers("/").permitAll()
				.antMatchers("/manage/**").permitAll()
				.antMatchers("/heartbeat").permitAll()
				.antMatchers("/logout").permitAll()
				.antMatchers("/error").permitAll()
				// the saml system has to have full access
				.antMatchers("/saml/**").permitAll()

				.antMatchers("/test/session").permitAll()

				.antMatchers("/adfs/error").permitAll()

				.anyRequest().fullyAuthenticated();

		// the logout
		http.logout().logoutSuccessHandler(successLogoutHandler());
	}

	/**
	 * Maps the SAML endpoints to their filters.
	 *
	 * @return a filter chain processing SAML messages
	 * @throws Exception
	 */
	@Bean("samlFilter")
	@Nonnull
	public FilterChainProxy samlFilter() throws Exception {
		// Each pattern becomes its own one-filter chain. ImmutableMap keeps insertion order and
		// the proxy uses the first chain whose pattern matches, so patterns are tried top to
		// bottom. Because the class is a @Configuration, these calls return the container's shared
		// beans rather than new instances.
		return createAntFilterChain(ImmutableMap.<String, Filter>builder()
				.put("/saml/login/**", samlEntryPoint())
				.put("/saml/logout/**", samlLogoutFilter())
				.put("/saml/metadata/**", metadataDisplayFilter())
				.put("/saml/SSO/**", samlProcessingFilter())
				.put("/saml/HoKSSO/**", samlHoKProcessingFilter())
				.put("/saml/SingleLogout/**", samlLogoutProcessingFilter())
				.put("/saml/discovery/**", samlIDPDiscovery())
				.build());
	}

	/**
	 * Turns each pattern-to-filter entry into a DefaultSecurityFilterChain with an Ant matcher. An
	 * empty map would produce a proxy with no chains, which passes every request straight through.
	 */
	@Nonnull
	private FilterChainProxy createAntFilterChain(ImmutableMap<String, Filter> mappedFilter) {
		return new FilterChainProxy(mappedFilter.entrySet().stream()
				.map(entry -> new DefaultSecurityFilterChain(new AntPathRequestMatcher(entry.getKey()), entry.getValue()))
				.collect(Collectors.toList())
		);
	}

	/**
	 * Entry point that starts the SAML authentication at the identity provider.
	 * Scoping is not included in the authentication requests.
	 *
	 * @return the SAML entry point
	 */
	@Bean("samlEntryPoint")
	@Nonnull
	public SAMLEntryPoint samlEntryPoint() {
		WebSSOProfileOptions defaultProfileOptions = new WebSSOProfileOptions();
		defaultProfileOptions.setIncludeScoping(Boolean.FALSE);

		SAMLEntryPoint samlEntryPoint = new JustSAMLEntryPoint();
		samlEntryPoint.setDefaultProfileOptions(defaultProfileOptions);

		return samlEntryPoint;
	}

	/**
	 * Filter that starts the logout, either locally or through the identity provider.
	 *
	 * @return the SAML logout filter
	 */
	@Bean("samlLogoutFilter")
	@Nonnull
	public SAMLLogoutFilter samlLogoutFilter() {
		// The same one-element array serves as both the local and the global logout handlers.
		// Either way the security context is cleared and the session invalidated, and then the
		// user is sent to /.
		LogoutHandler[] logoutHandler = new LogoutHandler[] { logoutHandler() };
		return new SAMLLogoutFilter(successLogoutHandler(), logoutHandler, logoutHandler);
	}

	@Bean("metadataDisplayFilter")
	@Nonnull
	public MetadataDisplayFilter metadataDisplayFilter() {
		return new RefreshingMetadataDisplayFilter();
	}

	/**
	 * Filter that processes the SAML response of the identity provider.
	 * On success it redirects to the saved request (default /), on failure it forwards to /error.
	 *
	 * @return a SAMLProcessing filter for validating the redirected request
	 * @throws Exception
	 */
	@Bean("samlWebSSOProcessingFilter")
	@Nonnull
	public SAMLProcessingFilter samlProcessingFilter() throws Exception {
		// Success and failure go through the two shared handler beans. The manager is the one that
		// holds the SAML provider.
		SAMLProcessingFilter samlProcessingFilter = new JustSAMLProcessingFilter();
		samlProcessingFilter.setAuthenticationManager(authenticationManager());
		samlProcessingFilter.setAuthenticationSuccessHandler(successRedirectHandler());
		samlProcessingFilter.setAuthenticationFailureHandler(failureRedirectHandler());
		return samlProcessingFilter;
	}

	/**
	 * Holder-of-key variant of the SAML processing filter.
	 *
	 * @return SAML HoK processing
	 * @throws Exception
	 */
	@Bean("samlWebSSOHoKProcessingFilter")
	@Nonnull
	public SAMLWebSSOHoKProcessingFilter samlHoKProcessingFilter() throws Exception {
		// Built exactly like samlProcessingFilter, with the same manager and handlers; only the
		// filter class differs. Keep the two in step when changing either one.
		SAMLWebSSOHoKProcessingFilter samlProcessingFilter = new JustSAMLWebSSOHoKProcessingFilter();
		samlProcessingFilter.setAuthenticationManager(authenticationManager());
		samlProcessingFilter.setAuthenticationSuccessHandler(successRedirectHandler());
		samlProcessingFilter.setAuthenticationFailureHandler(failureRedirectHandler());
		return samlProcessingFilter;
	}

	/**
	 * Processes logout requests and responses of the identity provider.
	 *
	 * @return the SAML logout processing filter
	 */
	@Bean("samlLogoutProcessingFilter")
	@Nonnull
	public SAMLLogoutProcessingFilter samlLogoutProcessingFilter() {
		// Uses the same success handler and logout handler as samlLogoutFilter, so logout started
		// by the identity provider ends the same way: context cleared, session invalidated,
		// redirect to /.
		return new SAMLLogoutProcessingFilter(successLogoutHandler(), logoutHandler());
	}

	@Bean("samlIDPDiscovery")
	@Nonnull
	public SAMLDiscovery samlIDPDiscovery() {
		return new SAMLDiscovery();
	}

	@Bean("successRedirectHandler")
	@Nonnull
	public AuthenticationSuccessHandler successRedirectHandler() {
		SavedRequestAwareAuthenticationSuccessHandler handler = new SavedRequestAwareAuthenticationSuccessHandler();
		// If no saved request exists, for example when login started at /saml/login directly, the
		// user lands on /.
		handler.setDefaultTargetUrl("/");
		return handler;
	}

	@Bean("failureRedirectHandler")
	@Nonnull
	public AuthenticationFailureHandler failureRedirectHandler() {
		SimpleUrlAuthenticationFailureHandler handler = new SimpleUrlAuthenticationFailureHandler();
		// Forwarding instead of redirecting keeps the authentication exception available as a
		// request attribute for the /error page to read.
		handler.setUseForward(true);
		handler.setDefaultFailureUrl("/error");
		return handler;
	}

	@Bean("successLogoutHandler")
	@Nonnull
	public LogoutSuccessHandler successLogoutHandler() {
		SimpleUrlLogoutSuccessHandler handler = new SimpleUrlLogoutSuccessHandler();
		// Shared by the http.logout() setup and both SAML logout filters, so every logout path
		// ends with a redirect to /.
		handler.setDefaultTargetUrl("/");
		return handler;
	}

	@Bean("logoutHandler")
	@Nonnull
	public LogoutHandler logoutHandler() {
		SecurityContextLogoutHandler handler = new SecurityContextLogoutHandler();
		// Besides clearing the security context, this discards the HTTP session and everything
		// stored in it.
		handler.setInvalidateHttpSession(true);
		return handler;
	}

	/**
	 * SAML authentication provider that does not force the principal to be a string.
	 *
	 * @return the saml authentication provider
	 */
	@Bean
	@Nonnull
	public SAMLAuthenticationProvider samlAuthenticationProvider() {
		SAMLAuthenticationProvider samlAuthenticationProvider = new SAMLAuthenticationProvider();
		// Any code that reads the principal from the resulting authentication must not cast it to
		// String.
		samlAuthenticationProvider.setForcePrincipalAsString(false);
		return samlAuthenticationProvider;
	}

	@Nonnull
	@Bean("samlContextProvider")
	public SAMLContextProvider samlContextProvider(RedisSAMLMessageStorageFactory storageFactory) {
		SAMLContextProviderImpl samlContextProvider = new SAMLContextProviderImpl();
		// Swaps the library's default message storage for the injected factory. All other context
		// settings stay at their defaults.
		samlContextProvider.setStorageFactory(storageFactory);
		return samlContextProvider;
	}

	@Nonnull
	@Bean(name = "processor")
	public SAMLProcessor samlProcessor(@Qualifier("redirectBinding") SAMLBinding redirectBinding,
									   @Qualifier("postBinding") SAMLBinding postBinding,
									   @Qualifier("artifactBinding") SAMLBinding artifactBinding,
									   @Qualifier("soapBinding") SAMLBinding soapBinding,
									   @Qualifier("paosBinding") SAMLBinding paosBinding
	) {
		// The processor picks the first binding in this list that accepts an incoming message, so
		// the order matters wherever more than one binding could match.
		return new SAMLProcessorImpl(ImmutableList.of(redirectBinding, postBinding, artifactBinding, soapBinding, paosBinding));
	}

	/**
	 * maxAuthenticationAge is in seconds, so the default 28800 is 8 hours. Assertions whose
	 * authentication instant is older than that are rejected.
	 */
	@Nonnull
	@Bean("webSSOprofileConsumer")
	public WebSSOProfileConsumer webSSOProfileConsumer(@Value("${sso.maxAuthenticationAge:28800}") long maxAuthenticationAge) {
		WebSSOProfileConsumerImpl webSSOProfileConsumer = new WebSSOProfileConsumerImpl();
		webSSOProfileConsumer.setMaxAuthenticationAge(maxAuthenticationAge);
		return webSSOProfileConsumer;
	}

	/**
	 * Reads the same property and default as webSSOProfileConsumer, so the standard and
	 * holder-of-key flows enforce one age limit.
	 */
	@Nonnull
	@Bean("hokWebSSOprofileConsumer")
	public WebSSOProfileConsumer hokWebSSOProfileConsumer(@Value("${sso.maxAuthenticationAge:28800}") long maxAuthenticationAge) {
		WebSSOProfileConsumerHoKImpl webSSOProfileConsumerHoK = new WebSSOProfileConsumerHoKImpl();
		webSSOProfileConsumerHoK.setMaxAuthenticationAge(maxAuthenticationAge);
		return webSSOProfileConsumerHoK;
	}

	@Nonnull
	@Bean("webSSOprofile")
	public WebSSOProfile webSSOProfile() {
		return new WebSSOProfileImpl();
	}

	@Nonnull
	@Bean("hokWebSSOProfile")
	public WebSSOProfile hokWebSSOProfile() {
		return new WebSSOProfileHoKImpl();
	}

	@Nonnull
	@Bean("ecpprofile")
	public WebSSOProfile ecpProfile() {
		return new WebSSOProfileECPImpl();
	}

	@Nonnull
	@Bean("logoutprofile")
	public SingleLogoutProfile logoutProfile() {
		return new SingleLogoutProfileImpl();
	}

	/**
	 * initMethod makes Spring call initialize() on the pool before any dependent binding receives
	 * it.
	 */
	@Nonnull
	@Bean(name = "parserPool", initMethod = "initialize")
	public ParserPool parserPool() {
		return new StaticBasicParserPool();
	}

	@Nonnull
	@Bean(name = "velocityEngine")
	public VelocityEngine velocityEngine() {
		// The library's ready-made engine, shared by the POST and artifact bindings, which use it
		// to render their auto-submitting forms.
		return VelocityFactory.getEngine();
	}

	@Nonnull
	@Bean("postBinding")
	public SAMLBinding postBinding(ParserPool parserPool, VelocityEngine velocityEngine) {
		return new HTTPPostBinding(parserPool, velocityEngine);
	}

	@Nonnull
	@Bean("redirectBinding")
	public SAMLBinding redirectBinding(ParserPool parserPool) {
		return new HTTPRedirectDeflateBinding(parserPool);
	}

	/**
	 * destroyMethod releases the pooled connections when the application context closes.
	 */
	@Nonnull
	@Bean(name = "multiThreadedHttpConnectionManager", destroyMethod = "shutdown")
	public MultiThreadedHttpConnectionManager multiThreadedHttpConnectionManager() {
		return new MultiThreadedHttpConnectionManager();
	}


	/**
	 * Every back-channel HTTP call made with this client goes through the shared pooled connection
	 * manager.
	 */
	@Nonnull
	@Bean(name = "multiThreadedHttpClient")
	public HttpClient multiThreadedHttpClient(@Qualifier("multiThreadedHttpConnectionManager") HttpConnectionManager httpConnectionManager) {
		return new HttpClient(httpConnectionManager);
	}

	/**
	 * An artifact is resolved by a SOAP call to the identity provider, sent through the pooled
	 * HTTP client. A separate processor that knows only the SOAP binding handles that exchange,
	 * apart from the main processor.
	 */
	@Nonnull
	@Bean("artifactBinding")
	public SAMLBinding artifactBinding(ParserPool parserPool, VelocityEngine velocityEngine, @Qualifier("soapBinding") SAMLBinding soapBinding, @Qualifier("multiThreadedHttpClient") HttpClient httpClient) {
		ArtifactResolutionProfileImpl artifactProfile = new ArtifactResolutionProfileImpl(httpClient);
		artifactProfile.setProcessor(new SAMLProcessorImpl(soapBinding));
		return new HTTPArtifactBinding(parserPool, velocityEngine, artifactProfile);
	}

	@Nonnull
	@Bean("soapBinding")
	public SAMLBinding soapBinding(ParserPool parserPool) {
		return new HTTPSOAP11Binding(parserPool);
	}

	@Nonnull
	@Bean("paosBinding")
	public SAMLBinding paosBinding(ParserPool parserPool) {
		return new HTTPPAOS11Binding(parserPool);
	}

	/**
	 * Registered as a bean so the container can supply the parser pool to this library holder.
	 */
	@Nonnull
	@Bean("parserPoolHolder")
	public ParserPoolHolder parserPoolHolder() {
		return new ParserPoolHolder();
	}
}
