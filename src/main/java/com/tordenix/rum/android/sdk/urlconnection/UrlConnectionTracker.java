/*
 * Wraps an HTTP(S) connection, after writing trace headers onto it, so that its timing and status
 * become one resource report. The wrapper forwards the overridden methods to the original.
 * connect, getOutputStream, getResponseCode and getInputStream start a timer on first use, and the
 * last two then report through ResourceReporter as urlconnection, at most once per connection. The
 * caller must use the returned object in place of the one passed in for the request to be
 * measured.
 */
package com.tordenix.rum.android.sdk.urlconnection;

import com.tordenix.rum.android.sdk.resource.ResourceReporter;
import com.tordenix.rum.android.sdk.time.Clock;
import com.tordenix.rum.capture.resource.customTrace.TraceContext;
import com.tordenix.rum.capture.resource.customTrace.TraceHeaderWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URLConnection;
import java.security.Permission;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * Tracks an HTTP(S) URLConnection: adds the trace headers that the tracing rules ask for (never
 * over a header already set) and returns a connection that passes every call to it and records
 * the response as a resource once its status is known. Other connections are returned as given.
 */
public final class UrlConnectionTracker {

    private UrlConnectionTracker() {
    }

    /**
     * Headers are written onto the original before it is wrapped, so the wrapper's delegate
     * already carries them.
     */
    public static URLConnection trackConnection(URLConnection connection) {
        // An HttpsURLConnection is also an HttpURLConnection, so both are tracked; any other kind,
        // such as a file or jar connection, comes back unchanged and untraced.
        if (!(connection instanceof HttpURLConnection)) {
            return connection;
        }
        HttpURLConnection http = (HttpURLConnection) connection;
        for (TraceContext context : TraceContext.forUrl(http.getURL().toString())) {
            TraceHeaderWriter.setTraceHeaders(http, context);
        }
        return new TrackedConnection(http);
    }

    /**
     * Extends HttpsURLConnection so it can stand in for either kind, and code that casts the
     * result to HttpsURLConnection keeps working. For a plain HTTP delegate, the TLS-only methods
     * below return null or do nothing.
     */
    private static final class TrackedConnection extends HttpsURLConnection {
        private final HttpURLConnection delegate;
        /**
         * Nanos from Clock.nanoTime at the first call that begins the exchange; 0 means not begun
         * yet.
         */
        private long start;
        /**
         * Set only after a status was read and reported, so a connection reports at most one
         * resource.
         */
        private boolean recorded;

        TrackedConnection(HttpURLConnection delegate) {
            // The superclass gets only the URL and its own connection state is not used; getURL,
            // which is not overridden, keeps answering with this URL.
            super(delegate.getURL());
            this.delegate = delegate;
        }

        /**
         * Synchronized with record so both see the same start. Later calls keep the earlier time,
         * so the duration runs from the first of connect, getOutputStream or a response read.
         */
        private synchronized void begin() {
            if (start == 0) {
                start = Clock.nanoTime();
            }
        }

        private synchronized void record() {
            if (recorded) {
                return;
            }
            try {
                // Read before marking recorded: if it throws, recorded stays false and a later
                // getResponseCode or getInputStream tries again. For example, a start of
                // 1,000,000,000 ns and a status read at 1,250,000,000 ns reports 250 ms.
                int status = delegate.getResponseCode();
                recorded = true;
                ResourceReporter.report("urlconnection", delegate.getURL().toString(), delegate.getRequestMethod(),
                        status, Clock.nanoTime() - start);
            } catch (IOException ignored) {
                // No response: nothing to record.
            }
        }

        @Override
        public void connect() throws IOException {
            begin();
            delegate.connect();
        }

        @Override
        public int getResponseCode() throws IOException {
            // Both paths reach record in the finally block. When the delegate throws here, record
            // asks it again and swallows that second failure, so the caller still sees the first
            // exception.
            begin();
            try {
                return delegate.getResponseCode();
            } finally {
                record();
            }
        }

        @Override
        public InputStream getInputStream() throws IOException {
            begin();
            try {
                // For an error status the delegate throws here, for example FileNotFoundException
                // for 404; the finally block still reads and reports the 404 before the exception
                // reaches the caller.
                return delegate.getInputStream();
            } finally {
                record();
            }
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            // Starts the timer, since a body is written before the response comes, but reports
            // nothing; the report waits for getResponseCode or getInputStream.
            begin();
            return delegate.getOutputStream();
        }

        @Override
        public String getResponseMessage() throws IOException {
            // Passes straight through without begin or record, as do getErrorStream and the header
            // getters below, so a caller that reads only these gets no resource report.
            return delegate.getResponseMessage();
        }

        @Override
        public InputStream getErrorStream() {
            return delegate.getErrorStream();
        }

        @Override
        public void disconnect() {
            delegate.disconnect();
        }

        @Override
        public boolean usingProxy() {
            return delegate.usingProxy();
        }

        @Override
        public String getHeaderField(String name) {
            return delegate.getHeaderField(name);
        }

        @Override
        public String getHeaderField(int n) {
            return delegate.getHeaderField(n);
        }

        @Override
        public String getHeaderFieldKey(int n) {
            return delegate.getHeaderFieldKey(n);
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            return delegate.getHeaderFields();
        }

        @Override
        public long getHeaderFieldDate(String name, long defaultValue) {
            return delegate.getHeaderFieldDate(name, defaultValue);
        }

