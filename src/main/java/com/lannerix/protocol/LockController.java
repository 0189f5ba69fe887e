/*
 * A singleton that drives a Bluetooth lock through a LockConnection and turns the lock's replies
 * into BluetoothResponsesListener callbacks. The public send methods put a hex payload or a
 * complete frame into a LockCommand tagged with a command code and hand it to the connection; the
 * build methods return that command's string form instead of sending it. Incoming bytes enter
 * through handleResponse: FF04 status frames from devices whose names start with the checked
 * prefixes go to handleStatusBroadcast, and everything else is buffered by handleIncomingPacket
 * until a part with header 00 arrives. A finished response is then parsed as an unlock-record,
 * fingerprint or card list, or decoded as a single reply that dispatchResponse maps to a result
 * code. The connection's handler message queue is the shared state: a queued message whose code
 * equals a command code means that command is awaiting its reply, and every reply path removes it
 * before reporting.
 */
package com.lannerix.protocol;

import android.app.Activity;
import android.content.Context;

import com.lannerix.bean.Card;
import com.lannerix.bean.Fingerprint;
import com.lannerix.bean.UnlockRecord;
import com.lannerix.service.BluetoothResponsesListener;
import com.lannerix.service.OperationLock;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Instances come only from getInstance, because the constructor is private and stores itself in
 * the static instance field.
 */
public final class LockController {
    /**
     * Command codes serve both as LockCommand tags and as the handler message codes that mark a
     * command as awaiting a reply; handleIncomingPacket compares byte 1 of a decoded reply against
     * them, and dispatchResponse uses that byte to pick the branch.
     */
    private static final int CMD_SET_ADMIN = 1;
    private static final int CMD_UNLOCK = 2;
    private static final int CMD_SET_DYN_PASSWORD = 3;
    private static final int CMD_QUERY_LOCK_DETAILS = 4;
    private static final int CMD_SET_ADMIN_PASSWORD = 5;
    private static final int CMD_SET_TIME = 6;
    private static final int CMD_QUERY_SETTINGS = 7;
    private static final int CMD_SET_FINGERPRINT = 8;
    private static final int CMD_PROGRESS_FINGERPRINT = 9;
    private static final int CMD_ADD_FINGERPRINT = 10;
    private static final int CMD_QUERY_UNLOCK_RECORD = 11;
    private static final int CMD_DELETE_RECORD = 12;
    private static final int CMD_QUERY_FINGERPRINT = 13;
    private static final int CMD_DELETE_FINGERPRINT = 14;
    private static final int CMD_EDIT_FINGERPRINT = 15;
    private static final int CMD_SET_CARD = 16;
    private static final int CMD_DELETE_CARD = 17;
    private static final int CMD_QUERY_CARD = 18;
    private static final int CMD_DELETE_PASSWORD = 19;
    private static final int CMD_RESET_DEVICE = 20;
    private static final int CMD_SET_DIRECTION_LEFT = 21;
    private static final int CMD_SET_DIRECTION_RIGHT = 22;
    /**
     * A second group of codes whose results are reported through the listener's onGb callbacks.
     */
    private static final int CMD_GB_SET_ALARM = 32;
    private static final int CMD_GB_SET_SENSITIVE = 33;
    private static final int CMD_GB_SET_PUSH = 34;
    private static final int CMD_GB_SET_MUTE = 35;
    private static final int CMD_GB_RESET_SETTING = 48;
    private static final int CMD_GB_IS_SETTING = 49;
    private static final int CMD_GB_AUX = 50;
    /**
     * Handler message codes that flag a list query in progress. dispatchResponse queues one with a
     * 5000 ms delay when the lock accepts a record, fingerprint or card query. While it is queued,
     * handleIncomingPacket keeps buffering parts and sends the finished response to the matching
     * list parser, which removes the flag first.
     */
    private static final int PENDING_UNLOCK_RECORDS = 250;
    private static final int PENDING_FINGERPRINTS = 251;
    private static final int PENDING_CARDS = 252;
    /**
     * These values exceed the one-byte command range. The three commands send complete FF04
     * frames, and handleStatusBroadcast clears their handler messages when the lock's status frame
     * answers them.
     */
    private static final int CMD_PASSWORD = 65281;
    private static final int CMD_PASSWORD_ONCE = 65282;
    private static final int CMD_DELETE_PASSWORD_ONCE = 65283;
    /**
     * Negative result codes passed to listener callbacks. dispatchResponse writes them as literals
     * rather than through these names; for example, device status 4 becomes -17 for most commands.
     */
    private static final int RESULT_ERROR_2 = -2;
    private static final int RESULT_ERROR_3 = -3;
    private static final int RESULT_ERROR_4 = -4;
    private static final int RESULT_ERROR_16 = -16;
    private static final int RESULT_ERROR_17 = -17;
    private static final int RESULT_ERROR_18 = -18;
    private static final int RESULT_ERROR_19 = -19;
    private static final int RESULT_ERROR_20 = -20;
    private static final int RESULT_ERROR_21 = -21;
    private static final int RESULT_ERROR_22 = -22;
    private static final int RESULT_ERROR_23 = -23;
    private static final int RESULT_ERROR_24 = -24;
    private static final int RESULT_ERROR_25 = -25;
    private static final int RESULT_ERROR_26 = -26;
    private static final int RESULT_ERROR_27 = -27;
    private static final int RESULT_ERROR_28 = -28;
    private static final int RESULT_ERROR_29 = -29;
    private static final int RESULT_ERROR_30 = -30;
    private static final int RESULT_ERROR_31 = -31;
    /**
     * Fallback result for any status that a branch in dispatchResponse does not map.
     */
    private static final int RESULT_UNKNOWN = -1;
    /**
     * Three layouts with two-digit years, producing 12, 10 and 8 digits respectively. Payload
     * builders append them as plain digits, and the hour layout also feeds the key in
     * encodeOperationCommand.
     */
    private static final SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyMMddHHmmss");
    private static final SimpleDateFormat shortDateFormat = new SimpleDateFormat("yyMMddHHmm");
    private static final SimpleDateFormat hourDateFormat = new SimpleDateFormat("yyMMddHH");
    /**
     * Written by the constructor itself, so getInstance can return it right after calling new.
     */
    private static LockController instance = null;
    /**
     * Hex strings of the parts received so far. handleIncomingPacket empties it after each part
     * with header 00, and also after a non-final part when no list query is pending.
     */
    List<String> receivedPackets = new ArrayList<String>();
    /**
     * Target of every callback in this class, including onUnknownError when parsing a response
     * throws.
     */
    BluetoothResponsesListener listener;
    /**
     * Supplies the GATT device name, the handler whose queued messages track pending commands, the
     * scanning flag, and the send method used by every send method.
     */
    LockConnection connection;
    ResponseHandler responseHandler = new ResponseHandler(this);

    private LockController(Context context) {
        // The connection receives a back-reference to this controller, and the constructor sets
        // instance so getInstance can return it.
        connection = new LockConnection(this, context);
        instance = this;
    }

    /**
     * 获取LockController的实例。
     *
     * @param context 调用此方法的上下文。
     * @return 一个LockController类的实例。
     */
    public static LockController getInstance(Context context) {
        // Only the first call creates the controller. Later calls return the same instance, and
        // their context argument has no effect.
        if (instance == null) {
            new LockController(context);
        }
        return instance;
    }

