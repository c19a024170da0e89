package unnamed;

/** Called in the app's process with what NCenter receives for it. */
oneway interface MessageListener {
    void onMessage(int type, String from, String body);
}
