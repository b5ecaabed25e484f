package http;

import okhttp3.OkHttpClient;

/**
 * The OkHttp builder that a tracked client is built from.
 */
public class HttpClientConfig {
    private final OkHttpClient.Builder builder;

    public HttpClientConfig(OkHttpClient.Builder builder) {
        this.builder = builder;
    }

    /**
     * Returns the builder given to the constructor, not a copy.
     */
    public OkHttpClient.Builder getBuilder() {
        return builder;
    }
}