    // Joins the payloads of a multi-part response; the first header holds the number of parts that follow it
    private static String mergePackets(List<String> packets) {
        // The first part's two-character header is read as a hex count of the parts that follow
        // it, and the list must hold that count plus one. For example, parts with headers 02, 01
        // and 00 give 2 + 1 == 3 and pass. An empty list or a count mismatch returns null, which
        // every caller reports as -4.
        if (!packets.isEmpty() && Integer.parseInt(packets.get(0).substring(0, 2), 16) + 1 == packets.size()) {
            final StringBuilder builder = new StringBuilder();
            String merged = "";
            for (String packet : packets) {
                String header = packet.substring(0, 2);
                // The loop appends each part's payload without its two-character header. The part
                // with header 00 arrives last, so by then the builder holds every payload in
                // order.
                builder.append(packet.substring(2, packet.length()));
                if ("00".equals(header)) {
                    // A single part is used whole. Several parts are rejoined behind a synthetic
                    // 00 header. Either way, the substring below strips two characters, so parts
                    // 01AABB and 00CC yield AABBCC.
                    if (packets.size() == 1) {
                        merged = packet;
                    } else {
                        merged = "00" + builder.toString();
                    }
                }
            }
            return merged.substring(2, merged.length());
        }
        return null;
    }

    /**
     * Reports a result for a command code without reply data, passing null or false in every data
     * slot. It first removes the code's handler message, so handleIncomingPacket no longer treats
     * that command or list query as pending. The PENDING_ codes report through the same query
     * callbacks as the commands that started them. Codes with no case are ignored.
     */
    void notifyListener(int command, int result) {
        connection.handler.removeMessages(command);
        switch (command) {
            case CMD_RESET_DEVICE:
                listener.onResetDevice(result);
                break;
            case CMD_GB_RESET_SETTING:
                listener.onGbResetSetting(result, false);
                break;
            case CMD_GB_IS_SETTING:
                listener.onGbIsSetting(result, false);
                break;
            case CMD_SET_ADMIN:
                listener.onSetAdmin(result);
                break;
            case CMD_UNLOCK:
                listener.onUnlock(result);
                break;
            case CMD_SET_DYN_PASSWORD:
                listener.onSetDynPassword(result);
                break;
            case CMD_QUERY_LOCK_DETAILS:
                listener.onQueryLockDetails(result, null, null, null, null);
                break;
            case CMD_SET_ADMIN_PASSWORD:
                listener.onSetAdminPassword(result);
                break;
            case CMD_SET_TIME:
                listener.onSetTime(result);
                break;
            case CMD_QUERY_SETTINGS:
                listener.onQuerySet(result, false);
                break;
            case CMD_SET_FINGERPRINT:
                listener.onSetFingerprint(result, null);
                break;
            case CMD_QUERY_UNLOCK_RECORD:
                listener.onQueryUnlockRecord(result, null);
                break;
            case CMD_DELETE_RECORD:
                listener.onDeleteRecord(result);
                break;
            case CMD_QUERY_FINGERPRINT:
                listener.onQueryFingerprint(result, null);
                break;
            case CMD_DELETE_FINGERPRINT:
                listener.onDeleteFingerprint(result);
                break;
            case CMD_EDIT_FINGERPRINT:
                listener.onEditFingerprint(result);
                break;
            case CMD_SET_CARD:
                listener.onSetCard(result, null);
                break;
            case CMD_DELETE_CARD:
                listener.onDeleteCard(result);
                break;
            case CMD_QUERY_CARD:
                listener.onQueryCard(result, null);
                break;
            case CMD_GB_SET_ALARM:
                listener.onGbSetAlarm(result, null);
                break;
            case CMD_GB_SET_SENSITIVE:
                listener.onGbSetSensetive(result, null);
                break;
            case CMD_GB_SET_PUSH:
                listener.onGbSetPush(result, null);
                break;
            case CMD_GB_SET_MUTE:
                listener.onGbSetMute(result);
                break;
            case PENDING_UNLOCK_RECORDS:
                listener.onQueryUnlockRecord(result, null);
                break;
            case PENDING_FINGERPRINTS:
                listener.onQueryFingerprint(result, null);
                break;
            case PENDING_CARDS:
                listener.onQueryCard(result, null);
                break;
            case CMD_PASSWORD:
                listener.onPassword_(result);
                break;
            case CMD_PASSWORD_ONCE:
                listener.onPasswordOnce_(result);
                break;
            case CMD_DELETE_PASSWORD_ONCE:
                listener.onDeletePasswordOnce_(result);
                break;
            default:
                break;
        }
    }

    void handleResponse(byte[] responseData) {
        try {
            // The reply is handled from here on as a hex string, and every parser below slices
            // that string by character offsets.
            String response = CommandEncoder.toHex(responseData);
            String deviceName = connection.gatt.getDevice().getName();
            // FF04 frames from MWHS / MW100T devices carry the lock status
            if (response.startsWith("FF04") && (deviceName.startsWith("MWHS") || deviceName.startsWith("MW100T"))) {
                // Status frames skip the part buffer entirely, so they neither add to nor clear
                // receivedPackets.
                handleStatusBroadcast(CommandEncoder.toIntArray(response));
                return;
            }
            handleIncomingPacket(response);
        } catch (Exception e) {
            BluetoothResponsesListener listener = this.listener;
            listener.onUnknownError();
        }
    }

    /**
     * cmd holds the frame's byte values; bytes 0 and 1 are FF and 04. Byte 3 selects the reply
     * kind, and its values match byte 3 of the frames sent by createPairingPassword callers:
     * sendUnlock's 0503 body yields 3, sendQueryLockDetails 0502 yields 2, sendPassword 0909
     * yields 9, sendOneTimePassword 0505 yields 5, and sendDeleteOneTimePassword 0506 yields 6.
     * Other values are ignored.
     */
    private void handleStatusBroadcast(int[] cmd) {
        // Each branch clears the pending message of its command and then reports lock details from
        // bytes 4 and 6.
        if (cmd[3] == 3) {
            connection.handler.removeMessages(CMD_UNLOCK);
            int lockState = -1;
            // The byte is inverted: 0 becomes 1 and 1 becomes 0. Any other value leaves -1, which
            // turns the details report into an error.
            if (cmd[4] == 0) {
                lockState = 1;
            } else if (cmd[4] == 1) {
                lockState = 0;
            }
            // The float goes into the onQueryLockDetails slot that dispatchResponse fills with
            // voltage, so here it carries only 1, 0 or the -1 sentinel.
            float lockResult = -1.0F;
            if (cmd[6] == 0) {
                lockResult = 1.0F;
            } else if (cmd[6] == 1) {
                lockResult = 0.0F;
            }
            // If either byte is outside 0 and 1, the listener receives -1 with null data.
            // Otherwise it receives 0 with empty id and date strings.
            if (lockState == -1 || lockResult == -1.0F) {
                listener.onQueryLockDetails(-1, null, null, null, null);
            } else {
                listener.onQueryLockDetails(0, "", lockResult, "", lockState);
            }
            // The unlock outcome is read from byte 9 with the same inversion: 0 reports 1, 1
            // reports 0, and anything else reports -1.
            if (cmd[9] == 0) {
                listener.onUnlock(1);
            } else if (cmd[9] == 1) {
                listener.onUnlock(0);
            } else {
                listener.onUnlock(-1);
            }
        } else if (cmd[3] == 2) {
            connection.handler.removeMessages(CMD_QUERY_LOCK_DETAILS);
            int lockState = -1;
            if (cmd[4] == 0) {
                lockState = 1;
            } else if (cmd[4] == 1) {
                lockState = 0;
            }
            float lockResult = -1.0F;
            if (cmd[6] == 0) {
                lockResult = 1.0F;
            } else if (cmd[6] == 1) {
                lockResult = 0.0F;
            }
            if (lockState == -1 || lockResult == -1.0F) {
                listener.onQueryLockDetails(-1, null, null, null, null);
            } else {
                listener.onQueryLockDetails(0, "", lockResult, "", lockState);
            }
        } else if (cmd[3] == 9) {
            connection.handler.removeMessages(CMD_PASSWORD);
            int lockState = -1;
            if (cmd[4] == 0) {
                lockState = 1;
            } else if (cmd[4] == 1) {
                lockState = 0;
            }
            float lockResult = -1.0F;
            if (cmd[6] == 0) {
                lockResult = 1.0F;
            } else if (cmd[6] == 1) {
                lockResult = 0.0F;
            }
            if (lockState == -1 || lockResult == -1.0F) {
                listener.onQueryLockDetails(-1, null, null, null, null);
            } else {
                listener.onQueryLockDetails(0, "", lockResult, "", lockState);
            }
            if (cmd[8] == 0) {
                listener.onPassword_(1);
            } else if (cmd[8] == 1) {
                listener.onPassword_(0);
            } else {
                listener.onPassword_(-1);
            }
        } else if (cmd[3] == 5) {
            connection.handler.removeMessages(CMD_PASSWORD_ONCE);
            int lockState = -1;
            if (cmd[4] == 0) {
                lockState = 1;
            } else if (cmd[4] == 1) {
                lockState = 0;
            }
            float lockResult = -1.0F;
            if (cmd[6] == 0) {
                lockResult = 1.0F;
            } else if (cmd[6] == 1) {
                lockResult = 0.0F;
            }
            if (lockState == -1 || lockResult == -1.0F) {
                listener.onQueryLockDetails(-1, null, null, null, null);
            } else {
                listener.onQueryLockDetails(0, "", lockResult, "", lockState);
            }
            if (cmd[10] == 0) {
                listener.onPasswordOnce_(1);
            } else if (cmd[10] == 1) {
                listener.onPasswordOnce_(0);
            } else {
                listener.onPasswordOnce_(-1);
            }
        } else if (cmd[3] == 6) {
            connection.handler.removeMessages(CMD_DELETE_PASSWORD_ONCE);
            int lockState = -1;
            if (cmd[4] == 0) {
                lockState = 1;
            } else if (cmd[4] == 1) {
                lockState = 0;
            }
            float lockResult = -1.0F;
            if (cmd[6] == 0) {
                lockResult = 1.0F;
            } else if (cmd[6] == 1) {
                lockResult = 0.0F;
            }
            if (lockState == -1 || lockResult == -1.0F) {
                listener.onQueryLockDetails(-1, null, null, null, null);
            } else {
                listener.onQueryLockDetails(0, "", lockResult, "", lockState);
            }
            if (cmd[8] == 0) {
                listener.onDeletePasswordOnce_(1);
            } else if (cmd[8] == 1) {
                listener.onDeletePasswordOnce_(0);
            } else {
                listener.onDeletePasswordOnce_(-1);
            }
        }
    }

