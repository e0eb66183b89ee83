package se.su.dsv.fk.shadowproxy;

import java.net.URL;

/**
 * API to use for ShadowProxy to access Shadow functionality
 */

public class ShadowAPI {
  /**
   * Back-reference to the owning ShadowProxy, set once in the constructor.
   */
  protected ShadowProxy application;

  public ShadowAPI(ShadowProxy application, URL shadowProxyURL) { this.application = application; }
}
