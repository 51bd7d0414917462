// Stand-in for the Play store behind the Play Billing Library (see README):
// its catalogue comes from catalogue.properties beside this file, and it
// answers unpaid. Code among the tests alone sets paid or failing consumes.
package com.android.billingclient.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

final class PlayStore {
    static final Properties catalogue = new Properties();
    static final Map<String, Purchase> owned = new LinkedHashMap<>(); // product id -> unconsumed purchase
    static boolean paid = false;
    static boolean consumeFails = false;

    static {
        try (InputStream in = PlayStore.class.getResourceAsStream("catalogue.properties")) {
            catalogue.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // Consumes the purchase with that token; false if none is owned.
    static boolean consume(String token) {
        for (Iterator<Purchase> i = owned.values().iterator(); i.hasNext(); ) {
            if (i.next().getPurchaseToken().equals(token)) {
                i.remove();
                return true;
            }
        }
        return false;
    }

    private PlayStore() {}
}