    /**
     * Each record takes 20 hex characters: a type byte, an 8-character extra field and a
     * 10-character time string that is stored as it stands. The result is reported as 1 with the
     * list, or as -4 when merging fails or the length is wrong.
     */
    private void handleUnlockRecords(List<String> packets) {
        List<UnlockRecord> records;
        String fullResponse = mergePackets(packets);
        if (fullResponse == null) {
            listener.onQueryUnlockRecord(-4, null);
        } else if (fullResponse.length() % 20 == 0 || fullResponse.length() % 20 == 2) {
            records = new ArrayList<UnlockRecord>();
            int recordCount = fullResponse.length() / 20;
            for (int i = 0; i < recordCount; i++) {
                String recordData = fullResponse.substring(i * 20, (i + 1) * 20);
                int recordType = Integer.parseInt(recordData.substring(0, 2), 16);
                int operationType = recordType;
                String extra = recordData.substring(2, 10);
                String timeString = recordData.substring(10, 20);
                // The operation type starts as the record type, so type 1 and any unlisted type
                // keep their own number and the full 8-character extra field.
                switch (recordType) {
                    case 1:
                        break;
                    case 2:
                        // For type 2, a sub-type byte maps 1, 2, 3 and 4 to operations 2, 3, 4 and
                        // 8, and the extra field shrinks to the remaining 6 characters. Sub-type 2
                        // keeps only the last 4 characters. An unlisted sub-type keeps operation
                        // 2.
                        int subType = Integer.parseInt(recordData.substring(2, 4), 16);
                        extra = recordData.substring(4, 10);
                        if (subType == 1) {
                            operationType = 2;
                        } else if (subType == 2) {
                            operationType = 3;
                            extra = recordData.substring(6, 10);
                        } else if (subType == 3) {
                            operationType = 4;
                        } else if (subType == 4) {
                            operationType = 8;
                        }
                        break;
                    case 3:
                        operationType = 5;
                        // The extra field becomes the decimal text of the record's fifth byte; for
                        // example, hex 0A becomes "10".
                        extra = "" + Integer.parseInt(recordData.substring(8, 10), 16);
                        break;
                    case 4:
                        operationType = 6;
                        extra = "";
                        break;
                    case 5:
                        operationType = 7;
                        extra = "";
                        break;
                }
                UnlockRecord record = new UnlockRecord();
                record.setAdditionalMsg(extra);
                record.setOperationType(operationType);
                record.setTime(timeString);
                records.add(record);
            }
            listener.onQueryUnlockRecord(1, records);
        } else {
            listener.onQueryUnlockRecord(-4, null);
        }
    }

