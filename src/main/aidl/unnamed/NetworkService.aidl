package unnamed;

import unnamed.MessageListener;

/** The calls that the app makes into NCenter in the ":alletix" process. */
interface NetworkService {
    void addTag(int sequence, String tag);
    void sendData(String target, String topic, String payload);
    void startConnection();
    void stopConnection();
    void setStatusListener(MessageListener listener);
}
