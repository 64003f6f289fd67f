// Stand-in for the AIHelp Android SDK's AsyncEventListener (only the members this project calls).
package net.aihelp.event;

public interface AsyncEventListener {
    void onAsyncEventReceived(String jsonEventData, Acknowledgment ack);
}
