package hook;

/**
 * A hook that can be handed to {@code ConfigManager.setNativeInitHook} around the native init.
 */
public interface NativeInitHook {
}