    /**
     * Bytes are laid out as header, command code, status, then data. Most branches map status 0 to
     * 0, statuses 1 and 2 to -16, status 4 to -17 and any other status to -1, each with its own
     * exceptions. handleIncomingPacket calls this only after removing the code's pending message,
     * or for the two fingerprint enrollment codes, which arrive without one.
     */
    private void dispatchResponse(int[] packet) {
        int command = packet[1];
        int status = packet[2];
        if (command == CMD_RESET_DEVICE) {
            switch (status) {
                case 0:
                    listener.onResetDevice(0);
                    break;
                case 1:
                case 2:
                    listener.onResetDevice(-16);
                    break;
                case 4:
                    listener.onResetDevice(-17);
                    break;
                default:
                    listener.onResetDevice(-1);
                    break;
            }
        } else if (command == CMD_UNLOCK) {
            switch (status) {
                case 0:
                    listener.onUnlock(0);
                    break;
                case 4:
                    listener.onUnlock(-17);
                    break;
                // Unlock statuses 5, 6, 7 and 18 to 21 each map to their own code, from -19 to
                // -25.
                case 5:
                    listener.onUnlock(-19);
                    break;
                case 6:
                    listener.onUnlock(-20);
                    break;
                case 7:
                    listener.onUnlock(-21);
                    break;
                case 18:
                    listener.onUnlock(-22);
                    break;
                case 19:
                    listener.onUnlock(-23);
                    break;
                case 20:
                    listener.onUnlock(-24);
                    break;
                case 21:
                    listener.onUnlock(-25);
                    break;
                default:
                    listener.onUnlock(-1);
                    break;
            }
        } else if (command == CMD_SET_ADMIN) {
            switch (status) {
                case 0:
                    listener.onSetAdmin(0);
                    break;
                case 1:
                case 2:
                    listener.onSetAdmin(-16);
                    break;
                // Status 3 is rejected as an administrator-specific -18.
                case 3:
                    listener.onSetAdmin(-18);
                    break;
                default:
                    listener.onSetAdmin(-1);
                    break;
            }
        } else if (command == CMD_SET_TIME) {
            switch (status) {
                case 0:
                    listener.onSetTime(0);
                    break;
                case 1:
                // For this command, statuses 1 and 3 map to -16, and status 2 falls through to -1.
                case 3:
                    listener.onSetTime(-16);
                    break;
                case 4:
                    listener.onSetTime(-17);
                    break;
                default:
                    listener.onSetTime(-1);
                    break;
            }
        } else if (command == CMD_SET_DYN_PASSWORD) {
            switch (status) {
                case 0:
                    listener.onSetDynPassword(0);
                    break;
                case 4:
                    listener.onSetDynPassword(-17);
                    break;
                // For this command, status 9 rather than 1 or 2 maps to -16.
                case 9:
                    listener.onSetDynPassword(-16);
                    break;
                default:
                    listener.onSetDynPassword(-1);
                    break;
            }
        } else if (command == CMD_SET_FINGERPRINT) {
            switch (status) {
                case 0:
                    listener.onSetFingerprint(0, null);
                    break;
                case 1:
                    // Byte 3 refines status 1: a value of 1 reports -26, and any other value
                    // reports the generic -16.
                    if (packet[3] == 1) {
                        listener.onSetFingerprint(-26, null);
                    } else {
                        listener.onSetFingerprint(-16, null);
                    }
                    break;
                case 2:
                    listener.onSetFingerprint(-16, null);
                    break;
                case 4:
                    listener.onSetFingerprint(-17, null);
                    break;
                default:
                    listener.onSetFingerprint(-1, null);
                    break;
            }
        } else if (command == CMD_SET_CARD) {
            switch (status) {
                case 0:
                    // The listener first receives 0, then a second callback with the card: 1 for
                    // status 0 with byte 3 equal to 0, and 2 for status 1 with byte 3 equal to 1.
                    // The card number joins bytes 4 to 7 and the date joins bytes 8 to 11, both as
                    // hex.
                    if (packet[3] == 0) {
                        Card card = new Card();
                        card.setCardNo(CommandEncoder.toHex(packet[4]) + CommandEncoder.toHex(packet[5]) + CommandEncoder.toHex(packet[6]) + CommandEncoder.toHex(packet[7]));
                        card.setDate(CommandEncoder.toHex(packet[8]) + CommandEncoder.toHex(packet[9]) + CommandEncoder.toHex(packet[10]) + CommandEncoder.toHex(packet[11]));
                        listener.onSetCard(0, null);
                        listener.onSetCard(1, card);
                    } else {
                        listener.onSetCard(-16, null);
                    }
                    break;
                case 1:
                    if (packet[3] == 1) {
                        Card card = new Card();
                        card.setCardNo(CommandEncoder.toHex(packet[4]) + CommandEncoder.toHex(packet[5]) + CommandEncoder.toHex(packet[6]) + CommandEncoder.toHex(packet[7]));
                        card.setDate(CommandEncoder.toHex(packet[8]) + CommandEncoder.toHex(packet[9]) + CommandEncoder.toHex(packet[10]) + CommandEncoder.toHex(packet[11]));
                        listener.onSetCard(0, null);
                        listener.onSetCard(2, card);
                    } else if (packet[3] == 2) {
                        // Status 1 with byte 3 equal to 2 reports -29. Any other byte 3 value
                        // reports the generic -16.
                        listener.onSetCard(-29, null);
                    } else {
                        listener.onSetCard(-16, null);
                    }
                    break;
                case 2:
                    listener.onSetCard(-16, null);
                    break;
                case 4:
                    listener.onSetCard(-17, null);
                    break;
                default:
                    listener.onSetCard(-1, null);
                    break;
            }
        } else if (command == CMD_SET_ADMIN_PASSWORD) {
            switch (status) {
                case 0:
                    listener.onSetAdminPassword(0);
                    break;
                case 4:
                    listener.onSetAdminPassword(-17);
                    break;
                default:
                    listener.onSetAdminPassword(-1);
                    break;
            }
        } else if (command == CMD_EDIT_FINGERPRINT) {
            switch (status) {
                case 0:
                    listener.onEditFingerprint(0);
                    break;
                case 1:
                    // An edit rejected with byte 3 equal to 1 reports -28 instead of the generic
                    // -16.
                    if (packet[3] == 1) {
                        listener.onEditFingerprint(-28);
                    } else {
                        listener.onEditFingerprint(-16);
                    }
                    break;
                case 2:
                    listener.onEditFingerprint(-16);
                    break;
                case 4:
                    listener.onEditFingerprint(-17);
                    break;
                default:
                    listener.onEditFingerprint(-1);
                    break;
            }
        } else if (command == CMD_DELETE_RECORD) {
            switch (status) {
                case 0:
                    listener.onDeleteRecord(0);
                    break;
                case 1:
                case 2:
                    listener.onDeleteRecord(-16);
                    break;
                case 4:
                    listener.onDeleteRecord(-17);
                    break;
                default:
                    listener.onDeleteRecord(-1);
                    break;
            }
        } else if (command == CMD_DELETE_FINGERPRINT) {
            switch (status) {
                case 0:
                    listener.onDeleteFingerprint(0);
                    break;
                case 1:
                case 2:
                    listener.onDeleteFingerprint(-16);
                    break;
                case 4:
                    listener.onDeleteFingerprint(-17);
                    break;
                default:
                    listener.onDeleteFingerprint(-1);
                    break;
            }
        } else if (command == CMD_DELETE_CARD) {
            switch (status) {
                case 0:
                    listener.onDeleteCard(0);
                    break;
                case 1:
                    // A delete rejected with byte 3 equal to 1 reports -31 instead of the generic
                    // -16.
                    if (packet[3] == 1) {
                        listener.onDeleteCard(-31);
                    } else {
                        listener.onDeleteCard(-16);
                    }
                    break;
                case 2:
                    listener.onDeleteCard(-16);
                    break;
                case 4:
                    listener.onDeleteCard(-17);
                    break;
                default:
                    listener.onDeleteCard(-1);
                    break;
            }
        } else if (command == CMD_DELETE_PASSWORD) {
            switch (status) {
                case 0:
                    listener.onDeletePassword(0);
                    break;
                case 1:
                case 2:
                    listener.onDeletePassword(-16);
                    break;
                case 4:
                    listener.onDeletePassword(-17);
                    break;
                default:
                    listener.onDeletePassword(-1);
                    break;
            }
        } else if (command == CMD_QUERY_SETTINGS) {
            // This command always reports success, and the flag is true only for status 10.
            listener.onQuerySet(0, status == 10);
        } else if (command == CMD_QUERY_LOCK_DETAILS) {
            // Statuses 0, 1 and 240 carry lock details and become lock states 0, 1 and 2. Status 4
            // reports -17, and any other status reports -1 with no data.
            if (status != 0 && status != 1) {
                if (status == 4) {
                    listener.onQueryLockDetails(-17, null, null, null, null);
                    return;
                }
                if (status != 240) {
                    listener.onQueryLockDetails(-1, null, null, null, null);
                    return;
                }
            }
            int lockState;
            switch (status) {
                case 0:
                    lockState = 0;
                    break;
                case 1:
                    lockState = 1;
                    break;
                case 240:
                    lockState = 2;
                    break;
                default:
                    lockState = -1;
                    break;
            }
            // The id joins bytes 3 to 5 as hex, and the date joins bytes 7 to 12.
            String id = CommandEncoder.toHex(packet[3]) + CommandEncoder.toHex(packet[4]) + CommandEncoder.toHex(packet[5]);
            // Byte 6 holds tenths, so a raw 37 reports 3.7.
            float voltage = packet[6] / 10.0F;
            String date = CommandEncoder.toHex(packet[7]) + CommandEncoder.toHex(packet[8]) + CommandEncoder.toHex(packet[9]) + CommandEncoder.toHex(packet[10]) + CommandEncoder.toHex(packet[11]) + CommandEncoder.toHex(packet[12]);
            listener.onQueryLockDetails(0, id, voltage, date, lockState);
        } else if (command == CMD_QUERY_UNLOCK_RECORD) {
            switch (status) {
                case 0:
                    // Acceptance opens a 5000 ms window during which the multi-part record list is
                    // collected. Status 3 instead reports 0 and then an empty list, so the
                    // listener sees a finished query without any list parts arriving.
                    connection.handler.sendEmptyMessageDelayed(PENDING_UNLOCK_RECORDS, 5000L);
                    listener.onQueryUnlockRecord(0, null);
                    break;
                case 1:
                case 2:
                    listener.onQueryUnlockRecord(-16, null);
                    break;
                case 3:
                    listener.onQueryUnlockRecord(0, null);
                    listener.onQueryUnlockRecord(1, new ArrayList<UnlockRecord>());
                    break;
                case 4:
                    listener.onQueryUnlockRecord(-17, null);
                    break;
                default:
                    listener.onQueryUnlockRecord(-1, null);
                    break;
            }
        } else if (command == CMD_QUERY_FINGERPRINT) {
            switch (status) {
                case 0:
                    connection.handler.sendEmptyMessageDelayed(PENDING_FINGERPRINTS, 5000L);
                    listener.onQueryFingerprint(0, null);
                    break;
                case 1:
                case 2:
                    listener.onQueryFingerprint(-16, null);
                    break;
                case 3:
                    listener.onQueryFingerprint(0, null);
                    listener.onQueryFingerprint(1, new ArrayList<Fingerprint>());
                    break;
                case 4:
                    listener.onQueryFingerprint(-17, null);
                    break;
                default:
                    listener.onQueryFingerprint(-1, null);
                    break;
            }
        } else if (command == CMD_QUERY_CARD) {
            switch (status) {
                case 0:
                    connection.handler.sendEmptyMessageDelayed(PENDING_CARDS, 5000L);
                    listener.onQueryCard(0, null);
                    break;
                case 1:
                case 2:
                    listener.onQueryCard(-16, null);
                    break;
                case 3:
                    listener.onQueryCard(0, null);
                    listener.onQueryCard(1, new ArrayList<Card>());
                    break;
                case 4:
                    listener.onQueryCard(-17, null);
                    break;
                default:
                    listener.onQueryCard(-1, null);
                    break;
            }
        } else if (command == CMD_PROGRESS_FINGERPRINT) {
            switch (status) {
                case 0:
                    // Byte 3 is passed through as the enrollment progress value, with status 0
                    // reported as true and status 1 as false.
                    listener.onProgressFingerprint(0, true, packet[3]);
                    break;
                case 1:
                    listener.onProgressFingerprint(0, false, packet[3]);
                    break;
                default:
                    listener.onProgressFingerprint(-1, false, -1);
                    break;
            }
        } else if (command == CMD_ADD_FINGERPRINT) {
            switch (status) {
                case 0:
                    // An enrolled fingerprint takes its id from byte 3 and its date from bytes 4
                    // to 7. It is reported through onSetFingerprint with 1, the same second-stage
                    // value that card enrollment uses, and status 2 reports -27.
                    String date = CommandEncoder.toHex(packet[4]) + CommandEncoder.toHex(packet[5]) + CommandEncoder.toHex(packet[6]) + CommandEncoder.toHex(packet[7]);
                    Fingerprint fingerprint = new Fingerprint();
                    fingerprint.setId(packet[3]);
                    fingerprint.setDate(date);
                    listener.onSetFingerprint(1, fingerprint);
                    break;
                case 1:
                    listener.onSetFingerprint(-16, null);
                    break;
                case 2:
                    listener.onSetFingerprint(-27, null);
                    break;
                default:
                    listener.onSetFingerprint(-1, null);
                    break;
            }
        } else if (command == CMD_SET_DIRECTION_LEFT) {
            if (status == 0) {
                // On success, the callback receives the direction number that
                // encodeDirectionCommand accepted: 1 for left and 2 for right.
                listener.onSetLockDirection(0, 1);
            } else {
                listener.onSetLockDirection(-1, 0);
            }
        } else if (command == CMD_SET_DIRECTION_RIGHT) {
            if (status == 0) {
                listener.onSetLockDirection(0, 2);
            } else {
                listener.onSetLockDirection(-1, 0);
            }
        } else if (command == CMD_GB_RESET_SETTING) {
            switch (status) {
                case 0:
                    listener.onGbResetSetting(0, true);
                    break;
                case 1:
                    listener.onGbResetSetting(0, false);
                    break;
                default:
                    listener.onGbResetSetting(-1, false);
                    break;
            }
        } else if (command == CMD_GB_IS_SETTING) {
            // Any status up to 6 counts as success and sets the flag to true.
            if (status <= 6) {
                listener.onGbIsSetting(0, true);
            } else {
                listener.onGbIsSetting(-1, false);
            }
        } else if (command == CMD_GB_SET_ALARM) {
            if (status == 0) {
                // Byte 3 echoes the setting sent by sendAlarmSetting, 00 or 01, and is reported as
                // FALSE or TRUE. Any other value reports -1.
                switch (packet[3]) {
                    case 0:
                        listener.onGbSetAlarm(0, Boolean.FALSE);
                        break;
                    case 1:
                        listener.onGbSetAlarm(0, Boolean.TRUE);
                        break;
                    default:
                        listener.onGbSetAlarm(-1, null);
                        break;
                }
            } else {
                listener.onGbSetAlarm(-1, null);
            }
        } else if (command == CMD_GB_SET_SENSITIVE) {
            if (status == 0) {
                // The two bytes are matched against the three values that sendSensitivity sends,
                // and they map back to levels 0, 1 and 2. The string switch is case-sensitive, so
                // a match requires CommandEncoder.toHex to produce uppercase digits.
                String level = CommandEncoder.toHex(packet[3]) + CommandEncoder.toHex(packet[4]);
                switch (level) {
                    case "012C":
                        listener.onGbSetSensetive(0, 0);
                        break;
                    case "01F4":
                        listener.onGbSetSensetive(0, 1);
                        break;
                    case "0320":
                        listener.onGbSetSensetive(0, 2);
                        break;
                    default:
                        listener.onGbSetSensetive(-1, null);
                        break;
                }
            } else {
                listener.onGbSetSensetive(-1, null);
            }
        } else if (command == CMD_GB_SET_PUSH) {
            if (status == 0) {
                switch (packet[3]) {
                    case 0:
                        listener.onGbSetPush(0, Boolean.FALSE);
                        break;
                    case 1:
                        listener.onGbSetPush(0, Boolean.TRUE);
                        break;
                    default:
                        listener.onGbSetPush(-1, null);
                        break;
                }
            } else {
                listener.onGbSetPush(-1, null);
            }
        } else if (command == CMD_GB_SET_MUTE) {
            if (status != 0) {
                listener.onGbSetMute(-1);
            } else {
                listener.onGbSetMute(0);
            }
        }
    }

