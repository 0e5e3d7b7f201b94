// Small stand-in for the persistent cookie jar library, written for this app.
package com.franmontiel.persistentcookiejar;

import okhttp3.CookieJar;

/** Cookie jar type the app keeps and hands to its HTTP client. */
public interface ClearableCookieJar extends CookieJar {
}
