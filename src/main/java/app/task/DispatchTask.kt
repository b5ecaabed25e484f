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
 * Runnable whose behavior is chosen by kind; target and argument are cast to the types that branch
 * expects, so a mismatched pair fails with a ClassCastException when run.
 */
class DispatchTask : Runnable {
    val target: Any?
    val argument: Any?
    val kind: Int

    constructor(kind: Int, target: Any?, argument: Any?) {
        this.target = target
        this.argument = argument
        this.kind = kind
    }

    /**
     * Fixes kind at 14 so the MIDI dispatch branch runs; the string parameter is not stored.
     */
    constructor(target: MidiHandler, s: String, argument: Map<String?, Any?>) {
        this.target = target
        this.argument = argument
        kind = 14
    }

    override fun run() {
        when (kind) {
            0 -> {
                val conversations = argument as ArrayList<EMConversation>
                val dEMConversationListResultHandler = target as ConversationListHandler
                val result: ArrayList<Map<String?, Any?>?> = ArrayList()
                // Sorting is retried until the comparator no longer reports an inconsistent order
                while (true) {
                    try {
                        Collections.sort(conversations, ConversationComparator(1))
                        // The map list is built only after a sort succeeds.
                        for (conversation in conversations) {
                            result.add(ConversationHelper.toMap(conversation))
                        }
                        // Leaving here only after a full pass keeps a half-built result from being
                        // delivered.
                        break
                    } catch (e: IllegalArgumentException) {
                    }
                }
                dEMConversationListResultHandler.deliver(result)
            }
            1 -> {
                val sendMessageHelper1 = target as SendMessageHelper
                val map1 = HashMap<String, Any?>()
                // The same success payload is sent for kinds 1 to 4; they differ only in the
                // helper type and the boolean flag.
                map1["message"] = ChatManagerWrapper.messageToMap(EMFileMessageBody.EMDownloadStatus.SUCCESSED, argument as EMMessage, false)
                map1["localId"] = (argument as EMMessage).msgId
                sendMessageHelper1.chatManager.channel!!.invoke("onMessageSuccess", map1, null)
            }
            2 -> {
                val sendAttachment = target as SendAttachmentHelper
                val map2 = HashMap<String, Any?>()
                map2["message"] = ChatManagerWrapper.messageToMap(EMFileMessageBody.EMDownloadStatus.SUCCESSED, argument as EMMessage, true)
                map2["localId"] = (argument as EMMessage).msgId
                sendAttachment.chatManager.channel!!.invoke("onMessageSuccess", map2, null)
            }
            3 -> {
                val sendMessageHelper2 = target as SendMessageResultHelper
                val map3 = HashMap<String, Any?>()
                map3["message"] = ChatManagerWrapper.messageToMap(EMFileMessageBody.EMDownloadStatus.SUCCESSED, argument as EMMessage, false)
                map3["localId"] = (argument as EMMessage).msgId
                sendMessageHelper2.chatManager.channel!!.invoke("onMessageSuccess", map3, null)
            }
            4 -> {
                val dRecallMessageHelper = target as RecallMessageHelper
                val map4 = HashMap<String, Any?>()
                map4["message"] = ChatManagerWrapper.messageToMap(EMFileMessageBody.EMDownloadStatus.SUCCESSED, argument as EMMessage, true)
                map4["localId"] = (argument as EMMessage).msgId
                dRecallMessageHelper.chatManager.channel!!.invoke("onMessageSuccess", map4, null)
            }
            5 -> {
                val room = argument as EMChatRoom
                val dEMChatRoomManagerListenerHandler = target as ChatRoomListenerHandler
                val map5 = HashMap<String?, Any?>()
                map5["room"] = ChatRoomHelper.toMap(room)
                map5["type"] = "onRoomSpecificationChanged"
                // The event is posted to the main thread instead of being delivered here.
                MainThread.post(ChatRoomEventTask(dEMChatRoomManagerListenerHandler, map5, 7))
            }
            6 -> {
                val language1 = argument as EMLoginExtensionInfo
                val EMClientDelegate = target as ClientDelegate
                val map6: MutableMap<String?, Any?> = HashMap<String?, Any?>()
                map6["deviceName"] = language1.deviceInfo
                map6["ext"] = language1.deviceExt
                EMClientDelegate.wrapper.channel!!.invoke("onUserDidLoginFromOtherDevice", map6, null)
            }
            7 -> {
                val map7 = argument as HashMap<*, *>
                val EMClientDelegate1 = target as ClientDelegate
                EMClientDelegate1.wrapper.channel!!.invoke("onConnected", map7, null)
            }
            8 -> {
                val dConverstaionHelper2 = target as ValueHolder
                val map8: MutableMap<String?, Any> = HashMap()
                // A null argument produces an empty reply map instead of a null entry.
                if (argument != null) {
                    map8[dConverstaionHelper2.secondary as String?] = argument!!
                }
                (dConverstaionHelper2.primary as ReplyHandler).reply(map8)
            }
            9 -> {
                val info1 = argument as HashMap<String?, Any?>?
                val dConverstaionHelper1 = target as KeyedResultHandler
                val map9: MutableMap<String, Any?> = HashMap()
                map9[dConverstaionHelper1.key] = info1
                (dConverstaionHelper1.result as ReplyHandler).reply(map9)
            }
            10 -> {
                val group1 = argument as EMGroup
                val dGroupListenerHandler = target as GroupListenerHandler
                val map10 = MapBuilder.create(dGroupListenerHandler, "type", "onGroupSpecificationDidUpdate")
                map10["group"] = GroupHelper.toMap(group1)
                MainThread.post(GroupEventTask(dGroupListenerHandler, map10, 24))
            }
            11 -> {
                val presences = argument as HashMap<*, *>
                val dPresenceHelper = target as PresenceHandler
                dPresenceHelper.channel!!.invoke("onPresenceStatusChanged", presences, null)
            }
            12 -> {
                // For this kind the exception is the target and the reply handler is the argument,
                // the reverse of the other reply branches.
                val exception = target as HyphenateException
                val result1 = HashMap<String, Any>()
                val errorMap = HashMap<String, Any?>()
                errorMap["code"] = exception.errorCode
                errorMap["description"] = exception.description
                result1["error"] = errorMap
                (argument as ReplyHandler).reply(result1)
            }
            13 -> {
                val recorder = target as RecorderTask
                val listener = recorder.listener
                val latch = argument as CountDownLatch
                try {
                    // Any failure during setup or recording goes to onError, and the finally block
                    // still releases the latch and the recorder.
                    val factory = recorder.encoderFactory()
                    val config = recorder.config
                    val (encoder, format) = factory.create(config, recorder)
                    recorder.reader = AudioReader(config, format)
                    recorder.reader!!.audioRecord.startRecording()
                    recorder.encoder = encoder
                    encoder!!.start()
                    recorder.onStarted()
                    // Counting down here lets the waiting thread continue once recording has
                    // started; the second countDown in finally unblocks it if setup throws first.
                    latch.countDown()
                    while (recorder.isRecording()) {
                        // While paused, report the state and block until recording resumes
                        if (recorder.encoder != null && recorder.paused.get()) {
                            listener.stateSink.update(RecordState.PAUSE)
                            // Blocks until the pause lock is released, then the loop checks the
                            // recording state again.
                            recorder.pauseLock.acquire()
                            continue
                        }
                        val buffer = recorder.reader!!.read()
                        // Empty reads are skipped so the encoder never gets an empty buffer.
                        if (buffer.isEmpty()) {
                            continue
                        }
                        recorder.encoder!!.encode(buffer)
                    }
                } catch (e: Exception) {
                    listener.onError(e)
                } finally {
                    latch.countDown()
                    recorder.release()
                }
            }
            14 -> {
                val mMidiHander = target as MidiHandler
                mMidiHander.dispatch((argument as Map<String, Any>?)!!)
            }
            15 -> {
                val mContext = (argument as Context)
                val mPulseAudioManagerClient = target as CompressHandler
                val mPulseAudioManager = mPulseAudioManagerClient.call
                // Positional arguments: 0 data, 1 width, 2 height, 3 value passed after the size,
                // 4 base rotation, 5 read EXIF, 6 compressor key, 7 flag, 8 output format.
                val command = mPulseAudioManager.arguments as List<Any>
                val inputData = command[0] as ByteArray
                val waveFormatId = command[1] as Int
                val bitrate = command[2] as Int
                val waveChannelCount = command[3] as Int
                val waveSampleRate = command[4] as Int
                val isAnalysisFormat = command[5] as Boolean
                val direction = command[6] as Int
                val isAdjustFormat = command[7] as Boolean
                val outputWaveFormatId = command[8] as Int

                // Rotation read from the image's EXIF data, if requested
                var compatDirection = 0
                if (isAnalysisFormat) {
                    try {
                        // Unreadable EXIF data leaves the rotation at 0.
                        compatDirection = ExifReader(ByteArrayInputStream(inputData)).rotationDegrees()
                    } catch (ignored: Exception) {
                    }
                }
                var outHeight = bitrate
                var outWidth = waveFormatId
                // A quarter turn swaps the sides, so a 400x300 input with rotation 90 is passed as
                // 300 wide and 400 high.
                if (compatDirection == 90 || compatDirection == 270) {
                    outHeight = waveFormatId
                    outWidth = bitrate
                }
                // Unknown keys get a null reply instead of an exception.
                val converter = FormatRegistry.compressors[direction] as Compressor?
                if (converter == null) {
                    Logger.log("No support format.")
                    mPulseAudioManagerClient.reply(null)
                    return
                }

                // Base rotation plus EXIF rotation, for example 90 + 270 = 360; the sum is not
                // reduced modulo 360.
                val newDirection = waveSampleRate + compatDirection
                val outputStream = ByteArrayOutputStream()
                try {
                    converter.compress(mContext, inputData, outputStream, outWidth, outHeight, waveChannelCount, newDirection, isAdjustFormat, outputWaveFormatId)
                    mPulseAudioManagerClient.reply(outputStream.toByteArray())
                } catch (e: Exception) {
                    if (DebugConfig.enabled) {
                        e.printStackTrace()
                    }
                    // Every failure ends in a null reply, so the caller always gets an answer.
                    mPulseAudioManagerClient.reply(null)
                } finally {
                    outputStream.close()
                }
            }
            16 -> {
                val event = argument
                val eventSink = target as ResultCallback?
                eventSink?.onResult(event as Serializable?)
            }
            17 -> {
                val streamApps = argument as ByteArray?
                val hStreamHandler2 = (target as ValueHolder).secondary as StreamSink?
                if (hStreamHandler2 != null) {
                    hStreamHandler2.send(streamApps)
                }
            }
            18 -> {
                val connectionState1 = argument as RecordState?
                val connectedStateRecord = target as StateStreamHandler
                val stateSink1 = connectedStateRecord.sink as StreamSink?
                if (stateSink1 != null) {
                    stateSink1.send(connectionState1!!.value)
                }
            }
            19 -> {
                val connectedStateRecord1 = target as StateStreamHandler
                val stateSink2 = connectedStateRecord1.sink as StreamSink?
                if (stateSink2 != null) {
                    val e = argument as Exception
                    stateSink2.fail("-1", e.message, e)
                }
            }
            20 -> {
                val newValue = argument as ArrayList<Map<String?, Any?>>?
                val kPdfDocument = target as DocumentLoader
                kPdfDocument.result.reply(newValue)
            }
            21 -> {
                val filePath = target as File?
                val toImageHandler = argument as ImageSaveTask
                // A null file means the write failed, and the caller gets an error instead of a
                // path.
                if (filePath == null) {
                    toImageHandler.result.fail("Write file error", "Could not write file at specified path!", null)
                } else {
                    toImageHandler.result.reply(filePath.path)
                }
            }
            22 -> {
                val recongnizeImageBitmapFinishEvent =
                    argument as String?
                (target as RecognizeTask).callback.onFinished(recongnizeImageBitmapFinishEvent!!)
            }
            23 -> {
                val project = argument as IntListener
                val kImageFileUtils = target as IntProvider
                project.onValue(kImageFileUtils.value())
            }
            24 -> {
                val playbackUpdate = argument as PlaybackUpdate
                val kExoPlayer = target as PlayerCore
                // The player's pending count drops by the number of operations this update
                // acknowledges; the update is applied only once that count reaches zero.
                kExoPlayer.pendingAcks -= playbackUpdate.acks
                if (playbackUpdate.hasDiscontinuity) {
                    kExoPlayer.pendingReason = playbackUpdate.reason
                    kExoPlayer.hasPendingDiscontinuity = true
                }
                if (kExoPlayer.pendingAcks == 0) {
                    val winTimeline = (playbackUpdate.state as PlaybackState).timeline
                    // When the timeline goes from non-empty to empty, the masked index and
                    // position are reset.
                    if (!kExoPlayer.state.timeline.isEmpty() && winTimeline.isEmpty()) {
                        kExoPlayer.maskingIndex = -1
                        kExoPlayer.maskingPositionMs = 0
                    }
                    if (!winTimeline!!.isEmpty()) {
                        val windowManifests = (winTimeline as MultiTimeline).timelines
                        // Each sub-timeline is matched to a holder by index, so the counts must be
                        // equal.
                        Diagnostics.checkState(windowManifests.size == kExoPlayer.holders.size)
                        for (i in windowManifests.indices) {
                            (kExoPlayer.holders[i] as SourceHolder).timeline = windowManifests[i] as MediaTimeline
                        }
                    }
                    var positionDiscontinuity = false
                    // Long.MIN_VALUE + 1, used as the unset marker when no position discontinuity
                    // is reported.
                    var discontinuityWindowStartPositionUs = -9223372036854775807L
                    if (kExoPlayer.hasPendingDiscontinuity) {
                        val playbackInfoUpdate = (playbackUpdate.state as PlaybackState)
                        // A discontinuity is reported only if the period or the start position
                        // actually changed.
                        if (!playbackInfoUpdate.periodId.equals(kExoPlayer.state.periodId) ||
                            playbackInfoUpdate.startPositionUs != kExoPlayer.state.positionUs
                        ) {
                            positionDiscontinuity = true
                        }
                        if (positionDiscontinuity) {
                            // For ads or an empty timeline the period start is used as is;
                            // otherwise the period's offset is added to get a window position.
                            discontinuityWindowStartPositionUs = if (winTimeline.isEmpty() || (playbackUpdate.state as PlaybackState).periodId.isAd()) {
                                (playbackUpdate.state as PlaybackState).startPositionUs
                            } else {
                                val playbackInfoUpdate = (playbackUpdate.state as PlaybackState)
                                val newPeriodId = playbackInfoUpdate.periodId
                                val adjustedResumePositionUs = playbackInfoUpdate.startPositionUs
                                winTimeline.getPeriod(newPeriodId!!.uid, kExoPlayer.period)
                                adjustedResumePositionUs + kExoPlayer.period.offsetUs
                            }
                        }
                    }
                    // The pending flag is cleared before applyState runs, so that call starts from
                    // a clean state.
                    kExoPlayer.hasPendingDiscontinuity = false
                    kExoPlayer.applyState(
                        (playbackUpdate.state as PlaybackState),
                        1,
                        positionDiscontinuity,
                        kExoPlayer.pendingReason,
                        discontinuityWindowStartPositionUs,
                        -1
                    )
                }
            }
            25 -> {
                val message = argument as PlayerMessage?
                try {
                    // The empty synchronized block waits for any thread holding the message's lock
                    // before handling it.
                    synchronized(message!!) {}
                    try {
                        message.target.handle(message.type, message.payload)
                    } finally {
                        // The message is marked processed even if the handler throws.
                        message.markProcessed(true)
                    }
                } catch (e: MessageDeliveryException) {
                    Diagnostics.logError("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", e)
                    // The failure is logged and then rethrown unchecked, so the executing thread
                    // sees it.
                    throw RuntimeException(e)
                }
                Unit
            }
            26 -> {
                val doProcessAction = target as AudioEventDispatcher
                val flushAction = argument as DecoderStats
                // Waits for any current holder of the stats lock before the event is sent.
                synchronized(flushAction) {}
                val componentListener = doProcessAction.listener
                val analyticsCollector = componentListener.owner.analytics
                analyticsCollector.send(
                    analyticsCollector.eventTimeFor(analyticsCollector.queue.readingPeriodId as PeriodId),
                    1013,
                    AnalyticsEvent(12)
                )
            }
            27 -> {
                val renderFirstFrameListener1 = argument as AudioTrackInfo
                val eventListener1 = ((target as Container).content as AudioRenderer).eventDispatcher
                val handler1 = eventListener1.handler
                // Without a handler the event is dropped.
                if (handler1 != null) {
                    handler1.post(AudioEventTask(eventListener1, renderFirstFrameListener1, 2))
                }
            }
            28 -> {
                val midiDataModel = argument as PlaylistEntry
                val onMidiListener = target as PlaylistCallback
                val position1 = (onMidiListener.container.content as PlaylistTracker).state
                (position1.bundles[midiDataModel.key] as PlaylistBundle).load(true)
            }
            else -> {
                val uri = argument as Uri
                val midiPickerHandler1 = target as PlaylistBundle
                // The pending flag is cleared before loading starts.
                midiPickerHandler1.loadPending = false
                midiPickerHandler1.loadFrom(uri)
            }
        }
    }
}