    /**
     * The command is tagged CMD_DELETE_PASSWORD. The value is written as decimal digits passed
     * through padTo with 12, so 1234 starts as "1234".
     */
    private LockCommand encodeLongCommand(String prefix, long opValue) {
        LockCommand command = new LockCommand(this, CMD_DELETE_PASSWORD);
        StringBuilder optContentBuffer = new StringBuilder();
        optContentBuffer.append(prefix);
        optContentBuffer.append(CommandEncoder.padTo(String.valueOf(opValue), 12));
        command.setPayload(optContentBuffer.toString());
        return command;
    }

    /**
     * The operation text and opText come first. Only when both time1 and time2 are given are the
     * two 10-digit times appended, time2 before time1, followed by the four optional strings, with
     * a null string adding nothing.
     */
    private LockCommand encodeOperationCommand(String opText, OperationLock operation, Date millTime, Date time1, Date time2, String name, String testVal1, String testVal2, String testVal3) {
        LockCommand command = new LockCommand(this, CMD_UNLOCK);
        StringBuilder optBuffer = new StringBuilder();
        optBuffer.append(operation.toString());
        optBuffer.append(opText);
        if (time1 != null && time2 != null) {
            optBuffer.append(shortDateFormat.format(time2)).append(shortDateFormat.format(time1));
            optBuffer.append(name == null ? "" : name);
            optBuffer.append(testVal1 == null ? "" : testVal1);
            optBuffer.append(testVal2 != null ? testVal2 : "");
            optBuffer.append(testVal3 == null ? "" : testVal3);
        }
        // Separator characters are stripped, so values given as formatted times or dates
        // contribute only their digits. The opText parameter is reused to hold the result.
        opText = optBuffer.toString().replace(":", "").replace("-", "").replace(".", "").replace("/", "").replace(" ", "");
        if (millTime == null) {
            millTime = new Date();
        }
        // The key comes from the hour-resolution form of millTime, or of the current time when
        // millTime is null, so minutes and seconds play no part.
        command.setPayload(KeyedDecoder.decodeWithKey(CommandEncoder.toBytes(opText), CommandEncoder.checksum(hourDateFormat.format(millTime))));
        return command;
    }

