/*
 * Runs one small job chosen by kind, reading its inputs from two untyped references that run()
 * casts to the types that job expects. Most jobs forward results to other objects: chat events and
 * replies to a channel or reply handler, bytes and states to stream sinks, and playlist loads to
 * bundles. Kind 13 is a long-running job that drives an audio recording loop. Kind 15 compresses
 * an image, and kind 24 applies a player state update once all pending acks have arrived. Any kind
 * with no branch of its own falls through to the URI playlist load.
 */
package app.task

import analytics.AnalyticsEvent
import android.content.Context
import android.net.Uri
import capture.AudioReader
import capture.RecordState
import channel.ReplyHandler
import channel.StreamSink
import com.hyphenate.chat.EMChatRoom
import com.hyphenate.chat.EMConversation
import com.hyphenate.chat.EMFileMessageBody
import com.hyphenate.chat.EMGroup
import com.hyphenate.chat.EMLoginExtensionInfo
import com.hyphenate.chat.EMMessage
import com.hyphenate.exceptions.HyphenateException
import common.Container
import common.ResultCallback
import compress.CompressHandler
import compressor.Compressor
import config.DebugConfig
import consumer.IntListener
import document.DocumentLoader
import exif.ExifReader
import formats.FormatRegistry
import image.ImageSaveTask
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.Serializable
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.CountDownLatch
import logging.Logger
import media.MediaTimeline
import mediautil.Diagnostics
import mediautil.IntProvider
import midi.MidiHandler
import player.DecoderStats
import player.MessageDeliveryException
import player.MultiTimeline
import player.PlaybackState
import player.PlaybackUpdate
import player.PlayerCore
import player.PlayerMessage
import player.SourceHolder
import playlist.PlaylistBundle
import recognize.RecognizeTask
import recording.RecorderTask
import render.AudioEventDispatcher
import render.AudioEventTask
import render.AudioRenderer
import render.AudioTrackInfo
import source.PeriodId
import state.StateStreamHandler
import streaming.PlaylistCallback
import streaming.PlaylistEntry
import streaming.PlaylistTracker
import support.ValueHolder
import util.MapBuilder

/**
 * Each kind must be paired with matching target and argument types. A mismatch makes run() throw
 * ClassCastException, and it throws NullPointerException where a value is unwrapped with !!.
 */
class DispatchTask : Runnable {
    val target: Any?
    val argument: Any?
    val kind: Int

    /**
     * General form: the creator picks the kind and supplies the two references that kind's branch
     * expects.
     */
    constructor(kind: Int, target: Any?, argument: Any?) {
        this.target = target
        this.argument = argument
        this.kind = kind
    }

    /**
     * Fixes kind at 14, so run() hands the map to the MIDI handler's dispatch.
     */
    constructor(target: MidiHandler, s: String, argument: Map<String?, Any?>) {
        this.target = target
        this.argument = argument
        kind = 14
    }

