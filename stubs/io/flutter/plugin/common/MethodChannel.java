// Stand-in: Flutter's MethodChannel (the engine is not served): registers the handler under the
// channel's name with the messenger, which the engine uses to deliver calls.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /**
     * Flutter's Result also has error(code, message, details), which is absent here.
     */
    public interface Result {
        void success(Object result);

        void notImplemented();
    }
}
