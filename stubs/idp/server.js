// Stand-in for the AD FS identity provider, for the authentication service's tests and tries; not part of the
// service. It serves its metadata, a sign-in form whose user name becomes the NameID (no password is checked),
// signed SAML responses to the request's AssertionConsumerServiceURL, and a Success LogoutResponse to the SP's
// SingleLogout endpoint. Settings come from the environment; stubs/hosts.sh starts it.
const fs = require('fs');
const https = require('https');
const express = require('express');
const samlp = require('samlp');
const templates = require('samlp/lib/templates');
const utils = require('samlp/lib/utils');

const host = process.env.IDP_HOST || '127.0.0.1';
const port = Number(process.env.IDP_PORT || 7443);
const key = fs.readFileSync(process.env.IDP_KEY);
const cert = fs.readFileSync(process.env.IDP_CERT);
const spSingleLogoutUrl = process.env.SP_SINGLE_LOGOUT_URL || 'https://localhost/authentication/saml/SingleLogout';
const issuer = `https://${host}:${port}/adfs/services/trust`;
const ssoPath = '/adfs/ls';
const logoutPath = '/adfs/ls/logout';

const escapeHtml = (text) => String(text || '').replace(/[&<>"']/g, (c) => `&#${c.charCodeAt(0)};`);

const app = express();
app.use(express.urlencoded({ extended: false, limit: '1mb' }));

app.get('/FederationMetadata/2007-06/FederationMetadata.xml', samlp.metadata({
  issuer,
  cert,
  redirectEndpointPath: ssoPath,
  postEndpointPath: ssoPath,
  logoutEndpointPaths: { redirect: logoutPath },
}));

// The sign-in form carries the request on to the login below.
app.all(ssoPath, (req, res) => {
  const params = { ...req.query, ...req.body };
  res.type('html').send(`<html><body><form method="post" action="${ssoPath}/login">
<input type="hidden" name="SAMLRequest" value="${escapeHtml(params.SAMLRequest)}">
<input type="hidden" name="RelayState" value="${escapeHtml(params.RelayState)}">
<label>User name <input name="username"></label> <button type="submit">Sign in</button>
</form></body></html>`);
});

app.post(`${ssoPath}/login`, (req, res, next) => {
  samlp.parseRequest(req, (err, request) => {
    if (err || !request || !request.assertionConsumerServiceURL) {
      return res.status(400).send('no SAML AuthnRequest with an AssertionConsumerServiceURL');
    }
    const acs = request.assertionConsumerServiceURL;
    samlp.auth({
      issuer,
      cert,
      key,
      signResponse: true,
      destination: acs,
      recipient: acs,
      getUserFromRequest: (r) => (r.body.username
        ? { id: r.body.username, displayName: r.body.username, emails: [], name: {} } : null),
      getPostURL: (audience, dom, r, callback) => callback(null, acs),
    })(req, res, next);
  });
});

app.get(logoutPath, (req, res, next) => {
  utils.parseSamlRequest(req, req.query.SAMLRequest, 'LOGOUT_REQUEST', {}, (err, dom) => {
    if (err || !dom) {
      return next(err || new Error('no SAML LogoutRequest'));
    }
    const logoutResponse = templates.logoutresponse({
      id: `_${utils.generateUniqueID()}`,
      instant: utils.generateInstant(),
      inResponseTo: dom.documentElement.getAttribute('ID'),
      destination: spSingleLogoutUrl,
      issuer,
      samlStatusCode: 'urn:oasis:names:tc:SAML:2.0:status:Success',
      samlStatusMessage: null,
    });
    res.type('html').send(templates.form({
      type: 'SAMLResponse',
      callback: spSingleLogoutUrl,
      RelayState: req.query.RelayState || '',
      token: Buffer.from(logoutResponse).toString('base64'),
    }));
  });
});

https.createServer({ key, cert }, app).listen(port, host, () => {
  console.log(`AD FS stand-in on https://${host}:${port}, metadata at /FederationMetadata/2007-06/FederationMetadata.xml`);
});
