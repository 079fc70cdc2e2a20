window.onload = function () {
  window.ui = SwaggerUIBundle({
    url: "openapi.yaml",
    dom_id: "#swagger-ui"
  });
  window.ui.initOAuth({
    clientId: "__OIDC_CLIENT_ID__",
    usePkceWithAuthorizationCodeGrant: true
  });
};
