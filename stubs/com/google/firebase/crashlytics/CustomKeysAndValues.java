/*
 * Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics.CustomKeysAndValues): a set of
 * custom keys for FirebaseCrashlytics.setCustomKeys. Only the members that the project calls.
 */
package com.google.firebase.crashlytics;

import java.util.Map;
import java.util.TreeMap;

public final class CustomKeysAndValues {

    final Map<String, String> mKeysAndValues;

    CustomKeysAndValues(Builder builder) {
        mKeysAndValues = new TreeMap<>(builder.mKeysAndValues);
    }

    @Override
    public String toString() {
        return mKeysAndValues.toString();
    }

    public static class Builder {
        private final Map<String, String> mKeysAndValues = new TreeMap<>();

        public Builder putString(String key, String value) {
            mKeysAndValues.put(key, value);
            return this;
        }

        public CustomKeysAndValues build() {
            return new CustomKeysAndValues(this);
        }
    }
}
