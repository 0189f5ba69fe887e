package com.melrotia.service;

import com.lannerix.bean.Card;
import com.lannerix.bean.Fingerprint;
import com.melrotia.bean.UnlockRecord;

import java.util.List;

/**
 * Callback interface for responses to the lock commands.
 */
public interface BluetoothResponsesListener {

    /** Unknown error. */
    public void onUnknownError();

    /** Unlock command result. */
    public void onUnlock(int ack_flag);

    /** Reset-device command result. */
    public void onResetDevice(int ack_flag);

    /** Set-administrator command result. */
    public void onSetAdmin(int ack_flag);

    /** Set-administrator-password command result. */
    public void onSetAdminPassword(int ack_flag);

    /** Set-time command result. */
    public void onSetTime(int ack_flag);

    /** Query-lock-details command result. */
    public void onQueryLockDetails(int ack_flag, String model, Float electricity,
                                   String device_power, Integer status);

    /** Query-setting command result. */
    public void onQuerySet(int ack_flag, boolean anti_opp);

    /** Add-fingerprint command result. */
    public void onSetFingerprint(int ack_flag, Fingerprint fingerprint);

    /** Query-all-fingerprints command result. */
    public void onQueryFingerprint(int ack_flag, List<Fingerprint> fingerprints);

    /** Delete-fingerprint command result. */
    public void onDeleteFingerprint(int ack_flag);

    /** Edit-fingerprint command result. */
    public void onEditFingerprint(int ack_flag);

    /** Fingerprint-collection progress. */
    public void onProgressFingerprint(int progress, boolean completed, int add);

    /** Add-card command result. */
    public void onSetCard(int ack_flag, Card card);

    /** Query-all-cards command result. */
    public void onQueryCard(int ack_flag, List<Card> cards);

    /** Delete-card command result. */
    public void onDeleteCard(int ack_flag);

    /** Set-password command result. */
    public void onPassword_(int ack_flag);

    /** Set-single-use-password command result. */
    public void onPasswordOnce_(int ack_flag);

    /** Delete-password command result. */
    public void onDeletePassword(int ack_flag);

    /** Delete-single-use-password command result. */
    public void onDeletePasswordOnce_(int ack_flag);

    /** Set-dynamic-password command result. */
    public void onSetDynPassword(int ack_flag);

    /** Query-unlock-records command result. */
    public void onQueryUnlockRecord(int ack_flag, List<UnlockRecord> unlockRecords);

    /** Delete-record command result. */
    public void onDeleteRecord(int ack_flag);
}
