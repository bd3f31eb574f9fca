package io.dcloud.common.adapter.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the host runtime's MessageHandler: runs messages on the main looper.
 */
public class MessageHandler {
    public interface IMessages {
        void execute(Object args);
    }

    private static Handler handler;

    private static synchronized Handler handler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public static void sendMessage(IMessages message, Object args) {
        sendMessage(message, 0, args);
    }

    public static void sendMessage(final IMessages message, long delayMillis, final Object args) {
        handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                message.execute(args);
            }
        }, delayMillis);
    }
}
