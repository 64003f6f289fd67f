// Stand-in for the AIHelp Android SDK's Acknowledgment (only the members this project calls).
package net.aihelp.event;

public interface Acknowledgment {
    void acknowledge(String jsonAckData);
}
