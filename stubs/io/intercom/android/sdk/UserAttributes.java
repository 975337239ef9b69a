/* Stand-in for the Intercom SDK's user attributes (see Intercom). */
package io.intercom.android.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public final class UserAttributes {
    final Map<String, Object> attributes;

    private UserAttributes(Map<String, Object> attributes) { this.attributes = attributes; }

    public static final class Builder {
        private final Map<String, Object> attributes = new LinkedHashMap<>();
        public Builder withName(String name) { attributes.put("name", name); return this; }
        public Builder withEmail(String email) { attributes.put("email", email); return this; }
        public Builder withPhone(String phone) { attributes.put("phone", phone); return this; }
        public Builder withCustomAttribute(String key, Object value) { attributes.put(key, value); return this; }
        public UserAttributes build() { return new UserAttributes(new LinkedHashMap<>(attributes)); }
    }
}
