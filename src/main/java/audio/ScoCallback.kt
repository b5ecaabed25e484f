package audio

/**
 * A callback registered with [app.bluetooth.ScoAudioReceiver] for SCO audio state changes.
 */
interface ScoCallback
