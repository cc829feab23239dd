package de.braretix.authentication.controller;

import static org.springframework.http.HttpStatus.SERVICE_UNAVAILABLE;

import de.braretix.jwtfilter.generator.JwtClaimsBuilder;
import de.braretix.jwtfilter.generator.JwtGenerator;
import de.braretix.jwtfilter.keys.JwtKeyLoadingException;
import de.braretix.onx.security.model.JustConnectUser;

import java.io.IOException;
import java.security.Principal;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.servlet.http.HttpServletResponse;

import org.jose4j.lang.JoseException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.view.RedirectView;

/**
 * Turns an authenticated ADFS login into a short-lived JWT handed to the external login endpoint.
 */
@Controller
@RequestMapping("/adfs")
@ParametersAreNonnullByDefault
public class AdfsController {

    public final static String TORO_EXTERNAL_LOGIN_URL = "/toro/external/login";

    private final JwtGenerator _jwtGenerator;

    public AdfsController(JwtGenerator jwtGenerator) {
        _jwtGenerator = jwtGenerator;
    }


    /**
     * Target for requests made while service configuration is incomplete; answers 503 with a
     * plain-text body.
     */
    @RequestMapping("/error")
    public void error(HttpServletResponse response) throws IOException {
        response.setStatus(SERVICE_UNAVAILABLE.value());
        response.getWriter().println("Service Configuration incomplete");
    }

    @Nonnull
    @RequestMapping(path = "/authenticate")
    public RedirectView authenticate(@RequestParam(value = "targeturl", defaultValue = "/") String targeturl, final Principal principal)
            throws JwtKeyLoadingException, JoseException {
        // Both values are sent as query parameters of the redirect, so the token appears in the
        // redirect URL.
        final RedirectView view = new RedirectView(TORO_EXTERNAL_LOGIN_URL);
        view.addStaticAttribute("targeturl", targeturl);
        view.addStaticAttribute("jwt", generateJWT(principal));

        return view;
    }

    @Nonnull
    private synchronized String generateJWT(final Principal principal) throws JwtKeyLoadingException, JoseException {
        final JwtClaimsBuilder claimsBuilder = new JwtClaimsBuilder()
                .withLifetime(2)
                .withSubject(getUserId(principal));

        return _jwtGenerator.generateJWT(claimsBuilder);
    }

    @Nonnull
    private String getUserId(Principal principal) {
        // Only Spring Security authentications whose principal is a JustConnectUser are accepted;
        // any other principal fails with UsernameNotFoundException.
        if (principal instanceof Authentication) {
            final Object authPrincipal = ((Authentication) principal).getPrincipal();
            if (authPrincipal instanceof JustConnectUser) {
                // The numeric user id becomes the JWT subject as a string, e.g. 42 becomes "42".
                return "" + ((JustConnectUser) authPrincipal).getId();
            }
        }
        throw new UsernameNotFoundException("No just connect user authenticated! Principal: " + principal.getName());
    }

}
