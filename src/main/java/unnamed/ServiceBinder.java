/*
 * Runs in NCenter's process as the binder handed to bound apps. Each NetworkService call is passed
 * to the NCenter it holds, so tags, direct messages, starting, stopping and the status listener
 * are all handled there.
 */
package unnamed;

import ir.alletix.service.NCenter;

/**
 * NCenter's side of NetworkService: each call is handed to the service.
 */
public class ServiceBinder extends NetworkService.Stub {

    private final NCenter service;

    public ServiceBinder(NCenter service) {
        this.service = service;
    }

    @Override
    public void addTag(int sequence, String tag) {
        service.subscribeGroup(sequence, tag);
    }

    @Override
    public void sendData(String target, String topic, String payload) {
        service.sendMessageToClient(new DirectMessage(null, target, payload));
    }

    @Override
    public void startConnection() {
        service.start();
    }

    @Override
    public void stopConnection() {
        service.disconnect();
    }

    @Override
    public void setStatusListener(MessageListener listener) {
        // Stored on NCenter, which calls it with direct messages for the app.
        service.statusListener = listener;
    }
}
