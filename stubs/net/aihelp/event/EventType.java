// Stand-in for the AIHelp Android SDK's EventType (only the events this project listens to).
package net.aihelp.event;

public enum EventType {
    INITIALIZATION,
    MESSAGE_ARRIVAL
}
