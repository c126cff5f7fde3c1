/*
 * Holds one list row's lock name and key name, set in the constructor with no setters, built by
 * LockListActivity for ListViewAdapter.
 */
package me.quavovio.smartlock;

public class ListViewAdapterResourceInfo {

    private String lockName;
    private String keyName;

    public ListViewAdapterResourceInfo(String default_lockName, String default_keyName) {
        lockName = default_lockName;
        keyName = default_keyName;
    }

    public String getLockName() {
        return lockName;
    }

    public String getKeyName() {
        return keyName;
    }
}
