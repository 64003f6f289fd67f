// Stand-in for the InMobi SDK: the user data pushed to its unified id service.
package com.inmobi.unifiedId;

import java.util.HashMap;

public class InMobiUserDataModel {
    private final HashMap<String, Object> extras;

    private InMobiUserDataModel(HashMap<String, Object> extras) {
        this.extras = extras;
    }

    public HashMap<String, Object> getExtras() {
        return extras;
    }

    public static class Builder {
        private HashMap<String, Object> extras = new HashMap<>();

        public Builder extras(HashMap<String, Object> extras) {
            this.extras = new HashMap<>(extras);
            return this;
        }

        public InMobiUserDataModel build() {
            return new InMobiUserDataModel(extras);
        }
    }
}
