/*
 * Declares the single API key named app_set_id and an array holding that key as its only entry.
 */
package app.appset;

import api.ApiKey;

public abstract class AppSetIdConstants {
    public static final ApiKey APP_SET_ID_KEY;
    public static final ApiKey[] ALL_KEYS;

    static {
        ApiKey apiKey = new ApiKey("app_set_id");
        APP_SET_ID_KEY = apiKey;
        ALL_KEYS = new ApiKey[]{APP_SET_ID_KEY};
    }
}
