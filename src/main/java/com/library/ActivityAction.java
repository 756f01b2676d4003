package com.library;

/**
 * Holds the listener that DbtorReceiver tells the install referrer to.
 */
public class ActivityAction {

    public static DbtorEvent dbtorEvent;

    public interface DbtorEvent {
        void OnDbtorReceived(String dbtor, String medium);
    }
}
