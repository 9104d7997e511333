// Stand-in for the analytics hit builders, under the names the app calls: i.a builds an event hit
// as a map of its category, action and label.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class i {
  public static class a {
    private final Map<String, String> hit = new HashMap<>();

    public a a(String category) {
      hit.put("category", category);
      return this;
    }

    public a b(String action) {
      hit.put("action", action);
      return this;
    }

    public a c(String label) {
      hit.put("label", label);
      return this;
    }

    public Map<String, String> a() {
      return hit;
    }
  }
}
