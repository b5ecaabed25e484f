/*
 * Generates random trace and span ids for each trace protocol and checks ids against that
 * protocol's rules. W3C ids are lowercase hex built from one shared SecureRandom: 32 characters
 * for a trace and 16 for a span. SkyWalking uses a dashless UUID for the trace id and a decimal
 * long for the span id. The W3C checks demand exact length, hex digits and not all zeros, while
 * the SkyWalking checks accept any non-empty string.
 */
package com.tordenix.rum.capture.resource.customTrace;

import java.security.SecureRandom;
import java.util.UUID;

public class TraceIdGenerator {
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 生成指定长度的 hex 字符串 (必须是偶数)
     */
    private static String generateHexString(int length, int attempt) {
        // Each random byte becomes two hex digits, so the length must be even and positive.
        if (length <= 0 || length % 2 != 0) {
            throw new IllegalArgumentException("Length must be positive and even, got: " + length);
        }

        int byteCount = length / 2;
        byte[] bytes = new byte[byteCount];
        RANDOM.nextBytes(bytes);

        StringBuilder sb = new StringBuilder(length);
        for (byte b : bytes) {
            // Bytes format as unsigned, so a byte of -1 becomes "ff" and never carries a minus
            // sign.
            sb.append(String.format("%02x", b));
        }

        String result = sb.toString();

        // 检查是否全零
        if (isAllZeros(result)) {
            // Attempts 0, 1 and 2 each regenerate. If attempt 3 is still all zeros, its first
            // digit is forced to '1', giving "1000…0", which is nonzero as W3C requires.
            if (attempt < 3) {
                // 重新生成
                return generateHexString(length, attempt + 1);
            } else {
                // 重试三次后仍全零，将首位置为 1
                sb.setCharAt(0, '1');
                return sb.toString();
            }
        }

        return result;
    }

    /**
     * 生成 TraceId（根据协议类型）
     */
    public static String generateTraceId(TraceProtocol protocol) {
        switch (protocol) {
            case W3C:
                // 32位16进制
                return generateHexString(32, 0);
            case SKYWALKING:
                // A UUID string loses its four dashes and leaves 32 hex characters.
                return generateUUID();
            default:
                // 默认使用W3C格式
                return generateHexString(32, 0);
        }
    }

    /**
     * 生成 SpanId（根据协议类型）
     */
    public static String generateSpanId(TraceProtocol protocol) {
        switch (protocol) {
            case W3C:
                return generateHexString(16, 0);
            case SKYWALKING:
                // Unlike W3C, this span id is a decimal string rather than hex.
                return String.valueOf(generateLong());
            default:
                // 默认使用W3C格式
                return generateHexString(16, 0);
        }
    }

    /**
     * 生成 SkyWalking 的 TraceId (UUID格式，无横杠)
     */
    private static String generateUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 生成正数的 Long (SkyWalking 的 SpanId)
     */
    private static long generateLong() {
        long value = RANDOM.nextLong();
        // 确保不是0
        if (value == 0) {
            value = 1;
        }
        return Math.abs(value);
    }

    /**
     * 检查字符串是否全零
     */
    private static boolean isAllZeros(String str) {
        // Null and empty count as not all zeros, which keeps the retry loop from triggering on
        // them.
        if (str == null || str.isEmpty()) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) != '0') {
                return false;
            }
        }
        return true;
    }

    /**
     * 验证 TraceId 是否合法
     */
    public static boolean isValidTraceId(String traceId, TraceProtocol protocol) {
        if (traceId == null || traceId.isEmpty()) {
            return false;
        }

        switch (protocol) {
            case W3C:
                // Upper-case hex is accepted here even though the generator emits lowercase.
                // Thirty-two zeros match the first pattern but are rejected by the second.
                return traceId.matches("^[0-9a-fA-F]{32}$") && !traceId.matches("^0+$");
            case SKYWALKING:
                // Null and empty were already rejected above, so any other string passes.
                return traceId.length() > 0;
            default:
                // Unknown protocols fall back to the W3C rules, matching the generator's default.
                return isValidTraceId(traceId, TraceProtocol.W3C);
        }
    }

    /**
     * 验证 SpanId 是否合法
     */
    public static boolean isValidSpanId(String spanId, TraceProtocol protocol) {
        if (spanId == null || spanId.isEmpty()) {
            return false;
        }

        switch (protocol) {
            case W3C:
                return spanId.matches("^[0-9a-fA-F]{16}$") && !spanId.matches("^0+$");
            case SKYWALKING:
                // Any non-empty span id passes, including non-numeric text.
                return true;
            default:
                return isValidSpanId(spanId, TraceProtocol.W3C);
        }
    }
}
