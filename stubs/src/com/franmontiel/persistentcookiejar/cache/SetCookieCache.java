// Small stand-in for the persistent cookie jar library, written for this app.
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Cookie;

/** Set of cookies; a cookie replaces the one with the same name, domain, path, secure and hostOnly. */
public class SetCookieCache implements Iterable<Cookie> {
    /**
     * Insertion order is kept here; the library's hash set of cookies keeps none.
     */
    private final Map<String, Cookie> cookies = new LinkedHashMap<String, Cookie>();

    /** Adds the cookies, each replacing any cached cookie with the same identity. */
    public void addAll(Collection<Cookie> newCookies) {
        for (Cookie cookie : newCookies) {
            String key = cookie.name() + "|" + cookie.domain() + "|" + cookie.path() + "|"
                    + cookie.secure() + "|" + cookie.hostOnly();
            cookies.remove(key);
            cookies.put(key, cookie);
        }
    }

    /** Iterates the cached cookies; {@code remove()} drops the current one. */
    @Override
    public Iterator<Cookie> iterator() {
        return cookies.values().iterator();
    }
}