    /**
     * Each fingerprint takes 10 hex characters: a one-byte id and an 8-character date. As with
     * records, a trailing 2-character remainder is dropped, so 22 characters give 2 fingerprints.
     */
    private void handleFingerprintList(List<String> rawPackets) {
        List<Fingerprint> fingerprints;
        String fullResponse = mergePackets(rawPackets);
        if (fullResponse == null) {
            listener.onQueryFingerprint(-4, null);
        } else if (fullResponse.length() % 10 == 0 || fullResponse.length() % 10 == 2) {
            fingerprints = new ArrayList<Fingerprint>();
            int count = fullResponse.length() / 10;
            for (int i = 0; i < count; i++) {
                String chunk = fullResponse.substring(i * 10, (i + 1) * 10);
                Fingerprint fingerprint = new Fingerprint();
                fingerprint.setId(Integer.parseInt(chunk.substring(0, 2), 16));
                fingerprint.setDate(chunk.substring(2, 10));
                fingerprints.add(fingerprint);
            }
            listener.onQueryFingerprint(1, fingerprints);
        } else {
            listener.onQueryFingerprint(-4, null);
        }
    }

    /**
     * Each card takes 16 hex characters: an 8-character number followed by an 8-character date. A
     * trailing 2-character remainder is accepted and dropped.
     */
    private void handleCardList(List<String> rawPackets) {
        List<Card> cards;
        String fullResponse = mergePackets(rawPackets);
        if (fullResponse == null) {
            listener.onQueryCard(-4, null);
        } else if (fullResponse.length() % 16 == 0 || fullResponse.length() % 16 == 2) {
            cards = new ArrayList<Card>();
            int count = fullResponse.length() / 16;
            for (int i = 0; i < count; i++) {
                String chunk = fullResponse.substring(i * 16, (i + 1) * 16);
                Card card = new Card();
                card.setCardNo(chunk.substring(0, 8));
                card.setDate(chunk.substring(8, 16));
                cards.add(card);
            }
            listener.onQueryCard(1, cards);
        } else {
            listener.onQueryCard(-4, null);
        }
    }

    /**
     * The command is tagged CMD_DELETE_FINGERPRINT and the value is appended as hex. Its public
     * callers reject values outside 0 to 255 before reaching this method.
     */
    private LockCommand encodeIntCommand(String opText, int opValue) {
        LockCommand command = new LockCommand(this, CMD_DELETE_FINGERPRINT);
        StringBuilder optContentBuffer = new StringBuilder();
        optContentBuffer.append(opText);
        optContentBuffer.append(CommandEncoder.toHex(opValue));
        command.setPayload(optContentBuffer.toString());
        return command;
    }

    private LockCommand encodeStringCommand(String prefix, String value) {
        String tmpCard = value;
        // A null value is replaced by "0" passed through padTo with 8, matching the 8-character
        // card numbers the card list parser reads.
        if (value == null) {
            tmpCard = CommandEncoder.padTo("0", 8);
        }
        LockCommand command = new LockCommand(this, CMD_DELETE_CARD);
        command.setPayload(prefix + tmpCard);
        return command;
    }

    /**
     * The command is tagged CMD_SET_TIME, and the time is appended in the 12-digit layout.
     */
    private LockCommand encodeDateCommand(String prefix, Date date) {
        LockCommand command = new LockCommand(this, CMD_SET_TIME);
        StringBuilder optContentBuffer = new StringBuilder();
        optContentBuffer.append(prefix);
        optContentBuffer.append(fullDateFormat.format(date));
        command.setPayload(optContentBuffer.toString());
        return command;
    }

    /**
     * Direction 1 is tagged as the left command and direction 2 as the right. Any other value
     * returns null.
     */
    private LockCommand encodeDirectionCommand(String command, int direction) {
        LockCommand lockCommand;
        switch (direction) {
            case 1:
                lockCommand = new LockCommand(this, CMD_SET_DIRECTION_LEFT);
                lockCommand.setPayload(command);
                break;
            case 2:
                lockCommand = new LockCommand(this, CMD_SET_DIRECTION_RIGHT);
                lockCommand.setPayload(command);
                break;
            default:
                lockCommand = null;
                break;
        }
        return lockCommand;
    }

    // Wraps a body into an FF04 frame followed by its checksum byte and 03
    private static String createPairingPassword(String pairingPassword) {
        // The sum is taken over the body only, without the FF04 prefix. Each step that passes 255
        // subtracts 256, which keeps the running sum at 255 or below. For example, bytes F0 and 20
        // give 240 + 32 = 272, which wraps to 16. A body 050300000000 sums to 8.
        int[] optPair = CommandEncoder.toIntArray(pairingPassword);
        int sum = 0;
        for (int i = 0; i < optPair.length; i++) {
            sum += optPair[i];
            if (sum > 255) {
                sum = (sum - 255) - 1;
            }
        }
        return "FF04" + pairingPassword + CommandEncoder.toHex(sum) + "03";
    }

    private static void doNothing() {

    }

    private LockCommand encodeQueryCommand(String prefix) {
        LockCommand command = new LockCommand(this, CMD_QUERY_LOCK_DETAILS);
        command.setPayload(prefix);
        return command;
    }

    /**
     * Returns the string form of the fixed status command instead of sending it.
     */
    private String generateQueryCommand() {
        LockCommand command = encodeStatusCommand();
        return command.toString();
    }

    private LockCommand encodeStatusCommand() {
        // This command carries no command code, and its payload is the fixed hex string.
        LockCommand command = new LockCommand(this);
        command.setPayload("01FFFF");
        return command;
    }

    private void handleIncomingPacket(String response) {
        // The part is stored before its header is checked, so a final part is merged together with
        // the earlier ones.
        receivedPackets.add(response);
        // a header of 00 marks the last part of a response
        if (!"00".equals(response.substring(0, 2))) {
            // Outside a list query, earlier parts are discarded. A multi-part reply to an ordinary
            // command therefore leaves only its 00 part, which then passes the single-part path
            // below.
            if (!connection.handler.hasMessages(PENDING_UNLOCK_RECORDS) && !connection.handler.hasMessages(PENDING_FINGERPRINTS) && !connection.handler.hasMessages(PENDING_CARDS)) {
                receivedPackets.clear();
            }
        } else {
            // The parsers work on a copy, so the buffer is already empty for the next response
            // before any callback runs.
            List<String> packets = new ArrayList<String>();
            packets.addAll(receivedPackets);
            receivedPackets.clear();
            // Pending list queries are checked in a fixed order: records, then fingerprints, then
            // cards. The flag is removed before parsing, so the same list is not parsed twice.
            if (connection.handler.hasMessages(PENDING_UNLOCK_RECORDS)) {
                connection.handler.removeMessages(PENDING_UNLOCK_RECORDS);
                handleUnlockRecords(packets);
            } else if (connection.handler.hasMessages(PENDING_FINGERPRINTS)) {
                connection.handler.removeMessages(PENDING_FINGERPRINTS);
                handleFingerprintList(packets);
            } else if (connection.handler.hasMessages(PENDING_CARDS)) {
                connection.handler.removeMessages(PENDING_CARDS);
                handleCardList(packets);
            } else if (packets.size() == 1) {
                String packetString = packets.get(0);
                String header = packetString.substring(0, 2);
                // The header stays as it arrived, and only the body after it is decoded before
                // both are turned into byte values.
                String body = KeyedDecoder.decode(CommandEncoder.toBytes(packetString.substring(2, packetString.length())));
                int[] packet = CommandEncoder.toIntArray(header + body);
                // A reply is dispatched only if its code is awaiting a reply or is one of the two
                // fingerprint enrollment codes. Removing the message first means the command no
                // longer counts as pending once its reply is handled.
                if (connection.handler.hasMessages(packet[1]) || packet[1] == CMD_ADD_FINGERPRINT || packet[1] == CMD_PROGRESS_FINGERPRINT) {
                    connection.handler.removeMessages(packet[1]);
                    dispatchResponse(packet);
                }
            }
        }
    }

