package app.bluetooth

/**
 * Receives the SCO connection state that [ScoAudioReceiver] keeps.
 */
interface ScoListener
