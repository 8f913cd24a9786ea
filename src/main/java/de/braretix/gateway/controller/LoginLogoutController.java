/*
 * Serves the login page and the logged-out page for a reactive Spring gateway. The login handler
 * resolves the request's tenant through the subdomain service and loads that tenant's desktop
 * client registrations. It sorts them by client name and hands them to the "login" view. When the
 * query carries an error code, the response status comes from that code and the view gets the
 * error instead of the provider list.
 */
package de.braretix.gateway.controller;

import de.braretix.gateway.domain.tenant.Tenant;
import de.braretix.gateway.security.ErrorCode;
import de.braretix.gateway.security.TenantSubdomainService;
import de.braretix.gateway.security.oauth2.JustClientRegistrationService;

import java.util.Comparator;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Controller
public class LoginLogoutController {

  /**
   * Public copy of the path mapped by login below.
   */
  public static final String OAUTH_2_LOGIN_PAGE = "/oauth2/login";

  private final JustClientRegistrationService _idpClientRepo;
  private final TenantSubdomainService _tenantSubdomainService;

  public LoginLogoutController(
      final JustClientRegistrationService idpClientRepo,
      final TenantSubdomainService tenantSubdomainService) {
    _idpClientRepo = idpClientRepo;
    _tenantSubdomainService = tenantSubdomainService;
  }

  @GetMapping("/oauth2/login")
  public Mono<String> login(
      final Model model,
      @RequestParam(value = "errorCode", required = false) final @Nullable ErrorCode errorCode,
      final ServerHttpRequest request,
      final ServerHttpResponse response) {

    return getDesktopIdps(request)
        .map(
            idps -> {
              // The provider list is still loaded when an error code is present, but it is left
              // out of the model, so the page shows only the error.
              if (errorCode != null) {
                response.setStatusCode(errorCode.getHttpStatus());
                model.addAttribute("errorCode", errorCode);
              } else {
                model.addAttribute("idps", idps);
              }

              return "login";
            });
  }

  @GetMapping("/just/loggedOut")
  public String loggedOut() {

    return "loggedOut";
  }

  private Mono<List<ClientRegistration>> getDesktopIdps(final ServerHttpRequest request) {

    Flux<ClientRegistration> idps =
        _tenantSubdomainService
            .getTenantBySubdomain(request)
            .map(Tenant::getId)
            .flatMapMany(_idpClientRepo::getAllDesktopClients)
            .switchIfEmpty(_idpClientRepo.getAllDesktopClients(null));

    // An empty flux gives an empty list rather than an empty Mono, so the map in login always
    // runs.
    return idps.collectSortedList(Comparator.comparing(ClientRegistration::getClientName));
  }
}
