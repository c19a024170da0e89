package unnamed;

import android.os.Message;
import android.os.RemoteException;

import ir.alletix.service.AlletixCloudService;

/**
 * Receives NCenter's direct messages in the app's process and passes each to the main thread.
 */
public class CloudServiceCallback extends MessageListener.Stub implements ServiceCallback {

    private final AlletixCloudService service;

    public CloudServiceCallback(AlletixCloudService service) {
        this.service = service;
    }

    @Override
    public void onMessage(int type, String from, String body) throws RemoteException {
        // Runs on a binder thread. type becomes the message's what field, and toClientId is null
        // because this message was received.
        service.messenger.send(Message.obtain(null, type, new DirectMessage(from, null, body)));
    }
}
