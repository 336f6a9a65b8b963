// Stand-in: Flutter's BinaryMessenger (the engine is not served). The engine here hands decoded
// method calls to the handler registered for a channel name, with no binary codec in between.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /**
     * Flutter handlers receive encoded bytes.
     */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
