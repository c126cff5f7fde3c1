/*
 * Plain data record for one history log entry: the account that caused it, the lock and e-key
 * group involved, a device and its account, a message ID with a parameter string, and when it
 * happened. Every field is public and also has a getter and setter, so direct access and the
 * accessors read and write the same value. Nothing is validated, and each field starts as null, 0
 * or false until set.
 */
package me.quavovio.smartlock.adapter.item;

import java.util.Date;

public class HistoryAlart {

    // ユーザID
    public String sourceAccountId;

    // ログID
    public String logID;

    // メッセージID
    public int messageID;

    // ログ発生日時
    public Date logDate;

    // ユーザ名
    public String sourceAccountName;

    // ユーザ画像URL
    public String sourceAccountImageURL;

    // 鍵ID
    public String lockId;

    // 鍵名
    public String lockName;

    // 鍵画像URL
    public String lockImageURL;

    // ekeyGroupId
    public String eKeyGroupId;

    // eKeyGroupName
    public String eKeyGroupName;

    public String deviceId;

    public String deviceAccountId;

    public String deviceAccountName;

    public String messageParameter;

    /**
     * Separate from the string logID; both are held and neither is derived from the other here.
     */
    public int smartLockLogId;

    public boolean flagInterceptClickable;

    public String getLogID() {
        return logID;
    }

    public void setLogID(String logID) {
        this.logID = logID;
    }

    public int getMessageID() {
        return messageID;
    }

    public void setMessageID(int messageID) {
        this.messageID = messageID;
    }

    /**
     * Returns the stored Date object itself, so a caller that mutates it changes this record's
     * date; setLogDate likewise keeps the caller's object.
     */
    public Date getLogDate() {
        return logDate;
    }

    public void setLogDate(Date logDate) {
        this.logDate = logDate;
    }

    public String getSourceAccountId() {
        return sourceAccountId;
    }

    public void setSourceAccountId(String sourceAccountId) {
        this.sourceAccountId = sourceAccountId;
    }

    public String getSourceAccountName() {
        return sourceAccountName;
    }

    public void setSourceAccountName(String sourceAccountName) {
        this.sourceAccountName = sourceAccountName;
    }

    public String getSourceAccountImageURL() {
        return sourceAccountImageURL;
    }

    public void setSourceAccountImageURL(String sourceAccountImageURL) {
        this.sourceAccountImageURL = sourceAccountImageURL;
    }

    public String getLockId() {
        return lockId;
    }

    public void setLockId(String lockId) {
        this.lockId = lockId;
    }

    public String getLockName() {
        return lockName;
    }

    public void setLockName(String lockName) {
        this.lockName = lockName;
    }

    public String getLockImageURL() { return lockImageURL;  }

    public void setLockImageURL(String lockImageURL) {  this.lockImageURL = lockImageURL; }

    /**
     * The accessor names keep the field's lowercase e after get and set, so callers must use
     * exactly this spelling.
     */
    public String geteKeyGroupId() {	return eKeyGroupId; }

    public void seteKeyGroupId(String eKeyGroupId) { this.eKeyGroupId = eKeyGroupId; }

    public String geteKeyGroupName() { return eKeyGroupName; }

    public void seteKeyGroupName(String eKeyGroupName) { this.eKeyGroupName = eKeyGroupName; }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceAccountId() {
        return deviceAccountId;
    }

    public void setDeviceAccountId(String deviceAccountId) {
        this.deviceAccountId = deviceAccountId;
    }

    public String getDeviceAccountName() {
        return deviceAccountName;
    }

    public void setDeviceAccountName(String deviceAccountName) {
        this.deviceAccountName = deviceAccountName;
    }

    public String getMessageParameter() {
        return messageParameter;
    }

    public void setMessageParameter(String messageParameter) {
        this.messageParameter = messageParameter;
    }

    /**
     * This pair and getSmartLockLogId/setSmartLockLogId share one field, so a value set through
     * either setter is returned by both getters.
     */
    public int getSmartLockLogID() {
        return smartLockLogId;
    }

    public void setSmartLockLogID(int smartLockLogId) {
        this.smartLockLogId = smartLockLogId;
    }

    public int getSmartLockLogId() {
        return smartLockLogId;
    }

    public void setSmartLockLogId(int smartLockLogId) {
        this.smartLockLogId = smartLockLogId;
    }

    public boolean isFlagInterceptClickable() {
        return flagInterceptClickable;
    }

    public void setFlagInterceptClickable(boolean flagInterceptClickable) {
        this.flagInterceptClickable = flagInterceptClickable;
    }
}
