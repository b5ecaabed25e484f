package http;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import okhttp3.OkHttpClient;

/**
 * The OkHttp client built from a config's builder.
 */
public class TrackedHttpClient {
    private final OkHttpClient client;

    /** Declares the TLS setup errors that building a client may meet, which callers handle. */
    public TrackedHttpClient(HttpClientConfig config) throws KeyStoreException, NoSuchAlgorithmException {
        // The client is built once, here; getClient always returns this same instance.
        this.client = config.getBuilder().build();
    }

    public OkHttpClient getClient() {
        return client;
    }
}