    // Prefixes the random key byte, then splits into 19-byte parts, each headed by the number of parts that follow
    static List<byte[]> splitFrames(String payload) {
        // The key is a single byte from 0 to 255 and is sent in clear as the first two hex
        // characters, ahead of the encoded payload.
        int key = new Random().nextInt(256);
        String encoded = CommandEncoder.toHex(key) + KeyedDecoder.decodeWithKey(CommandEncoder.toBytes(payload), (byte) key);
        List<byte[]> packets = new ArrayList<byte[]>();
        int remainder = encoded.length() % 38;
        // Each part carries at most 38 hex characters. For example, 80 characters give a remainder
        // of 4 and a count of 3, so the parts hold 38, 38 and 4 characters.
        int count = encoded.length() / 38 + (remainder == 0 ? 0 : 1);
        for (int i = 0; i < count; ++i) {
            // Headers count down, for example 02, 01 and 00, so the last part carries 00, the same
            // end marker that handleIncomingPacket and mergePackets expect on replies.
            String header = CommandEncoder.toHex(count - i - 1);
            if (i == count - 1) {
                packets.add(CommandEncoder.toBytes(header + encoded.substring(i * 38, encoded.length())));
            } else {
                packets.add(CommandEncoder.toBytes(header + encoded.substring(i * 38, (i + 1) * 38)));
            }
        }
        return packets;
    }

    private static String encodePayload(String packet) {
        // The same key-prefixed encoding as splitFrames, returned as a single string without
        // splitting into parts.
        int nonce = new Random().nextInt(256);
        return CommandEncoder.toHex(nonce) + KeyedDecoder.decodeWithKey(CommandEncoder.toBytes(packet), (byte) nonce);
    }

    public final boolean isConnected() {
        return connection.isConnected();
    }

    public final boolean connect(Activity activity, int timeout) {
        // The timeout is passed to the connection's Bluetooth enabling call.
        return connection.enableBluetooth(activity, timeout);
    }

    public final boolean startScan(BluetoothResponsesListener bluetoothResponsesListener) {
        return connection.startScan(bluetoothResponsesListener);
    }

    public final boolean connectToAddress(String address) {
        // Connects to the given address, with 0 as the connection's second argument.
        return connection.connect(address, 0);
    }

    public final boolean sendIntCommand(String prefix, int opValue) {
        // Values outside one byte are rejected before encoding, and false is returned without
        // sending anything.
        if (opValue < 0 || opValue > 255) {
            return false;
        }
        return connection.send(encodeIntCommand(prefix, opValue));
    }

    /**
     * Tagged CMD_EDIT_FINGERPRINT. The payload is the prefix, then the byte as hex, then the
     * 8-digit hour time. Out-of-range values return false without sending.
     */
    public final boolean sendTimedCommand(String prefix, int value, Date now) {
        if (value < 0 || value > 255) {
            return false;
        }
        final LockCommand command = new LockCommand(this, CMD_EDIT_FINGERPRINT);
        final StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        sb.append(CommandEncoder.toHex(value));
        sb.append(hourDateFormat.format(now));
        command.setPayload(sb.toString());
        return connection.send(command);
    }

    public final boolean sendLongCommand(String prefix, long opValue) {
        return connection.send(encodeLongCommand(prefix, opValue));
    }

    public final boolean sendOperationCommand(String prefix, OperationLock operation, Date time, Date time1, Date time2, String name, String testVal1, String testVal2, String testVal3) {
        return connection.send(encodeOperationCommand(prefix, operation, time, time1, time2, name, testVal1, testVal2, testVal3));
    }

    /**
     * Content is followed by a one-byte checksum of the content alone, in hex. The 30000 ms
     * timeout is the longest any send method here sets.
     */
    public final boolean sendSlowCommand(String prefix, String opContent) {
        final LockCommand command = new LockCommand(this, CMD_SET_DYN_PASSWORD);
        final StringBuilder contentBuffer = new StringBuilder();
        contentBuffer.append(prefix);
        contentBuffer.append(opContent);
        contentBuffer.append(CommandEncoder.toHex(new byte[]{CommandEncoder.checksum(opContent)}));
        command.setPayload(contentBuffer.toString());
        command.setTimeout(30000L);
        return connection.send(command);
    }

    /**
     * Tagged CMD_SET_ADMIN, with the time appended in the 12-digit layout.
     */
    public final boolean sendDateCommand(String prefix, Date date) {
        final LockCommand command = new LockCommand(this, CMD_SET_ADMIN);
        command.setPayload(prefix + fullDateFormat.format(date));
        return connection.send(command);
    }

    /**
     * Tagged CMD_SET_FINGERPRINT. The 8-digit hour time comes before the value, which is appended
     * as hex.
     */
    public final boolean sendDateIntCommand(String prefix, Date date, int value) {
        final LockCommand command = new LockCommand(this, CMD_SET_FINGERPRINT);
        final StringBuilder contentBuffer = new StringBuilder();
        contentBuffer.append(prefix);
        contentBuffer.append(hourDateFormat.format(date));
        contentBuffer.append(CommandEncoder.toHex(value));
        command.setPayload(contentBuffer.toString());
        return connection.send(command);
    }

    public final boolean sendAlarmSetting(String prefix, boolean alarm) {
        final LockCommand command = new LockCommand(this, CMD_GB_SET_ALARM);
        final StringBuilder contentBuffer = new StringBuilder();
        contentBuffer.append(prefix);
        // The appended 01 or 00 is the same byte that dispatchResponse reads back from byte 3 of
        // the reply.
        contentBuffer.append(alarm ? "01" : "00");
        command.setPayload(contentBuffer.toString());
        return connection.send(command);
    }

    public final String buildIntCommand(String prefix, int opValue) {
        if (opValue < 0 || opValue > 255) {
            // Out-of-range values return an empty string instead of a command.
            return "";
        }
        return encodeIntCommand(prefix, opValue).toString();
    }

    public final String buildLongCommand(String prefix, long opValue) {
        return encodeLongCommand(prefix, opValue).toString();
    }

    public final String buildOperationCommand(String prefix, OperationLock operation, Date time, Date time1, Date time2, String name, String testVal1, String testVal2, String testVal3) {
        return encodeOperationCommand(prefix, operation, time, time1, time2, name, testVal1, testVal2, testVal3).toString();
    }

    public final void disconnect() {
        connection.disconnect();
    }

    public final void setListener(BluetoothResponsesListener bluetoothResponsesListener) {
        // The listener is handed to the connection rather than stored in this controller's own
        // listener field.
        connection.setListener(bluetoothResponsesListener);
    }

    public final boolean sendPassword(String password) {
        String pass = password;
        // Accepts 4 to 12 characters. Shorter passwords are padded with F to 12: "123456" gives
        // padding 6, the format produces "000000", and replacing zeros gives "123456FFFFFF".
        if (pass.length() > 12 || pass.length() < 4) {
            return false;
        }
        int padding = 12 - pass.length();
        String frame = pass + (padding > 0 ? String.format("%0" + padding + "d", 0).replace("0", "F") : "");
        // The padded password sits between 0909 and 0000 and is set as a complete frame rather
        // than a payload. The reply arrives as a status frame with byte 3 equal to 9.
        frame = createPairingPassword("0909" + frame + "0000");
        LockCommand command = new LockCommand(this, CMD_PASSWORD);
        command.setTimeout(4000L);
        command.setFrame(frame);
        return connection.send(command);
    }

