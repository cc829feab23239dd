package de.braretix.authentication.filter;

import de.braretix.authentication.service.MetadataUpdateService;

import java.io.IOException;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.saml.metadata.MetadataDisplayFilter;

/**
 * Metadata display filter that first forces a refresh of the SAML metadata before
 * displaying it.
 *
 */
@ParametersAreNonnullByDefault
public class RefreshingMetadataDisplayFilter extends MetadataDisplayFilter {

  /**
   * Metadata update service that we want to call.
   */
  private MetadataUpdateService _updateService;

  /**
   * Sets the update service.
   *
   * @param updateService Update service to call when the metadata file is requested.
   */
  @Autowired(required = true)
  public void setUpdateService(final MetadataUpdateService updateService) {
    _updateService = updateService;
  }

  @Override
  protected void processMetadataDisplay(
      final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {

    // Metadata is shown only after a successful refresh; a missing update service or a failed
    // refresh both lead to the error redirect.
    if (_updateService != null && _updateService.refreshMetadataManager()) {
      super.processMetadataDisplay(request, response);
    } else {
      // Redirect to the error page when the metadata could not be refreshed
      response.sendRedirect("/authentication/adfs/error");
    }
  }
}
