/*
 * Builds trace headers for a W3C and a SkyWalking context and checks them field by field. It then
 * writes both contexts onto an OkHttp request builder and onto an HttpURLConnection. Each of these
 * already carries one of the two headers, which must keep its value while the other header is
 * added.
 */
package com.tordenix.rum.capture.resource.customTrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.tordenix.rum.android.sdk.options.Options;

import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TraceHeaderWriterTest {
    /**
     * The trailing 1 comes out as the final "01" flag field of the traceparent expected below.
     */
    private final TraceContext w3c = new TraceContext(TraceProtocol.W3C, "0af7651916cd43dd8448eb211c80319c", "b7c831c35306241b", 1);
    /**
     * Its final 0 comes out as the first dash-separated field of the sw8 value.
     */
    private final TraceContext sw = new TraceContext(TraceProtocol.SKYWALKING, "abc", "42", 0);

    @Test
    public void writesTraceparentAndSw8WithoutOverwritingASetHeader() throws Exception {
        Options.OptionsHolder.set(new Options(RuntimeEnvironment.getApplication(), "app1", "k", "http://localhost/", "prod", null));
        assertEquals("00-0af7651916cd43dd8448eb211c80319c-b7c831c35306241b-01", TraceHeaderWriter.generateSingleHeader(w3c));
        // Splitting on dashes is enough because the fields are decoded as standard Base64, whose
        // alphabet has no dash; field 3 is left unchecked.
        String[] sw8 = TraceHeaderWriter.generateSingleHeader(sw).split("-");
        assertEquals("0", sw8[0]);
        assertEquals("abc", new String(Base64.decode(sw8[1], Base64.NO_WRAP)));
        assertEquals("42", new String(Base64.decode(sw8[2], Base64.NO_WRAP)));
        assertEquals("com.sydetix.tenantadminapp", new String(Base64.decode(sw8[4], Base64.NO_WRAP)));

        // Here sw8 is the preset header, so traceparent is the only header the two writes add.
        Request.Builder builder = new Request.Builder().url("http://localhost/a").header("sw8", "mine");
        TraceHeaderWriter.setTraceHeaders(builder, w3c);
        TraceHeaderWriter.setTraceHeaders(builder, sw);
        Request request = builder.build();
        assertTrue(request.header("traceparent").endsWith("-01"));
        assertEquals("mine", request.header("sw8"));

        // openConnection does not connect, so request properties can still be set and read back;
        // here traceparent is the preset one.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost/b").openConnection();
        connection.setRequestProperty("traceparent", "mine");
        TraceHeaderWriter.setTraceHeaders(connection, w3c);
        TraceHeaderWriter.setTraceHeaders(connection, sw);
        assertEquals("mine", connection.getRequestProperty("traceparent"));
        assertTrue(connection.getRequestProperty("sw8").startsWith("0-"));
    }
}