    override fun run() {
        when (kind) {
            // Sorts the caller's conversation list in place, converts each conversation to a map
            // and hands the list to the handler.
            0 -> {
                val conversations = argument as ArrayList<EMConversation>
                val handler = target as ConversationListHandler
                val result: ArrayList<Map<String?, Any?>?> = ArrayList()
                // Sorting is retried until the comparator no longer reports an inconsistent order
                while (true) {
                    try {
                        Collections.sort(conversations, ConversationComparator(1))
                        for (conversation in conversations) {
                            result.add(ConversationHelper.toMap(conversation))
                        }
                        break
                    } catch (e: IllegalArgumentException) {
                    }
                }
                // Delivery happens only after a sort pass finishes, so the handler gets maps in
                // sorted order.
                handler.deliver(result)
            }
            // Kinds 1 to 4 each report a sent message as onMessageSuccess, with its msgId as
            // localId. They differ only in the helper type cast and the boolean given to
            // messageToMap: false for kinds 1 and 3, true for kinds 2 and 4.
            1 -> {
                val helper = target as SendMessageHelper
                val payload = HashMap<String, Any?>()
                payload["message"] = ChatManagerWrapper.messageToMap(EMFileMessageBody.EMDownloadStatus.SUCCESSED, argument as EMMessage, false)
                payload["localId"] = (argument as EMMessage).msgId
                // channel!! throws NullPointerException if the channel is unset, which ends run()
                // before anything is sent.
                helper.chatManager.channel!!.invoke("onMessageSuccess", payload, null)
            }
            2 -> {
                val helper = target as SendAttachmentHelper
                val payload = HashMap<String, Any?>()
                payload["message"] = ChatManagerWrapper.messageToMap(EMFileMessageBody.EMDownloadStatus.SUCCESSED, argument as EMMessage, true)
                payload["localId"] = (argument as EMMessage).msgId
                helper.chatManager.channel!!.invoke("onMessageSuccess", payload, null)
            }
            3 -> {
                val helper = target as SendMessageResultHelper
                val payload = HashMap<String, Any?>()
                payload["message"] = ChatManagerWrapper.messageToMap(EMFileMessageBody.EMDownloadStatus.SUCCESSED, argument as EMMessage, false)
                payload["localId"] = (argument as EMMessage).msgId
                helper.chatManager.channel!!.invoke("onMessageSuccess", payload, null)
            }
            4 -> {
                val helper = target as RecallMessageHelper
                val payload = HashMap<String, Any?>()
                payload["message"] = ChatManagerWrapper.messageToMap(EMFileMessageBody.EMDownloadStatus.SUCCESSED, argument as EMMessage, true)
                payload["localId"] = (argument as EMMessage).msgId
                helper.chatManager.channel!!.invoke("onMessageSuccess", payload, null)
            }
            // Wraps the room map in an event typed onRoomSpecificationChanged and posts it to the
            // main thread rather than invoking the channel here.
            5 -> {
                val room = argument as EMChatRoom
                val handler = target as ChatRoomListenerHandler
                val event = HashMap<String?, Any?>()
                event["room"] = ChatRoomHelper.toMap(room)
                event["type"] = "onRoomSpecificationChanged"
                MainThread.post(ChatRoomEventTask(handler, event, 7))
            }
            // Forwards the other device's name and extension data as
            // onUserDidLoginFromOtherDevice.
            6 -> {
                val info = argument as EMLoginExtensionInfo
                val delegate = target as ClientDelegate
                val payload: MutableMap<String?, Any?> = HashMap<String?, Any?>()
                payload["deviceName"] = info.deviceInfo
                payload["ext"] = info.deviceExt
                delegate.wrapper.channel!!.invoke("onUserDidLoginFromOtherDevice", payload, null)
            }
            // The argument map is passed to the channel unchanged.
            7 -> {
                val payload = argument as HashMap<*, *>
                val delegate = target as ClientDelegate
                delegate.wrapper.channel!!.invoke("onConnected", payload, null)
            }
            // The reply holds one entry keyed by holder.secondary when argument is present.
            // Otherwise it is an empty map.
            8 -> {
                val holder = target as ValueHolder
                val reply: MutableMap<String?, Any> = HashMap()
                if (argument != null) {
                    reply[holder.secondary as String?] = argument!!
                }
                (holder.primary as ReplyHandler).reply(reply)
            }
            // Unlike kind 8, the key is always written, so a null info still produces an entry
            // mapped to null.
            9 -> {
                val info = argument as HashMap<String?, Any?>?
                val handler = target as KeyedResultHandler
                val reply: MutableMap<String, Any?> = HashMap()
                reply[handler.key] = info
                (handler.result as ReplyHandler).reply(reply)
            }
            // The event map is created through MapBuilder with its type already set, then posted
            // to the main thread.
            10 -> {
                val group = argument as EMGroup
                val handler = target as GroupListenerHandler
                val event = MapBuilder.create(handler, "type", "onGroupSpecificationDidUpdate")
                event["group"] = GroupHelper.toMap(group)
                MainThread.post(GroupEventTask(handler, event, 24))
            }
            // The presence map goes to the channel as is.
            11 -> {
                val presences = argument as HashMap<*, *>
                val handler = target as PresenceHandler
                handler.channel!!.invoke("onPresenceStatusChanged", presences, null)
            }
            // Here the roles are swapped: target is the exception and argument is the reply
            // handler, which gets an error map with code and description.
            12 -> {
                val exception = target as HyphenateException
                val reply = HashMap<String, Any>()
                val errorMap = HashMap<String, Any?>()
                errorMap["code"] = exception.errorCode
                errorMap["description"] = exception.description
                reply["error"] = errorMap
                (argument as ReplyHandler).reply(reply)
            }
            // Sets up a reader and encoder, then loops reading and encoding audio until recording
            // stops. The latch lets a waiting thread continue once startup is done.
            13 -> {
                val recorder = target as RecorderTask
                val listener = recorder.listener
                val latch = argument as CountDownLatch
                try {
                    val factory = recorder.encoderFactory()
                    val config = recorder.config
                    // The factory returns the encoder together with the format that the
                    // AudioReader is then built from.
                    val (encoder, format) = factory.create(config, recorder)
                    recorder.reader = AudioReader(config, format)
                    recorder.reader!!.audioRecord.startRecording()
                    recorder.encoder = encoder
                    encoder!!.start()
                    recorder.onStarted()
                    // Releases the waiting thread once recording has started. The second countDown
                    // in finally does nothing further after the count reaches zero.
                    latch.countDown()
                    while (recorder.isRecording()) {
                        // While paused, report the state and block until recording resumes
                        if (recorder.encoder != null && recorder.paused.get()) {
                            listener.stateSink.update(RecordState.PAUSE)
                            // Blocks here until another thread releases the pause lock. The loop
                            // then rechecks whether recording continues and whether it is still
                            // paused.
                            recorder.pauseLock.acquire()
                            continue
                        }
                        val buffer = recorder.reader!!.read()
                        // Empty reads are skipped rather than passed to the encoder.
                        if (buffer.isEmpty()) {
                            continue
                        }
                        recorder.encoder!!.encode(buffer)
                    }
                } catch (e: Exception) {
                    // Covers failures in setup as well as in the loop, so the listener hears about
                    // either.
                    listener.onError(e)
                } finally {
                    // Counting down here too means a waiter is released even when setup throws
                    // before the first countDown.
                    latch.countDown()
                    // Release runs after the loop ends for any reason.
                    recorder.release()
                }
            }
            // A null map fails at the !! before dispatch.
            14 -> {
                val handler = target as MidiHandler
                handler.dispatch((argument as Map<String, Any>?)!!)
            }
            // Decodes nine positional call arguments in a fixed order, compresses the image bytes
            // with the chosen compressor and replies with the result bytes, or with null on
            // failure.
            15 -> {
                val context = (argument as Context)
                val handler = target as CompressHandler
                val call = handler.call
                val args = call.arguments as List<Any>
                val inputData = args[0] as ByteArray
                val width = args[1] as Int
                val height = args[2] as Int
                val valueAfterSize = args[3] as Int
                val baseRotation = args[4] as Int
                val readExif = args[5] as Boolean
                val compressorKey = args[6] as Int
                val flag = args[7] as Boolean
                val outputFormat = args[8] as Int

                // Rotation read from the image's EXIF data, if requested
                var exifRotation = 0
                // A failed EXIF read leaves exifRotation at 0, so compression proceeds without
                // that rotation.
                if (readExif) {
                    try {
                        exifRotation = ExifReader(ByteArrayInputStream(inputData)).rotationDegrees()
                    } catch (ignored: Exception) {
                    }
                }
                var outHeight = height
                var outWidth = width
                // A quarter-turn swaps the target dimensions. For example, width 800 and height
                // 600 with EXIF 90 give outWidth 600 and outHeight 800.
                if (exifRotation == 90 || exifRotation == 270) {
                    outHeight = width
                    outWidth = height
                }
                // An unknown compressorKey gets a null reply and a log line, with no compression
                // attempted.
                val compressor = FormatRegistry.compressors[compressorKey] as Compressor?
                if (compressor == null) {
                    Logger.log("No support format.")
                    handler.reply(null)
                    return
                }

                // The two rotations are summed as they are. For example, 90 plus 270 passes 360 to
                // the compressor.
                val rotation = baseRotation + exifRotation
                val outputStream = ByteArrayOutputStream()
                try {
                    compressor.compress(context, inputData, outputStream, outWidth, outHeight, valueAfterSize, rotation, flag, outputFormat)
                    handler.reply(outputStream.toByteArray())
                } catch (e: Exception) {
                    if (DebugConfig.enabled) {
                        e.printStackTrace()
                    }
                    // Any compression error becomes a null reply; the stack trace is printed only
                    // when debug is enabled.
                    handler.reply(null)
                } finally {
                    // Closes the stream after both the success and the failure paths.
                    outputStream.close()
                }
            }
            // A null callback is skipped by the safe call, so nothing is delivered.
            16 -> {
                val event = argument
                val callback = target as ResultCallback?
                callback?.onResult(event as Serializable?)
            }
            // The bytes are sent only when the holder's sink is present, otherwise they are
            // dropped.
            17 -> {
                val bytes = argument as ByteArray?
                val sink = (target as ValueHolder).secondary as StreamSink?
                if (sink != null) {
                    sink.send(bytes)
                }
            }
            // Sends the state's value to the sink. With a sink present, a null state throws at the
            // !!.
            18 -> {
                val state = argument as RecordState?
                val handler = target as StateStreamHandler
                val sink = handler.sink as StreamSink?
                if (sink != null) {
                    sink.send(state!!.value)
                }
            }
            // Reports the exception to the sink with the error code "-1", its message and the
            // exception itself.
            19 -> {
                val handler = target as StateStreamHandler
                val sink = handler.sink as StreamSink?
                if (sink != null) {
                    val e = argument as Exception
                    sink.fail("-1", e.message, e)
                }
            }
            // Replies with the list as given, null included.
            20 -> {
                val newValue = argument as ArrayList<Map<String?, Any?>>?
                val loader = target as DocumentLoader
                loader.result.reply(newValue)
            }
            // A null file means writing failed, so the result gets an error. Otherwise it gets the
            // file's path.
            21 -> {
                val file = target as File?
                val task = argument as ImageSaveTask
                if (file == null) {
                    task.result.fail("Write file error", "Could not write file at specified path!", null)
                } else {
                    task.result.reply(file.path)
                }
            }
            // A null result throws at the !! before the callback runs.
            22 -> {
                val result =
                    argument as String?
                (target as RecognizeTask).callback.onFinished(result!!)
            }
            // Reads the provider's value at run time and passes it to the listener.
            23 -> {
                val listener = argument as IntListener
                val provider = target as IntProvider
                listener.onValue(provider.value())
            }
            // Subtracts this update's acks from the player's pending count. The new state is
            // applied only once the count reaches zero, while discontinuity flags from earlier
            // updates are kept until then.
            24 -> {
                val playbackUpdate = argument as PlaybackUpdate
                val player = target as PlayerCore
                player.pendingAcks -= playbackUpdate.acks
                // The discontinuity flag and reason are stored on the player, so a discontinuity
                // reported by an earlier update still counts when the last ack arrives.
                if (playbackUpdate.hasDiscontinuity) {
                    player.pendingReason = playbackUpdate.reason
                    player.hasPendingDiscontinuity = true
                }
                if (player.pendingAcks == 0) {
                    val timeline = (playbackUpdate.state as PlaybackState).timeline
                    // When the timeline goes from non-empty to empty, the masked index and
                    // position are reset.
                    if (!player.state.timeline.isEmpty() && timeline.isEmpty()) {
                        player.maskingIndex = -1
                        player.maskingPositionMs = 0
                    }
                    if (!timeline!!.isEmpty()) {
                        val timelines = (timeline as MultiTimeline).timelines
                        // Each per-source timeline is assigned to the holder at the same index, so
                        // the counts must match or checkState fails.
                        Diagnostics.checkState(timelines.size == player.holders.size)
                        for (i in timelines.indices) {
                            (player.holders[i] as SourceHolder).timeline = timelines[i] as MediaTimeline
                        }
                    }
                    var positionDiscontinuity = false
                    // Keeps this initial value unless a position discontinuity is found below.
                    var discontinuityWindowStartPositionUs = -9223372036854775807L
                    if (player.hasPendingDiscontinuity) {
                        val newState = (playbackUpdate.state as PlaybackState)
                        // A discontinuity in position is counted when the period changes or the
                        // new start position differs from the current position.
                        if (!newState.periodId.equals(player.state.periodId) ||
                            newState.startPositionUs != player.state.positionUs
                        ) {
                            positionDiscontinuity = true
                        }
                        if (positionDiscontinuity) {
                            // With an empty timeline or an ad period, the start position is used
                            // directly. Otherwise the period's offset is added, for example
                            // 2,000,000 plus an offset of 500,000 gives 2,500,000.
                            discontinuityWindowStartPositionUs = if (timeline.isEmpty() || (playbackUpdate.state as PlaybackState).periodId.isAd()) {
                                (playbackUpdate.state as PlaybackState).startPositionUs
                            } else {
                                val newState = (playbackUpdate.state as PlaybackState)
                                val newPeriodId = newState.periodId
                                val adjustedResumePositionUs = newState.startPositionUs
                                // getPeriod fills player.period, whose offsetUs is read on the
                                // next line.
                                timeline.getPeriod(newPeriodId!!.uid, player.period)
                                adjustedResumePositionUs + player.period.offsetUs
                            }
                        }
                    }
                    // Cleared before applyState, so the next batch of updates starts with no
                    // pending discontinuity.
                    player.hasPendingDiscontinuity = false
                    player.applyState(
                        (playbackUpdate.state as PlaybackState),
                        1,
                        positionDiscontinuity,
                        player.pendingReason,
                        discontinuityWindowStartPositionUs,
                        -1
                    )
                }
            }
            25 -> {
                // Delivers the message to its target. The finally marks it processed even if
                // handle throws.
                val message = argument as PlayerMessage?
                try {
                    synchronized(message!!) {}
                    try {
                        message.target.handle(message.type, message.payload)
                    } finally {
                        message.markProcessed(true)
                    }
                } catch (e: MessageDeliveryException) {
                    Diagnostics.logError("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", e)
                    throw RuntimeException(e)
                }
                Unit
            }
            // Sends an analytics event stamped with the event time of the queue's reading period.
            26 -> {
                val dispatcher = target as AudioEventDispatcher
                val stats = argument as DecoderStats
                synchronized(stats) {}
                val componentListener = dispatcher.listener
                val analyticsCollector = componentListener.owner.analytics
                analyticsCollector.send(
                    analyticsCollector.eventTimeFor(analyticsCollector.queue.readingPeriodId as PeriodId),
                    1013,
                    AnalyticsEvent(12)
                )
            }
            // Posts a task with the track info only when the dispatcher has a handler, otherwise
            // nothing is reported.
            27 -> {
                val trackInfo = argument as AudioTrackInfo
                val dispatcher = ((target as Container).content as AudioRenderer).eventDispatcher
                val handler = dispatcher.handler
                if (handler != null) {
                    handler.post(AudioEventTask(dispatcher, trackInfo, 2))
                }
            }
            // Looks up the bundle by the entry's key and starts its load. A missing key makes the
            // PlaylistBundle cast fail.
            28 -> {
                val entry = argument as PlaylistEntry
                val callback = target as PlaylistCallback
                val state = (callback.container.content as PlaylistTracker).state
                (state.bundles[entry.key] as PlaylistBundle).load(true)
            }
            else -> {
                // Clears loadPending before loading from the URI, so the bundle no longer shows a
                // pending load while this one runs.
                val uri = argument as Uri
                val bundle = target as PlaylistBundle
                bundle.loadPending = false
                bundle.loadFrom(uri)
            }
        }
    }
}
