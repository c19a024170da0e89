package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import ir.alletix.service.AlletixCloudService;

/**
 * Puts each received direct message into the app's inbox, on the main thread.
 */
public class IncomingHandler extends Handler {

    private final AlletixCloudService service;

    public IncomingHandler(AlletixCloudService service) {
        // The main looper, so every add to inbox happens on one thread.
        super(Looper.getMainLooper());
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        // The cast expects every message sent to this handler to carry a DirectMessage.
        service.inbox.add((DirectMessage) msg.obj);
    }
}
