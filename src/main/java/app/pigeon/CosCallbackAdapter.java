/*
 * Routes the outcomes of calls back to a single target object, acting both as a reply channel and
 * as a COS SDK result, boolean and simple listener. The target is cast in each method: it must be
 * a ReplyHandler for sendResult and sendError, a CosResultCallback for the listener callbacks and
 * a FlutterApiTarget for sendSuccessCallback. The kind value chooses how a successful COS result
 * is read. Failures pass on the client exception when present and otherwise the service exception,
 * after printing its stack trace.
 */
package app.pigeon;

import channel.FlutterApiTarget;
import channel.ReplyHandler;

import codec.ChannelCodec;
import codec.ReplyAdapter;
import codec.ResultValue;

import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlBooleanListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.listener.CosXmlResultSimpleListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.model.bucket.GetBucketAccelerateResult;
import com.tencent.cos.xml.model.bucket.GetBucketLocationResult;
import com.tencent.cos.xml.model.bucket.GetBucketVersioningResult;

import cos.CosResultCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import reply.ReplyBuffer;

import request.RequestSpec;

public final class CosCallbackAdapter implements ReplyChannel, CosXmlResultListener, CosXmlBooleanListener, CosXmlResultSimpleListener {
    // Selects how a successful result is read and reported.
    public final int kind;
    /**
     * Untyped because one adapter class serves three kinds of target; a target of the wrong type
     * fails with ClassCastException only when a method is called.
     */
    public final Object target;

    public CosCallbackAdapter(final Object target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void sendResult(final Serializable result) {
        ((ReplyHandler) target).success(result);
    }

    /**
     * Every error is reported under the fixed code "sqlite_error", with the message and details
     * passed on.
     */
    @Override
    public void sendError(final String message, final HashMap<String, Object> details) {
        ((ReplyHandler) target).error("sqlite_error", message, details);
    }

    @Override
    public void onSuccess() {
        // Every kind reports success with a null value.
        switch (kind) {
            case 3, 6, 9, 11, 12 -> ((CosResultCallback) target).success(null);
            default -> ((CosResultCallback) target).success(null);
        }
    }

    @Override
    public void onSuccess(final CosXmlRequest cosXmlRequest, final CosXmlResult cosXmlResult) {
        switch (kind) {
            case 3, 6, 9, 11, 12 -> ((CosResultCallback) target).success(null);
            // Kind 4 reports the bucket location string; a failed cast or a null
            // locationConstraint is caught and reported through error.
            case 4 -> {
                final var callback = (CosResultCallback) target;
                try {
                    callback.success(((GetBucketLocationResult) cosXmlResult).locationConstraint.location);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.error(e);
                }
            }
            // Kind 5 reports whether versioning is on: true only when the status equals "Enabled"
            // exactly, so "Suspended" gives false, as does a missing configuration.
            case 5 -> {
                final var callback = (CosResultCallback) target;
                try {
                    final var versioningConfiguration = ((GetBucketVersioningResult) cosXmlResult).versioningConfiguration;
                    if (versioningConfiguration != null) {
                        callback.success("Enabled".equals(versioningConfiguration.status));
                    } else {
                        callback.success(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.error(e);
                }
            }
            // Every kind not listed above, 0 among them, is read as a bucket acceleration result
            // with the same "Enabled" rule as kind 5.
            default -> {
                final var callback = (CosResultCallback) target;
                try {
                    final var accelerateConfiguration = ((GetBucketAccelerateResult) cosXmlResult).accelerateConfiguration;
                    if (accelerateConfiguration != null) {
                        callback.success("Enabled".equals(accelerateConfiguration.status));
                    } else {
                        callback.success(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.error(e);
                }
            }
        }
    }

    @Override
    public void onSuccess(final boolean result) {
        switch (kind) {
            // The listener's boolean is passed on unchanged for every kind.
            case 7, 8 -> ((CosResultCallback) target).success(result);
            default -> ((CosResultCallback) target).success(result);
        }
    }

    @Override
    public void onFail(final CosXmlClientException clientException, final CosXmlServiceException serviceException) {
        switch (kind) {
            case 0, 1, 2 -> {
                final var callback = (CosResultCallback) target;
                if (clientException != null) {
                    clientException.printStackTrace();
                    callback.error(clientException);
                } else {
                    serviceException.printStackTrace();
                    callback.error(serviceException);
                }
            }
            default -> {
                final var callback = (CosResultCallback) target;
                if (clientException != null) {
                    clientException.printStackTrace();
                    callback.error(clientException);
                } else {
                    serviceException.printStackTrace();
                    callback.error(serviceException);
                }
            }
        }
    }

    @Override
    public void onFail(final CosXmlRequest cosXmlRequest, final CosXmlClientException clientException, final CosXmlServiceException serviceException) {
        switch (kind) {
            // These kinds delegate to the two-argument onFail; the request is not used.
            case 0, 1, 2, 7, 8, 10 -> onFail(clientException, serviceException);
            // Every branch of this switch reports the same way as the two-argument onFail.
            case 3, 6, 9, 11, 12 -> {
                final var callback = (CosResultCallback) target;
                if (clientException != null) {
                    clientException.printStackTrace();
                    callback.error(clientException);
                } else {
                    serviceException.printStackTrace();
                    callback.error(serviceException);
                }
            }
            case 4 -> {
                final var callback = (CosResultCallback) target;
                if (clientException != null) {
                    clientException.printStackTrace();
                    callback.error(clientException);
                } else {
                    serviceException.printStackTrace();
                    callback.error(serviceException);
                }
            }
            default -> {
                final var callback = (CosResultCallback) target;
                if (clientException != null) {
                    clientException.printStackTrace();
                    callback.error(clientException);
                } else {
                    serviceException.printStackTrace();
                    callback.error(serviceException);
                }
            }
        }
    }

    /**
     * Packs the string, number, map and result value into a list, in that order, and sends it on
     * the resultSuccessCallback channel; the reply is handled by a ReplyAdapter built from
     * requestSpec and 13.
     */
    public void sendSuccessCallback(final String s, final Long n, final HashMap<String, Object> hashMap, final ResultValue resultValue, final RequestSpec requestSpec) {
        new ReplyBuffer((FlutterApiTarget) target, "dev.flutter.pigeon.FlutterCosApi.resultSuccessCallback", ChannelCodec.INSTANCE, null)
                .send(new ArrayList<>(Arrays.asList(s, n, hashMap, resultValue)), new ReplyAdapter(requestSpec, 13));
    }
}