    public final boolean sendCredentialChange(String prefix, String value) {
        // Tagged CMD_SET_ADMIN_PASSWORD, with the value appended to the prefix as given.
        final LockCommand command = new LockCommand(this, CMD_SET_ADMIN_PASSWORD);
        command.setPayload(prefix + value);
        return connection.send(command);
    }

    public final boolean sendTimeCommand(String prefix, Date time) {
        return connection.send(encodeDateCommand(prefix, time));
    }

    public final boolean sendPushSetting(String prefix, boolean push) {
        final LockCommand command = new LockCommand(this, CMD_GB_SET_PUSH);
        final StringBuilder contentBuffer = new StringBuilder();
        contentBuffer.append(prefix);
        contentBuffer.append(push ? "01" : "00");
        command.setPayload(contentBuffer.toString());
        return connection.send(command);
    }

    public final String buildDateCommand(String prefix, Date time) {
        return encodeDateCommand(prefix, time).toString();
    }

    public final boolean isRunning() {
        // Reports the connection's scanning flag, so it reflects scanning rather than whether a
        // connection is open.
        return connection.scanning;
    }

    public final boolean sendOneTimePassword(String password) {
        // Only exactly 4 characters are accepted. The body 0505 + password + 0000 is answered by a
        // status frame with byte 3 equal to 5.
        if (password.length() != 4) {
            return false;
        }
        final LockCommand command = new LockCommand(this, CMD_PASSWORD_ONCE);
        command.setTimeout(4000L);
        command.setFrame(createPairingPassword("0505" + password + "0000"));
        return connection.send(command);
    }

    public final boolean sendDirection(String prefix, int direction) {
        return connection.send(encodeDirectionCommand(prefix, direction));
    }

    public final boolean sendStringCommand(String prefix, String opContent) {
        return connection.send(encodeStringCommand(prefix, opContent));
    }

    public final String buildStringCommand(String prefix, String opContent) {
        return encodeStringCommand(prefix, opContent).toString();
    }

    public final boolean isAvailable() {
        // Reflects only whether the Bluetooth adapter is enabled, not whether the lock is
        // connected.
        return connection.isBluetoothEnabled();
    }

    public final boolean sendQueryCommand(String prefix) {
        return connection.send(encodeQueryCommand(prefix));
    }

    public final boolean sendSensitivity(String prefix, int level) {
        final LockCommand command = new LockCommand(this, CMD_GB_SET_SENSITIVE);
        // The three levels send the same three values that dispatchResponse maps back to levels 0,
        // 1 and 2.
        switch (level) {
            case 0:
                command.setPayload(prefix + "012c");
                break;
            case 1:
                command.setPayload(prefix + "01f4");
                break;
            case 2:
                command.setPayload(prefix + "0320");
                break;
            default:
                break;
        }
        return connection.send(command);
    }

    /**
     * Tagged CMD_SET_CARD, with the 8-digit hour time appended and a 4000 ms timeout. The reply
     * may produce two onSetCard callbacks, as shown in dispatchResponse.
     */
    public final boolean sendCardCommand(String prefix, Date date) {
        final LockCommand command = new LockCommand(this, CMD_SET_CARD);
        final StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        sb.append(hourDateFormat.format(date));
        command.setPayload(sb.toString());
        command.setTimeout(4000L);
        return connection.send(command);
    }

    public final String buildQueryCommand(String prefix) {
        return encodeQueryCommand(prefix).toString();
    }

    public final void stopScan() {
        connection.stopScan();
    }

    public final void release() {
        connection.reset();
    }

    public final void clearScanCache() {
        connection.clearScanned();
    }

    /**
     * If the lock accepts, dispatchResponse opens the 5000 ms record-list window, and the records
     * then arrive as multi-part responses.
     */
    public final boolean sendUnlockRecordQuery(String prefix) {
        final LockCommand command = new LockCommand(this, CMD_QUERY_UNLOCK_RECORD);
        command.setPayload(prefix);
        return connection.send(command);
    }

    public final boolean sendUnlock() {
        final LockCommand command = new LockCommand(this, CMD_UNLOCK);
        // The frame body 0503 is answered by a status frame with byte 3 equal to 3, which reports
        // both lock details and the unlock result.
        command.setFrame(createPairingPassword("050300000000"));
        command.setTimeout(4000L);
        return connection.send(command);
    }

    public final boolean sendDeleteRecord(String opContent) {
        final LockCommand command = new LockCommand(this, CMD_DELETE_RECORD);
        command.setPayload(opContent);
        return connection.send(command);
    }

    public final boolean sendQueryLockDetails() {
        final LockCommand command = new LockCommand(this, CMD_QUERY_LOCK_DETAILS);
        // This frame can be answered either by a status frame with byte 3 equal to 2 or by a
        // regular reply that carries id, voltage and date.
        command.setFrame(createPairingPassword("050200000000"));
        command.setTimeout(4000L);
        return connection.send(command);
    }

    public final boolean sendQueryFingerprints(String prefix) {
        // Acceptance opens the fingerprint-list window. This query also sets a 4000 ms timeout,
        // which the card query does not.
        final LockCommand command = new LockCommand(this, CMD_QUERY_FINGERPRINT);
        command.setPayload(prefix);
        command.setTimeout(4000L);
        return connection.send(command);
    }

    public final boolean sendDeleteOneTimePassword() {
        final LockCommand command = new LockCommand(this, CMD_DELETE_PASSWORD_ONCE);
        command.setTimeout(4000L);
        // The frame body 0506 is answered by a status frame with byte 3 equal to 6.
        command.setFrame(createPairingPassword("050600000000"));
        return connection.send(command);
    }

    public final boolean sendQueryCards(String prefix) {
        final LockCommand command = new LockCommand(this, CMD_QUERY_CARD);
        command.setPayload(prefix);
        return connection.send(command);
    }

    public final boolean sendQuerySettings() {
        final LockCommand command = new LockCommand(this, CMD_QUERY_SETTINGS);
        command.setPayload("");
        return connection.send(command);
    }

    public final boolean sendResetDevice(String opContent) {
        final LockCommand command = new LockCommand(this, CMD_RESET_DEVICE);
        command.setPayload(opContent);
        // The reset uses a 10000 ms timeout, longer than the 4000 ms that the frame-based commands
        // use.
        command.setTimeout(10000L);
        return connection.send(command);
    }

    public final boolean sendStatusQuery() {
        return connection.send(encodeStatusCommand());
    }

    public final boolean sendAuxCommand(String opContent) {
        final LockCommand command = new LockCommand(this, CMD_GB_AUX);
        // The content is framed by "00000" and a trailing NUL character, encoded with the platform
        // default charset, and sent as hex.
        command.setPayload(CommandEncoder.toHex(("00000" + opContent + "\0").getBytes()));
        return connection.send(command);
    }

    public final boolean sendResetSettings() {
        final LockCommand command = new LockCommand(this, CMD_GB_RESET_SETTING);
        command.setPayload("");
        return connection.send(command);
    }

    public final boolean sendMuteSetting(String prefix) {
        final LockCommand command = new LockCommand(this, CMD_GB_SET_MUTE);
        final StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        // The setting sent is always 00 after the prefix. dispatchResponse reports only whether
        // the status was 0.
        sb.append("00");
        command.setPayload(sb.toString());
        return connection.send(command);
    }

    public final boolean sendIsSetting() {
        // The payload is empty, and any reply status up to 6 is reported as success.
        final LockCommand command = new LockCommand(this, CMD_GB_IS_SETTING);
        command.setPayload("");
        return connection.send(command);
    }
}
