/*
 * Decoding of incoming Bluetooth frames and building of outgoing command strings are both routed
 * to one CommandProtocol instance. Four receive methods pass frames on, and the nw methods return
 * whatever string the protocol's encoders build.
 */
package com.melrotia.service;

import com.melrotia.protocol.CommandProtocol;

import java.util.Date;

/**
 * Public facade for the lock protocol.
 *
 * <p>Holds a single instance of the protocol class; every method is a
 * thin passthrough.
 */
public class NetworkService {

    /**
     * Created once per NetworkService and shared by every receive, encode and listener call, so
     * any state the protocol keeps is per service object.
     */
    private CommandProtocol protocol = new CommandProtocol();

    public void bluetoothResponses(String frame) {
        this.protocol.receiveResponseFrame(frame);
    }

    public void bluetoothResponsesCard(String frame) {
        this.protocol.receiveCardFrame(frame);
    }

    public void bluetoothResponsesFinger(String frame) {
        this.protocol.receiveFingerprintFrame(frame);
    }

    public void bluetoothResponsesRecord(String frame) {
        this.protocol.receiveUnlockRecordFrame(frame);
    }

    /**
     * Arguments reach encodeKeyed in the same order, cardId first, and its string is returned
     * unchanged.
     */
    public String nwDeleteCard(String cardId, String mAccount) {
        return this.protocol.encodeKeyed(cardId, mAccount);
    }

    public String nwDeleteDynPassword(String value, long l1v) {
        return this.protocol.encodeTimedPassword(value, l1v);
    }

    /**
     * Delegates to encodePassword with ethy and num, not to a fingerprint-specific encoder.
     */
    public String nwDeleteFinger(String ethy, int num) {
        return this.protocol.encodePassword(ethy, num);
    }

    public String nwGetSate(String ethy) {
        return this.protocol.encodeLockQuery(ethy);
    }

    public String nwOpen(String mDeviceModel, OperationLock operation,
                         Date startDate, Date endDate, Date effectTime,
                         String account, String oldSecret, String newSecret,
                         String phone) {
        return this.protocol.encodeLock(mDeviceModel, operation, startDate, endDate, effectTime, account, oldSecret, newSecret, phone);
    }

    public String nwSetAdmin(String account, Date date) {
        return this.protocol.encodeSetAdmin(account, date);
    }

    public void nwSetBluetoothResponsesListener(BluetoothResponsesListener listener) {
        // Registers the listener on the same instance that the four receive methods feed.
        this.protocol.setListener(listener);
    }

    public String nwSetFinger(String datels, Date enddate) {
        return this.protocol.encodeHourly(datels, enddate);
    }

    public String nwSetTime(String date, Date time) {
        return this.protocol.encodeSetTime(date, time);
    }

    public String nwSetting() {
        // Takes no input, so the returned string depends only on encodeEmpty and the protocol's
        // own state.
        return this.protocol.encodeEmpty();
    }

    public NetworkService() {
    }

}