        @Override
        public int getHeaderFieldInt(String name, int defaultValue) {
            return delegate.getHeaderFieldInt(name, defaultValue);
        }

        @Override
        public long getHeaderFieldLong(String name, long defaultValue) {
            return delegate.getHeaderFieldLong(name, defaultValue);
        }

        @Override
        public String getContentType() {
            return delegate.getContentType();
        }

        @Override
        public String getContentEncoding() {
            return delegate.getContentEncoding();
        }

        @Override
        public int getContentLength() {
            return delegate.getContentLength();
        }

        @Override
        public long getContentLengthLong() {
            return delegate.getContentLengthLong();
        }

        @Override
        public long getDate() {
            return delegate.getDate();
        }

        @Override
        public long getExpiration() {
            return delegate.getExpiration();
        }

        @Override
        public long getLastModified() {
            return delegate.getLastModified();
        }

        @Override
        public Permission getPermission() throws IOException {
            return delegate.getPermission();
        }

        @Override
        public void setRequestMethod(String method) throws ProtocolException {
            // The reported method is read from the delegate at record time, so a method set here
            // after tracking is the one reported.
            delegate.setRequestMethod(method);
        }

        @Override
        public String getRequestMethod() {
            return delegate.getRequestMethod();
        }

        @Override
        public void setRequestProperty(String key, String value) {
            // Goes to the delegate, so a value set here after tracking replaces a trace header of
            // the same name.
            delegate.setRequestProperty(key, value);
        }

        @Override
        public void addRequestProperty(String key, String value) {
            delegate.addRequestProperty(key, value);
        }

        @Override
        public String getRequestProperty(String key) {
            return delegate.getRequestProperty(key);
        }

        @Override
        public Map<String, List<String>> getRequestProperties() {
            return delegate.getRequestProperties();
        }

        @Override
        public void setDoInput(boolean doInput) {
            delegate.setDoInput(doInput);
        }

        @Override
        public boolean getDoInput() {
            return delegate.getDoInput();
        }

        @Override
        public void setDoOutput(boolean doOutput) {
            delegate.setDoOutput(doOutput);
        }

        @Override
        public boolean getDoOutput() {
            return delegate.getDoOutput();
        }

        @Override
        public void setUseCaches(boolean useCaches) {
            delegate.setUseCaches(useCaches);
        }

        @Override
        public boolean getUseCaches() {
            return delegate.getUseCaches();
        }

        @Override
        public void setAllowUserInteraction(boolean allow) {
            delegate.setAllowUserInteraction(allow);
        }

        @Override
        public boolean getAllowUserInteraction() {
            return delegate.getAllowUserInteraction();
        }

        @Override
        public void setIfModifiedSince(long ifModifiedSince) {
            delegate.setIfModifiedSince(ifModifiedSince);
        }

        @Override
        public long getIfModifiedSince() {
            return delegate.getIfModifiedSince();
        }

        @Override
        public void setConnectTimeout(int timeout) {
            delegate.setConnectTimeout(timeout);
        }

        @Override
        public int getConnectTimeout() {
            return delegate.getConnectTimeout();
        }

        @Override
        public void setReadTimeout(int timeout) {
            delegate.setReadTimeout(timeout);
        }

        @Override
        public int getReadTimeout() {
            return delegate.getReadTimeout();
        }

        @Override
        public void setInstanceFollowRedirects(boolean followRedirects) {
            delegate.setInstanceFollowRedirects(followRedirects);
        }

        @Override
        public boolean getInstanceFollowRedirects() {
            return delegate.getInstanceFollowRedirects();
        }

        @Override
        public void setChunkedStreamingMode(int chunkLength) {
            delegate.setChunkedStreamingMode(chunkLength);
        }

        @Override
        public void setFixedLengthStreamingMode(int contentLength) {
            delegate.setFixedLengthStreamingMode(contentLength);
        }

        @Override
        public void setFixedLengthStreamingMode(long contentLength) {
            delegate.setFixedLengthStreamingMode(contentLength);
        }

        @Override
        public String getCipherSuite() {
            // A plain HTTP delegate has no TLS session, so this and the two certificate getters
            // return null for it.
            return delegate instanceof HttpsURLConnection ? ((HttpsURLConnection) delegate).getCipherSuite() : null;
        }

        @Override
        public Certificate[] getLocalCertificates() {
            return delegate instanceof HttpsURLConnection ? ((HttpsURLConnection) delegate).getLocalCertificates() : null;
        }

        @Override
        public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
            return delegate instanceof HttpsURLConnection ? ((HttpsURLConnection) delegate).getServerCertificates() : null;
        }

        @Override
        public void setSSLSocketFactory(SSLSocketFactory factory) {
            // Does nothing for a plain HTTP delegate rather than failing.
            if (delegate instanceof HttpsURLConnection) {
                ((HttpsURLConnection) delegate).setSSLSocketFactory(factory);
            }
        }

        @Override
        public void setHostnameVerifier(HostnameVerifier verifier) {
            if (delegate instanceof HttpsURLConnection) {
                ((HttpsURLConnection) delegate).setHostnameVerifier(verifier);
            }
        }

        @Override
        public String toString() {
            // Shows the delegate, so logs of the wrapper read like the original connection.
            return delegate.toString();
        }
    }
}
