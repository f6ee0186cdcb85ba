/*
 * Acts as a java.net CookieManager that keeps no cookies of its own and instead reads and writes
 * the WebView's shared android.webkit CookieManager, so java.net HTTP traffic and WebView pages
 * see the same cookies. put copies Set-Cookie headers in, get builds a Cookie header out, and the
 * cookie store cannot be reached.
 */
package com.torberex.gma.client.sso;

import com.torberex.gma.core.android.Log;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebkitCookieManagerProxy extends CookieManager {

  private android.webkit.CookieManager mWebkitCookieManager = null;

  /**
   * The store argument is only logged and null goes to the superclass; cookiePolicy is passed on,
   * but the overridden put and get never consult it.
   */
  public WebkitCookieManagerProxy(java.net.CookieStore store, CookiePolicy cookiePolicy) {
    super(null, cookiePolicy);
    Log.v("public WebkitCookieManagerProxy(store='", store, "', cookiePolicy='", cookiePolicy, "')");

    this.mWebkitCookieManager = android.webkit.CookieManager.getInstance();
  }

  @Override
  public void put(URI uri, Map<String, List<String>> responseHeaders) {
    Log.v("public void put(uri='", uri, "', responseHeaders='", responseHeaders, "')");

    if ((uri == null) || (responseHeaders == null))
      return;

    String url = uri.toString();

    for (String headerKey : responseHeaders.keySet()) {
      // Header names match case-insensitively; a null key, which HTTP response maps use for the
      // status line, is skipped.
      if ((headerKey == null) || (!headerKey.equalsIgnoreCase("Set-Cookie2") && !headerKey.equalsIgnoreCase("Set-Cookie")))
        continue;

      for (String headerValue : responseHeaders.get(headerKey)) {
        Log.d("[CLIENT][HTTP-DEBUG] Set cookie for URL=", url);
        // Each value goes to webkit unparsed, so webkit reads attributes such as domain or expiry.
        this.mWebkitCookieManager.setCookie(url, headerValue);
      }
    }
  }

  @Override
  public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {
    // Unlike put, which returns quietly, get throws on null arguments.
    if ((uri == null) || (requestHeaders == null)) {
      throw new IllegalArgumentException("Argument is null");
    }

    String url = uri.toString();
    Map<String, List<String>> resource = new HashMap<String, List<String>>();
    // Webkit returns every matching cookie in one string, so the map holds a single "Cookie"
    // entry, or is empty when none match.
    String cookie = this.mWebkitCookieManager.getCookie(url);

    if (cookie != null) {
      Log.d("[CLIENT][HTTP-DEBUG] Get cookies for url ", uri);
      resource.put("Cookie", Collections.singletonList(cookie));
    }

    return resource;
  }

  @Override
  public java.net.CookieStore getCookieStore() {
    throw new UnsupportedOperationException("Cannot get the cookie store: this cookie manager is a proxy manager which use the webkit one");
  }
}
