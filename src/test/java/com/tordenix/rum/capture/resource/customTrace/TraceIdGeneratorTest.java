/*
 * Checks that generated trace and span ids have each protocol's shape and pass the matching
 * validator. It also checks that the validators turn down all-zero, wrongly sized, non-hex, empty
 * and null ids.
 */
package com.tordenix.rum.capture.resource.customTrace;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TraceIdGeneratorTest {

    @Test
    public void w3cIdsAreHexOfTheirLengthAndValid() {
        String traceId = TraceIdGenerator.generateTraceId(TraceProtocol.W3C);
        String spanId = TraceIdGenerator.generateSpanId(TraceProtocol.W3C);
        assertTrue(traceId.matches("[0-9a-f]{32}"));
        assertTrue(spanId.matches("[0-9a-f]{16}"));
        assertTrue(TraceIdGenerator.isValidTraceId(traceId, TraceProtocol.W3C));
        assertTrue(TraceIdGenerator.isValidSpanId(spanId, TraceProtocol.W3C));
        // Two calls in a row giving different ids checks that ids vary between calls, not their
        // format.
        assertNotEquals(traceId, TraceIdGenerator.generateTraceId(TraceProtocol.W3C));
    }

    @Test
    public void skyWalkingIdsAreDashlessUuidAndPositiveDecimal() {
        String traceId = TraceIdGenerator.generateTraceId(TraceProtocol.SKYWALKING);
        String spanId = TraceIdGenerator.generateSpanId(TraceProtocol.SKYWALKING);
        assertTrue(traceId.matches("[0-9a-f]{32}"));
        assertTrue(spanId.matches("[0-9]+"));
        // parseLong would throw rather than fail the assertion if the id did not fit in a long.
        assertTrue(Long.parseLong(spanId) > 0);
        assertTrue(TraceIdGenerator.isValidTraceId(traceId, TraceProtocol.SKYWALKING));
        assertTrue(TraceIdGenerator.isValidSpanId(spanId, TraceProtocol.SKYWALKING));
    }

    @Test
    public void validatorsRejectZerosWrongLengthNonHexAndEmpty() {
        // The right length and all hex, so the all-zero value is the only reason it is refused.
        assertFalse(TraceIdGenerator.isValidTraceId("00000000000000000000000000000000", TraceProtocol.W3C));
        assertFalse(TraceIdGenerator.isValidTraceId("abc123", TraceProtocol.W3C));
        // Two letters plus 30 hex characters make the full 32, so the z's alone cause the refusal.
        assertFalse(TraceIdGenerator.isValidTraceId("zz" + "0123456789abcdef0123456789abcd", TraceProtocol.W3C));
        assertFalse(TraceIdGenerator.isValidTraceId("", TraceProtocol.SKYWALKING));
        assertFalse(TraceIdGenerator.isValidTraceId(null, TraceProtocol.W3C));
        assertFalse(TraceIdGenerator.isValidSpanId("0000000000000000", TraceProtocol.W3C));
        // Seventeen characters, one over a W3C span id's 16.
        assertFalse(TraceIdGenerator.isValidSpanId("0123456789abcdef0", TraceProtocol.W3C));
        assertFalse(TraceIdGenerator.isValidSpanId("0123456789abcdeg", TraceProtocol.W3C));
        assertFalse(TraceIdGenerator.isValidSpanId("", TraceProtocol.SKYWALKING));
        // Upper-case hex passes the W3C span validator, though the generator emits lower case.
        assertTrue(TraceIdGenerator.isValidSpanId("0123456789ABCDEF", TraceProtocol.W3C));
    }
}
