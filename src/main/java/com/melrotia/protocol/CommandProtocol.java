/*
 * Encodes lock commands into hex strings and decodes the lock's hex replies into calls on a
 * BluetoothResponsesListener. Each encode method builds a hex payload from its arguments and date
 * stamps, stores it in a ChunkedPayload tagged with a command number, and returns that object's
 * string form. Incoming data arrives as hex frames whose first byte counts the frames still to
 * come. The receive methods buffer frames in one pendingFrames list shared by all four of them,
 * and act when a frame with count 00 arrives: list replies are joined and cut into fixed-width
 * entries, while a single-frame status reply is decrypted and routed to a callback by its command
 * byte. setListener must be called before any frame is received, because every decode path calls
 * the listener.
 */
package com.melrotia.protocol;

import com.lannerix.bean.Card;
import com.lannerix.bean.Fingerprint;
import com.melrotia.bean.UnlockRecord;
import com.melrotia.service.BluetoothResponsesListener;
import com.melrotia.service.OperationLock;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * The listener and the pending frame list are per-instance state, so the frames of one reply must
 * all be fed to the same instance, and that instance's listener is the one that hears the result.
 */
public final class CommandProtocol {
    /**
     * Negative result codes passed as the first argument of listener callbacks. Across the decode
     * paths, 0 reports an accepted status, and the positive values 1 and 2 come with delivered
     * data such as a card, a fingerprint or a list. Several different device statuses collapse
     * into ERROR_LOCKED (-16), so a caller cannot tell those statuses apart.
     */
    private static final int ERROR_BUSY = -17;
    private static final int ERROR_CARD_FAILED = -28;
    private static final int ERROR_CARD_INVALID = -29;
    private static final int ERROR_CHECKSUM = -3;
    private static final int ERROR_EXISTS = -22;
    private static final int ERROR_FINGERPRINT_FAILED = -27;
    private static final int ERROR_FINGERPRINT_MISMATCH = -26;
    private static final int ERROR_FORMAT = -4;
    private static final int ERROR_FULL = -21;
    private static final int ERROR_GENERIC = -1;
    private static final int ERROR_INVALID_DATA = -25;
    private static final int ERROR_INVALID_ID = -23;
    private static final int ERROR_INVALID_TIME = -24;
    private static final int ERROR_LOCKED = -16;
    private static final int ERROR_NOT_FOUND = -20;
    private static final int ERROR_NO_PERMISSION = -18;
    private static final int ERROR_PARAMETER = -2;
    private static final int ERROR_RECORD_EMPTY = -30;
    private static final int ERROR_TIMEOUT = -19;
    private static final int ERROR_UNSUPPORTED = -31;
    /**
     * Command numbers. The ChunkedPayload constructors below pass the same values as bare literals
     * (for example 2, 14, 17, 19), and the status decoders compare packet[1] against the same
     * range of numbers.
     */
    private static final int CMD_SET_ADMIN = 1;
    private static final int CMD_UNLOCK = 2;
    private static final int CMD_PASSWORD = 3;
    private static final int CMD_QUERY_LOCK = 4;
    private static final int CMD_SET_ADMIN_PASSWORD = 5;
    private static final int CMD_SET_TIME = 6;
    private static final int CMD_QUERY_SET = 7;
    private static final int CMD_HOURLY_CODE = 8;
    private static final int CMD_PROGRESS = 9;
    private static final int CMD_FINGERPRINT_ENTRY = 10;
    private static final int CMD_UNLOCK_RECORD = 11;
    private static final int CMD_DELETE_RECORD = 12;
    private static final int CMD_QUERY_FINGERPRINT = 13;
    private static final int CMD_DELETE_PASSWORD = 14;
    private static final int CMD_EDIT_FINGERPRINT = 15;
    private static final int CMD_CARD_ENTRY = 16;
    private static final int CMD_DELETE_CARD = 17;
    private static final int CMD_QUERY_CARD = 18;
    private static final int CMD_DELETE_PASSWORD_KEY = 19;
    private static final int CMD_RESET_DEVICE = 20;
    private static final int FRAME_TAG_CARD = 250;
    private static final int FRAME_TAG_FINGERPRINT = 251;
    private static final int FRAME_TAG_RESPONSE = 252;
    /**
     * Receives every decoded result. It stays null until setListener is called, and no decode path
     * checks it for null before calling it.
     */
    private BluetoothResponsesListener listener;
    /**
     * Twelve-digit year-to-second stamp, used by encodeSetAdmin and encodeSetTime. The digits are
     * placed into the hex payload without conversion.
     */
    private SimpleDateFormat fullTimeFormat = new SimpleDateFormat("yyMMddHHmmss");
    /**
     * Ten-digit year-to-minute stamp, used by encodeLock for the effect and end dates. These
     * digits go through HexUtils.hexToBytes, so every two decimal digits become one byte, giving
     * five bytes per date.
     */
    private SimpleDateFormat minuteTimeFormat = new SimpleDateFormat("yyMMddHHmm");
    /**
     * Eight-digit year-to-hour stamp. encodeHourly uses it as a payload field, and encodeLock also
     * uses it as the source of its mask byte.
     */
    private SimpleDateFormat hourTimeFormat = new SimpleDateFormat("yyMMddHH");
    /**
     * Frames waiting for a frame with count 00. One list serves all four receive methods, and each
     * receive method empties it once it has taken a batch.
     */
    private List<String> pendingFrames = new ArrayList<>();

    // Reassembles a multi-frame payload; the first byte of each frame counts the frames still to come.
    private static String joinFrames(List<String> list) {
        // The first frame's count byte plus one must equal the number of frames received. For
        // example, a first prefix of 01 requires exactly two frames. An empty list or a mismatch
        // returns null, and every caller turns null into ERROR_FORMAT.
        if (list.isEmpty() || Integer.parseInt(list.get(0).substring(0, 2), 16) + 1 != list.size()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        String last = "";
        // Each frame's body, after its two-character count, is appended in arrival order. A
        // frame's own count is never checked against its position; only the first frame's count is
        // checked.
        for (String frame : list) {
            String remainingHex = frame.substring(0, 2);
            sb.append(frame.substring(2, frame.length()));
            // The result is captured only when a frame with count 00 is seen. With frames "01AABB"
            // and "00CCDD", the second frame sets last to "00AABBCCDD" and the method returns
            // "AABBCCDD". A lone frame "00AB" returns "AB".
            if ("00".equals(remainingHex)) {
                if (list.size() == 1) {
                    last = frame;
                } else {
                    // A 00 prefix is added back so that the final substring(2) strips the same two
                    // characters in both branches.
                    last = "00" + sb.toString();
                }
            }
        }
        return last.substring(2, last.length());
    }

    /**
     * Turns an already decrypted packet into one listener callback. packet[1] selects the
     * operation, packet[2] is its status, and packet[3] onward holds a sub-status or data. The
     * mapping matches the single-frame path in receiveResponseFrame branch for branch. An unknown
     * packet[1] produces no callback.
     */
    private void dispatchResponse(int[] packet) {
        // Status mapping for reset: 0 gives 0, 1 or 2 gives ERROR_LOCKED, 4 gives ERROR_BUSY, and
        // any other value gives ERROR_GENERIC.
        if (packet[1] == 20) {
            int status = packet[2];
            if (status != 0) {
                if (status == 1) {
                    this.listener.onResetDevice(ERROR_LOCKED);
                } else if (status == 2) {
                    this.listener.onResetDevice(ERROR_LOCKED);
                } else if (status != 4) {
                    this.listener.onResetDevice(ERROR_GENERIC);
                } else {
                    this.listener.onResetDevice(ERROR_BUSY);
                }
            } else {
                this.listener.onResetDevice(0);
            }
        } else if (packet[1] == 2) {
            int status = packet[2];
            if (status != 0) {
                if (status == 4) {
                    this.listener.onUnlock(ERROR_BUSY);
                } else if (status == 5) {
                    this.listener.onUnlock(ERROR_TIMEOUT);
                } else if (status != 6) {
                    if (status == 7) {
                        this.listener.onUnlock(ERROR_FULL);
                    } else {
                        // Every case returns. This skips only the second chain that starts at
                        // packet[1] == 12, and that chain cannot match a packet[1] of 2 in any
                        // case.
                        switch (status) {
                            case 18:
                                this.listener.onUnlock(ERROR_EXISTS);
                                return;
                            case 19:
                                this.listener.onUnlock(ERROR_INVALID_ID);
                                return;
                            case 20:
                                this.listener.onUnlock(ERROR_INVALID_TIME);
                                return;
                            case 21:
                                this.listener.onUnlock(ERROR_INVALID_DATA);
                                return;
                            default:
                                this.listener.onUnlock(ERROR_GENERIC);
                                return;
                        }
                    }
                } else {
                    this.listener.onUnlock(ERROR_NOT_FOUND);
                }
            } else {
                this.listener.onUnlock(0);
            }
        } else if (packet[1] == 1) {
            int status = packet[2];
            if (status != 0) {
                if (status == 1) {
                    this.listener.onSetAdmin(ERROR_LOCKED);
                } else if (status == 2) {
                    this.listener.onSetAdmin(ERROR_LOCKED);
                } else if (status != 3) {
                    this.listener.onSetAdmin(ERROR_GENERIC);
                } else {
                    this.listener.onSetAdmin(ERROR_NO_PERMISSION);
                }
            } else {
                this.listener.onSetAdmin(0);
            }
        } else if (packet[1] == 6) {
            int status = packet[2];
            if (status != 0) {
                if (status == 1) {
                    this.listener.onSetTime(ERROR_LOCKED);
                } else if (status != 3) {
                    if (status != 4) {
                        this.listener.onSetTime(ERROR_GENERIC);
                    } else {
                        this.listener.onSetTime(ERROR_BUSY);
                    }
                } else {
                    this.listener.onSetTime(ERROR_LOCKED);
                }
            } else {
                this.listener.onSetTime(0);
            }
        } else if (packet[1] == 3) {
            int status = packet[2];
            if (status != 0) {
                if (status != 4) {
                    if (status != 9) {
                        this.listener.onSetDynPassword(ERROR_GENERIC);
                    } else {
                        this.listener.onSetDynPassword(ERROR_LOCKED);
                    }
                } else {
                    this.listener.onSetDynPassword(ERROR_BUSY);
                }
            } else {
                this.listener.onSetDynPassword(0);
            }
        } else if (packet[1] == 8) {
            int status = packet[2];
            if (status != 0) {
                if (status == 1) {
                    if (packet[3] == 1) {
                        this.listener.onSetFingerprint(ERROR_FINGERPRINT_MISMATCH, null);
                    } else {
                        this.listener.onSetFingerprint(ERROR_LOCKED, null);
                    }
                } else if (status == 2) {
                    this.listener.onSetFingerprint(ERROR_LOCKED, null);
                } else if (status != 4) {
                    this.listener.onSetFingerprint(ERROR_GENERIC, null);
                } else {
                    this.listener.onSetFingerprint(ERROR_BUSY, null);
                }
            } else {
                this.listener.onSetFingerprint(0, null);
            }
        } else if (packet[1] == 16) {
            int status = packet[2];
            if (status != 0) {
                if (status == 1) {
                    if (packet[3] == 1) {
                        Card card = new Card();
                        card.setCardNo(HexUtils.intToHex(packet[4]) + HexUtils.intToHex(packet[5]) + HexUtils.intToHex(packet[6]) + HexUtils.intToHex(packet[7]));
                        card.setDate(HexUtils.intToHex(packet[8]) + HexUtils.intToHex(packet[9]) + HexUtils.intToHex(packet[10]) + HexUtils.intToHex(packet[11]));
                        this.listener.onSetCard(0, null);
                        this.listener.onSetCard(2, card);
                    } else if (packet[3] == 2) {
                        // With status 1, sub-status 2 gives ERROR_CARD_INVALID, and sub-status 3
                        // or any other value gives ERROR_LOCKED.
                        this.listener.onSetCard(ERROR_CARD_INVALID, null);
                    } else if (packet[3] == 3) {
                        this.listener.onSetCard(ERROR_LOCKED, null);
                    } else {
                        this.listener.onSetCard(ERROR_LOCKED, null);
                    }
                } else if (status == 2) {
                    this.listener.onSetCard(ERROR_LOCKED, null);
                } else if (status != 4) {
                    this.listener.onSetCard(ERROR_GENERIC, null);
                } else {
                    this.listener.onSetCard(ERROR_BUSY, null);
                }
            } else if (packet[3] == 0) {
                Card card = new Card();
                card.setCardNo(HexUtils.intToHex(packet[4]) + HexUtils.intToHex(packet[5]) + HexUtils.intToHex(packet[6]) + HexUtils.intToHex(packet[7]));
                card.setDate(HexUtils.intToHex(packet[8]) + HexUtils.intToHex(packet[9]) + HexUtils.intToHex(packet[10]) + HexUtils.intToHex(packet[11]));
                this.listener.onSetCard(0, null);
                this.listener.onSetCard(1, card);
            } else {
                this.listener.onSetCard(ERROR_LOCKED, null);
            }
        } else if (packet[1] == 5) {
            int status = packet[2];
            if (status != 0) {
                if (status != 4) {
                    this.listener.onSetAdminPassword(ERROR_GENERIC);
                } else {
                    this.listener.onSetAdminPassword(ERROR_BUSY);
                }
            } else {
                this.listener.onSetAdminPassword(0);
            }
        } else if (packet[1] == 15) {
            int status = packet[2];
            if (status != 0) {
                if (status == 1) {
                    if (packet[3] == 1) {
                        this.listener.onEditFingerprint(ERROR_CARD_FAILED);
                    } else {
                        int subStatus = packet[3];
                        this.listener.onEditFingerprint(ERROR_LOCKED);
                    }
                } else if (status == 2) {
                    this.listener.onEditFingerprint(ERROR_LOCKED);
                } else if (status != 4) {
                    this.listener.onEditFingerprint(ERROR_GENERIC);
                } else {
                    this.listener.onEditFingerprint(ERROR_BUSY);
                }
            } else {
                this.listener.onEditFingerprint(0);
            }
        }
        // A separate if-chain starts here. The first chain handles packet[1] values 20, 2, 1, 6,
        // 3, 8, 16, 5 and 15, and none of these match below, so at most one callback fires per
        // packet.
        if (packet[1] == 12) {
            int status = packet[2];
            if (status != 0) {
                if (status == 1) {
                    this.listener.onDeleteRecord(ERROR_LOCKED);
                } else if (status == 2) {
                    this.listener.onDeleteRecord(ERROR_LOCKED);
                } else if (status != 4) {
                    this.listener.onDeleteRecord(ERROR_GENERIC);
                } else {
                    this.listener.onDeleteRecord(ERROR_BUSY);
                }
            } else {
                this.listener.onDeleteRecord(0);
            }
        } else if (packet[1] == 14) {
            int status = packet[2];
            if (status != 0) {
                if (status == 1) {
                    this.listener.onDeleteFingerprint(ERROR_LOCKED);
                } else if (status == 2) {
                    this.listener.onDeleteFingerprint(ERROR_LOCKED);
                } else if (status != 4) {
                    this.listener.onDeleteFingerprint(ERROR_GENERIC);
                } else {
                    this.listener.onDeleteFingerprint(ERROR_BUSY);
                }
            } else {
                this.listener.onDeleteFingerprint(0);
            }
        } else if (packet[1] == 17) {
            int status = packet[2];
            if (status != 0) {
                if (status == 1) {
                    if (packet[3] == 1) {
                        this.listener.onDeleteCard(ERROR_UNSUPPORTED);
                    } else {
                        this.listener.onDeleteCard(ERROR_LOCKED);
                    }
                } else if (status == 2) {
                    this.listener.onDeleteCard(ERROR_LOCKED);
                } else if (status != 4) {
                    this.listener.onDeleteCard(ERROR_GENERIC);
                } else {
                    this.listener.onDeleteCard(ERROR_BUSY);
                }
            } else {
                this.listener.onDeleteCard(0);
            }
        } else if (packet[1] == 19) {
            int status = packet[2];
            if (status != 0) {
                if (status == 1) {
                    this.listener.onDeletePassword(ERROR_LOCKED);
                } else if (status == 2) {
                    this.listener.onDeletePassword(ERROR_LOCKED);
                } else if (status != 4) {
                    this.listener.onDeletePassword(ERROR_GENERIC);
                } else {
                    this.listener.onDeletePassword(ERROR_BUSY);
                }
            } else {
                this.listener.onDeletePassword(0);
            }
        } else if (packet[1] == 7) {
            // The result code is always 0. The boolean is true only when packet[2] is exactly 10;
            // every other value gives false.
            this.listener.onQuerySet(0, packet[2] == 10);
        } else if (packet[1] == 4) {
            // Statuses 0, 1 and 240 fall through to the full decode. Status 4 gives ERROR_BUSY,
            // and every other status gives ERROR_GENERIC, with all four data arguments null.
            int status = packet[2];
            if (status != 0 && status != 1) {
                if (status == 4) {
                    this.listener.onQueryLockDetails(ERROR_BUSY, null, null, null, null);
                    return;
                }
                if (status != 240) {
                    this.listener.onQueryLockDetails(ERROR_GENERIC, null, null, null, null);
                    return;
                }
            }
            // Only 0, 1 or 240 reach this point, mapped to lock states 0, 1 and 2.
            int rawState = packet[2];
            int lockState = ERROR_GENERIC;
            if (rawState == 0) {
                lockState = 0;
            } else if (rawState == 1) {
                lockState = 1;
            } else if (rawState == 240) {
                lockState = 2;
            }
            // Three bytes from packet[3..5] become a six-character hex model string.
            String model = HexUtils.intToHex(packet[3]) + HexUtils.intToHex(packet[4]) + HexUtils.intToHex(packet[5]);
            // packet[6] is read in tenths, so a raw value of 42 gives 4.2f.
            float voltage = ((float) packet[6]) / 10.0f;
            // The fourth argument is packet[7..12] written as twelve hex characters, so the packet
            // must hold at least 13 entries.
            this.listener.onQueryLockDetails(0, model, voltage, HexUtils.intToHex(packet[7]) + HexUtils.intToHex(packet[8]) + HexUtils.intToHex(packet[9]) + HexUtils.intToHex(packet[10]) + HexUtils.intToHex(packet[11]) + HexUtils.intToHex(packet[12]), lockState);
            return;
        } else {
            if (packet[1] == 11) {
                // Status 3 sends (0, null) and then (1, empty list). Status 0 sends only (0,
                // null). handleUnlockRecords later reports a parsed list with flag 1. The other
                // statuses follow the common locked, busy or generic mapping.
                int status = packet[2];
                if (status != 0) {
                    if (status == 1) {
                        this.listener.onQueryUnlockRecord(ERROR_LOCKED, null);
                        return;
                    } else if (status == 2) {
                        this.listener.onQueryUnlockRecord(ERROR_LOCKED, null);
                        return;
                    } else if (status != 3) {
                        if (status != 4) {
                            this.listener.onQueryUnlockRecord(ERROR_GENERIC, null);
                            return;
                        } else {
                            this.listener.onQueryUnlockRecord(ERROR_BUSY, null);
                            return;
                        }
                    } else {
                        this.listener.onQueryUnlockRecord(0, null);
                        this.listener.onQueryUnlockRecord(1, new ArrayList());
                        return;
                    }
                }
                this.listener.onQueryUnlockRecord(0, null);
            } else if (packet[1] == 13) {
                // Same status handling as the unlock-record query. A parsed list is reported
                // separately by handleFingerprints.
                int status = packet[2];
                if (status != 0) {
                    if (status == 1) {
                        this.listener.onQueryFingerprint(ERROR_LOCKED, null);
                        return;
                    } else if (status == 2) {
                        this.listener.onQueryFingerprint(ERROR_LOCKED, null);
                        return;
                    } else if (status != 3) {
                        if (status != 4) {
                            this.listener.onQueryFingerprint(ERROR_GENERIC, null);
                            return;
                        } else {
                            this.listener.onQueryFingerprint(ERROR_BUSY, null);
                            return;
                        }
                    } else {
                        this.listener.onQueryFingerprint(0, null);
                        this.listener.onQueryFingerprint(1, new ArrayList());
                        return;
                    }
                }
                this.listener.onQueryFingerprint(0, null);
            } else if (packet[1] == 18) {
                // Same status handling as the other list queries. handleCards reports the actual
                // card list.
                int status = packet[2];
                if (status != 0) {
                    if (status == 1) {
                        this.listener.onQueryCard(ERROR_LOCKED, null);
                        return;
                    } else if (status == 2) {
                        this.listener.onQueryCard(ERROR_LOCKED, null);
                        return;
                    } else if (status != 3) {
                        if (status != 4) {
                            this.listener.onQueryCard(ERROR_GENERIC, null);
                            return;
                        } else {
                            this.listener.onQueryCard(ERROR_BUSY, null);
                            return;
                        }
                    } else {
                        this.listener.onQueryCard(0, null);
                        this.listener.onQueryCard(1, new ArrayList());
                        return;
                    }
                }
                this.listener.onQueryCard(0, null);
            } else if (packet[1] == 9) {
                // Status 0 reports (0, true, packet[3]), status 1 reports (0, false, packet[3]),
                // and any other status reports (ERROR_GENERIC, false, -1).
                int status = packet[2];
                if (status != 0) {
                    if (status != 1) {
                        this.listener.onProgressFingerprint(ERROR_GENERIC, false, -1);
                        return;
                    }
                    this.listener.onProgressFingerprint(0, false, packet[3]);
                    return;
                }
                this.listener.onProgressFingerprint(0, true, packet[3]);
            } else if (packet[1] == 10) {
                // Command byte 10 also reports through onSetFingerprint. Status 2 gives
                // ERROR_FINGERPRINT_FAILED, status 1 gives ERROR_LOCKED, and any other non-zero
                // status gives ERROR_GENERIC.
                int status = packet[2];
                if (status != 0) {
                    if (status == 1) {
                        this.listener.onSetFingerprint(ERROR_LOCKED, null);
                        return;
                    } else if (status == 2) {
                        this.listener.onSetFingerprint(ERROR_FINGERPRINT_FAILED, null);
                        return;
                    } else {
                        this.listener.onSetFingerprint(ERROR_GENERIC, null);
                        return;
                    }
                }
                // On success the fingerprint id is packet[3] taken as an int, and the date is
                // packet[4..7] written as eight hex characters. The result is delivered with flag
                // 1.
                String fingerprintDate = HexUtils.intToHex(packet[4]) + HexUtils.intToHex(packet[5]) + HexUtils.intToHex(packet[6]) + HexUtils.intToHex(packet[7]);
                Fingerprint fingerprint = new Fingerprint();
                fingerprint.setId(packet[3]);
                fingerprint.setDate(fingerprintDate);
                this.listener.onSetFingerprint(1, fingerprint);
            }
        }
    }

    /**
     * Builds the same payload as encodePassword, but without the 0 to 255 range check, and returns
     * the ChunkedPayload itself instead of its string form.
     */
    private ChunkedPayload buildPasswordCommand(String prefix, int number) {
        ChunkedPayload chunkedPayload = new ChunkedPayload(this, 14);
        chunkedPayload.storePayload(prefix + HexUtils.intToHex(number));
        return chunkedPayload;
    }

    /**
     * Same payload as encodeTimedPassword, with the code left-padded to 12 characters, returned as
     * a ChunkedPayload.
     */
    private ChunkedPayload buildTimedPasswordCommand(String prefix, long code) {
        ChunkedPayload chunkedPayload = new ChunkedPayload(this, 19);
        chunkedPayload.storePayload(prefix + HexUtils.padLeft(String.valueOf(code), 12));
        return chunkedPayload;
    }

    /**
     * Builds the same payload as encodeLock: the separators are stripped, and the result is masked
     * with a byte derived from the hour stamp of maskDate, or of the current time when maskDate is
     * null. The ChunkedPayload is returned without being serialized.
     */
    private ChunkedPayload buildLockCommand(String deviceModel, OperationLock operationLock, Date maskDate, Date endDate, Date effectDate, String account, String oldSecret, String newSecret, String phone) {
        ChunkedPayload chunkedPayload = new ChunkedPayload(this, 2);
        String opCode = "" + operationLock.toString();
        String payload = opCode + deviceModel;
        if (!(endDate == null || effectDate == null)) {
            String endText = this.minuteTimeFormat.format(endDate);
            payload = (payload + this.minuteTimeFormat.format(effectDate) + endText) + (account == null ? "" : account);
            payload = (payload + (oldSecret == null ? "" : oldSecret)) + (newSecret == null ? "" : newSecret);
            payload = payload + (phone == null ? "" : phone);
        }
        String hexPayload = payload.replace(":", "").replace("-", "").replace(".", "").replace("/", "").replace(" ", "");
        if (maskDate == null) {
            maskDate = new Date();
        }
        chunkedPayload.storePayload(KeyDecrypter.decryptToStringWithMask(HexUtils.hexToBytes(hexPayload), HexUtils.sumHexBytes(this.hourTimeFormat.format(maskDate))));
        return chunkedPayload;
    }

    /**
     * Same payload as encodeKeyed; a null account is replaced by an eight-character padLeft
     * filler.
     */
    private ChunkedPayload buildKeyedCommand(String cardId, String account) {
        if (account == null) {
            account = HexUtils.padLeft("0", 8);
        }
        ChunkedPayload chunkedPayload = new ChunkedPayload(this, 17);
        chunkedPayload.storePayload(cardId + account);
        return chunkedPayload;
    }

    /**
     * Parses joined unlock-record frames into UnlockRecord objects and reports them with flag 1.
     * Any framing or length problem is reported as ERROR_FORMAT with a null list.
     */
    private void handleUnlockRecords(List<String> list) {
        String payload = joinFrames(list);
        if (payload == null) {
            this.listener.onQueryUnlockRecord(ERROR_FORMAT, null);
            return;
        }
        // Each record is 20 hex characters (10 bytes), and one trailing byte is tolerated. A
        // 42-character payload gives two records, and its last two characters are ignored by the
        // loop bound. A 30-character payload is rejected.
        if (!(payload.length() % 20 == 0 || payload.length() % 20 == 2)) {
            this.listener.onQueryUnlockRecord(ERROR_FORMAT, null);
            return;
        }
        ArrayList records = new ArrayList();
        for (int i = 0; i < payload.length() / 20; i++) {
            // Record layout: characters 0 to 2 hold the type byte, 2 to 10 the additional data,
            // and 10 to 20 a five-byte time kept as hex text.
            String entry = payload.substring(i * 20, (i + 1) * 20);
            int recordType = Integer.parseInt(entry.substring(0, 2), 16);
            String additionalMsg = entry.substring(2, 10);
            String time = entry.substring(10, 20);
            int operationType;
            // Type 1 maps to operation type 1. Type 2 is refined by a sub-type. Types 3, 4 and 5
            // map to 5, 6 and 7. Any other type is passed through unchanged.
            if (recordType == 1) {
                operationType = 1;
            } else if (recordType == 2) {
                // For type 2 the second byte is a sub-type, and the additional data shrinks to
                // characters 4 to 10. Sub-types 1, 2, 3 and 4 map to operation types 2, 3, 4 and
                // 8.
                int subType = Integer.parseInt(entry.substring(2, 4), 16);
                additionalMsg = entry.substring(4, 10);
                if (subType == 1) {
                    operationType = 2;
                } else if (subType == 2) {
                    // Sub-type 2 keeps only the last two bytes, characters 6 to 10, as its
                    // additional data.
                    additionalMsg = entry.substring(6, 10);
                    operationType = 3;
                } else if (subType == 3) {
                    operationType = 4;
                } else if (subType == 4) {
                    operationType = 8;
                } else {
                    // An unknown sub-type falls back to the record type, so the operation type
                    // becomes 2.
                    operationType = recordType;
                }
            } else if (recordType == 3) {
                // Only the last byte is kept, converted to decimal text. For example, the
                // additional data "0000000F" yields "15".
                additionalMsg = "" + Integer.parseInt(entry.substring(8, 10), 16);
                operationType = 5;
            } else if (recordType == 4) {
                additionalMsg = "";
                operationType = 6;
            } else if (recordType == 5) {
                additionalMsg = "";
                operationType = 7;
            } else {
                // Type bytes other than 1 to 5 keep their raw value as the operation type and keep
                // the full eight-character additional data.
                operationType = recordType;
            }
            UnlockRecord unlockRecord = new UnlockRecord();
            unlockRecord.setAdditionalMsg(additionalMsg);
            unlockRecord.setOperationType(operationType);
            unlockRecord.setTime(time);
            records.add(unlockRecord);
        }
        // A payload of length 0 or 2 passes the length check and produces an empty list, which is
        // still reported with flag 1.
        this.listener.onQueryUnlockRecord(1, records);
    }

    /**
     * Command number 7 with an empty payload, the same as encodeEmpty but returned as a
     * ChunkedPayload.
     */
    private ChunkedPayload buildEmptyCommand() {
        ChunkedPayload chunkedPayload = new ChunkedPayload(this, 7);
        chunkedPayload.storePayload("");
        return chunkedPayload;
    }

    /**
     * Parses joined fingerprint frames into Fingerprint objects. Each entry is 10 hex characters:
     * an id byte parsed as an int, followed by a four-byte date kept as hex text.
     */
    private void handleFingerprints(List<String> list) {
        ArrayList fingerprints;
        int ackFlag;
        String payload = joinFrames(list);
        if (payload == null) {
            this.listener.onQueryFingerprint(ERROR_FORMAT, null);
            return;
        }
        // For example, the entry "0A12345678" gives id 10 and date "12345678". One trailing byte
        // is ignored, and a payload of length 0 or 2 gives an empty list with flag 1.
        if (payload.length() % 10 == 0 || payload.length() % 10 == 2) {
            fingerprints = new ArrayList();
            for (int i = 0; i < payload.length() / 10; i++) {
                String entry = payload.substring(i * 10, (i + 1) * 10);
                Fingerprint fingerprint = new Fingerprint();
                fingerprint.setId(Integer.parseInt(entry.substring(0, 2), 16));
                fingerprint.setDate(entry.substring(2, 10));
                fingerprints.add(fingerprint);
            }
            ackFlag = 1;
        } else {
            fingerprints = null;
            ackFlag = ERROR_FORMAT;
        }
        this.listener.onQueryFingerprint(ackFlag, fingerprints);
    }

    /**
     * Account text followed by the 12-digit second stamp, returned as a ChunkedPayload with
     * command number 1.
     */
    private ChunkedPayload buildSetAdminCommand(String account, Date date) {
        ChunkedPayload chunkedPayload = new ChunkedPayload(this, 1);
        chunkedPayload.storePayload(account + this.fullTimeFormat.format(date));
        return chunkedPayload;
    }

    private BluetoothResponsesListener getListener() {
        return this.listener;
    }

    /**
     * Parses joined card frames. Each 16-character entry is split into an eight-character card
     * number and an eight-character date, both kept as hex text.
     */
    private void handleCards(List<String> list) {
        int ackFlag;
        ArrayList cards;
        String payload = joinFrames(list);
        if (payload == null) {
            this.listener.onQueryCard(ERROR_FORMAT, null);
            return;
        }
        // A 34-character payload gives two cards and drops the last two characters. Lengths such
        // as 20 are rejected with ERROR_FORMAT.
        if (payload.length() % 16 == 0 || payload.length() % 16 == 2) {
            cards = new ArrayList();
            for (int i = 0; i < payload.length() / 16; i++) {
                String entry = payload.substring(i * 16, (i + 1) * 16);
                Card card = new Card();
                card.setCardNo(entry.substring(0, 8));
                card.setDate(entry.substring(8, 16));
                cards.add(card);
            }
            ackFlag = 1;
        } else {
            cards = null;
            ackFlag = ERROR_FORMAT;
        }
        this.listener.onQueryCard(ackFlag, cards);
    }

    /**
     * Prefix followed by the 12-digit second stamp, returned as a ChunkedPayload with command
     * number 6.
     */
    private ChunkedPayload buildSetTimeCommand(String prefix, Date date) {
        ChunkedPayload chunkedPayload = new ChunkedPayload(this, 6);
        chunkedPayload.storePayload(prefix + this.fullTimeFormat.format(date));
        return chunkedPayload;
    }

    /**
     * Prefix, the eight-digit hour stamp and the byte value 3, returned as a ChunkedPayload with
     * command number 8.
     */
    private ChunkedPayload buildHourlyCommand(String prefix, Date date) {
        ChunkedPayload chunkedPayload = new ChunkedPayload(this, 8);
        chunkedPayload.storePayload(prefix + this.hourTimeFormat.format(date) + HexUtils.intToHex(3));
        return chunkedPayload;
    }

    /**
     * Passes the caller's payload through unchanged under command number 4.
     */
    private ChunkedPayload buildLockQueryCommand(String payload) {
        ChunkedPayload chunkedPayload = new ChunkedPayload(this, 4);
        chunkedPayload.storePayload(payload);
        return chunkedPayload;
    }

    private static CommandProtocol newInstance() {
        return new CommandProtocol();
    }

    // Masks the payload with a random byte and splits it into 19-byte frames, each prefixed with the number of frames that follow.
    static List<byte[]> splitIntoChunks(String payload) {
        // A fresh mask from 0 to 255 is drawn on every call, so the same payload gives different
        // bytes each time. The mask travels as the first byte of the masked text.
        int mask = new Random().nextInt(256);
        String maskedHex = HexUtils.intToHex(mask) + KeyDecrypter.decryptToStringWithMask(HexUtils.hexToBytes(payload), (byte) mask);
        ArrayList chunks = new ArrayList();
        // Each chunk body is 38 hex characters, or 19 bytes, and the count is rounded up. For
        // example, 80 characters give 2 full chunks plus 4 left over, so 3 chunks with prefixes
        // 02, 01 and 00, and the last chunk body is 4 characters long.
        int remainder = maskedHex.length() % 38;
        int chunkCount = maskedHex.length() / 38;
        if (remainder != 0) {
            chunkCount++;
        }
        for (int i = 0; i < chunkCount; i++) {
            // The prefix is the number of chunks still to follow. This is the same count byte that
            // the receive methods and joinFrames read on inbound frames, so the last chunk always
            // carries 00.
            String remainingHex = HexUtils.intToHex((chunkCount - i) - 1);
            // The last chunk takes whatever remains. When the length is an exact multiple of 38,
            // that is a full 38 characters.
            if (i == chunkCount - 1) {
                chunks.add(HexUtils.hexToBytes(remainingHex + maskedHex.substring(i * 38, maskedHex.length())));
            } else {
                chunks.add(HexUtils.hexToBytes(remainingHex + maskedHex.substring(i * 38, (i + 1) * 38)));
            }
        }
        return chunks;
    }

    /**
     * Uses the same random-mask scheme as splitIntoChunks but returns one hex string, mask byte
     * first, without splitting it into chunks.
     */
    private static String encryptPayload(String payload) {
        int mask = new Random().nextInt(256);
        return HexUtils.intToHex(mask) + KeyDecrypter.decryptToStringWithMask(HexUtils.hexToBytes(payload), (byte) mask);
    }

    /**
     * Command number 7 with an empty payload. The packet[1] value 7 is decoded through onQuerySet.
     */
    public final String encodeEmpty() {
        ChunkedPayload chunkedPayload = new ChunkedPayload(this, 7);
        chunkedPayload.storePayload("");
        return chunkedPayload.toString();
    }

    /**
     * The caller's payload is stored unchanged under command number 4.
     */
    public final String encodeLockQuery(String payload) {
        ChunkedPayload chunkedPayload = new ChunkedPayload(this, 4);
        chunkedPayload.storePayload(payload);
        return chunkedPayload.toString();
    }

    /**
     * Numbers outside 0 to 255 return an empty string instead of a command, so callers must treat
     * "" as nothing to send. For example, 255 is encoded as one byte after the prefix, and 256
     * gives "".
     */
    public final String encodePassword(String prefix, int number) {
        if (number < 0 || number > 255) {
            return "";
        }
        ChunkedPayload chunkedPayload = new ChunkedPayload(this, 14);
        chunkedPayload.storePayload(prefix + HexUtils.intToHex(number));
        return chunkedPayload.toString();
    }

    /**
     * The code is written in decimal and left-padded to 12 characters. For example, 123456 becomes
     * a 12-character field ending in 123456.
     */
    public final String encodeTimedPassword(String prefix, long code) {
        ChunkedPayload chunkedPayload = new ChunkedPayload(this, 19);
        chunkedPayload.storePayload(prefix + HexUtils.padLeft(String.valueOf(code), 12));
        return chunkedPayload.toString();
    }

    /**
     * Builds the lock command: the operation code and device model come first, then an optional
     * block of time, account and secret fields. The whole payload is masked with a byte derived
     * from an hour stamp instead of a random byte.
     */
    public final String encodeLock(String deviceModel, OperationLock operationLock, Date maskDate, Date endDate, Date effectDate, String account, String oldSecret, String newSecret, String phone) {
        ChunkedPayload chunkedPayload = new ChunkedPayload(this, 2);
        // The operation code is whatever OperationLock.toString returns, so that output is part of
        // the wire payload.
        String opCode = "" + operationLock.toString();
        String payload = opCode + deviceModel;
        // The time block is added only when both dates are non-null. If either date is null, the
        // account, the secrets and the phone are dropped as well. The effect date is written
        // before the end date, and each null text field contributes nothing.
        if (!(endDate == null || effectDate == null)) {
            String endText = this.minuteTimeFormat.format(endDate);
            payload = (payload + this.minuteTimeFormat.format(effectDate) + endText) + (account == null ? "" : account);
            payload = (payload + (oldSecret == null ? "" : oldSecret)) + (newSecret == null ? "" : newSecret);
            payload = payload + (phone == null ? "" : phone);
        }
        // Colons, dashes, dots, slashes and spaces are removed so that formatted values reach
        // hexToBytes as plain digit pairs. Any other character is passed on unchanged.
        String hexPayload = payload.replace(":", "").replace("-", "").replace(".", "").replace("/", "").replace(" ", "");
        // A null maskDate falls back to the current time.
        if (maskDate == null) {
            maskDate = new Date();
        }
        // The mask comes from HexUtils.sumHexBytes applied to the eight-digit hour stamp. Two
        // calls with the same fields and a maskDate in the same hour therefore give identical
        // output, unlike the random mask of splitIntoChunks.
        chunkedPayload.storePayload(KeyDecrypter.decryptToStringWithMask(HexUtils.hexToBytes(hexPayload), HexUtils.sumHexBytes(this.hourTimeFormat.format(maskDate))));
        return chunkedPayload.toString();
    }

    /**
     * The card id goes first. A null account is replaced by an eight-character padLeft filler, so
     * the payload keeps a fixed account width.
     */
    public final String encodeKeyed(String cardId, String account) {
        if (account == null) {
            account = HexUtils.padLeft("0", 8);
        }
        ChunkedPayload chunkedPayload = new ChunkedPayload(this, 17);
        chunkedPayload.storePayload(cardId + account);
        return chunkedPayload.toString();
    }

    /**
     * Account text followed by the 12-digit second stamp. The date must be non-null, or formatting
     * fails.
     */
    public final String encodeSetAdmin(String account, Date date) {
        ChunkedPayload chunkedPayload = new ChunkedPayload(this, 1);
        chunkedPayload.storePayload(account + this.fullTimeFormat.format(date));
        return chunkedPayload.toString();
    }

    /**
     * Replaces the listener for all later callbacks. It must be called before any receive method.
     */
    public final void setListener(BluetoothResponsesListener bluetoothResponsesListener) {
        this.listener = bluetoothResponsesListener;
    }

    /**
     * The caller's prefix followed by the 12-digit second stamp, under command number 6.
     */
    public final String encodeSetTime(String prefix, Date date) {
        ChunkedPayload chunkedPayload = new ChunkedPayload(this, 6);
        chunkedPayload.storePayload(prefix + this.fullTimeFormat.format(date));
        return chunkedPayload.toString();
    }

    /**
     * Buffers unlock-record frames until one has count 00. The batch is copied and the shared list
     * cleared before parsing, so any frame that arrives while the listener runs starts a new
     * batch. These frames go to joinFrames as received, without decryption.
     */
    public final void receiveUnlockRecordFrame(String frame) {
        this.pendingFrames.add(frame);
        if ("00".equals(frame.substring(0, 2))) {
            ArrayList frames = new ArrayList();
            frames.addAll(this.pendingFrames);
            this.pendingFrames.clear();
            handleUnlockRecords(frames);
        }
    }

    /**
     * The hour stamp is followed by the fixed byte value 3, under command number 8.
     */
    public final String encodeHourly(String prefix, Date date) {
        new ChunkedPayload(this, 8).storePayload(prefix + this.hourTimeFormat.format(date) + HexUtils.intToHex(3));
        ChunkedPayload chunkedPayload = new ChunkedPayload(this, 8);
        chunkedPayload.storePayload(prefix + this.hourTimeFormat.format(date) + HexUtils.intToHex(3));
        return chunkedPayload.toString();
    }

    /**
     * Same buffering as receiveUnlockRecordFrame, ending in handleFingerprints.
     */
    public final void receiveFingerprintFrame(String frame) {
        this.pendingFrames.add(frame);
        if ("00".equals(frame.substring(0, 2))) {
            ArrayList frames = new ArrayList();
            frames.addAll(this.pendingFrames);
            this.pendingFrames.clear();
            handleFingerprints(frames);
        }
    }

    /**
     * Same buffering as the other list receivers, ending in handleCards.
     */
    public final void receiveCardFrame(String frame) {
        this.pendingFrames.add(frame);
        if ("00".equals(frame.substring(0, 2))) {
            ArrayList frames = new ArrayList();
            frames.addAll(this.pendingFrames);
            this.pendingFrames.clear();
            handleCards(frames);
        }
    }

    /**
     * Decodes a one-frame status reply and routes it to a callback by its command byte.
     */
    public final void receiveResponseFrame(String frame) {
        this.pendingFrames.add(frame);
        // Any frame whose count byte is not 00 empties the shared buffer and is discarded, so only
        // replies that fit in a single frame reach the decoder.
        if (!"00".equals(frame.substring(0, 2))) {
            this.pendingFrames.clear();
            return;
        }
        ArrayList frames = new ArrayList();
        frames.addAll(this.pendingFrames);
        this.pendingFrames.clear();
        // Only a batch of exactly one frame is decoded; a larger batch produces no callback.
        if (frames.size() == 1) {
            String singleFrame = (String) frames.get(0);
            // The count byte is kept as packet[0], and the rest of the frame is decrypted by
            // KeyDecrypter.decryptToString. packet[1] is therefore the first decrypted byte, and
            // packet[2] onward follows it.
            int[] packet = HexUtils.hexToInts(singleFrame.substring(0, 2) + KeyDecrypter.decryptToString(HexUtils.hexToBytes(singleFrame.substring(2, singleFrame.length()))));
            if (packet[1] == 20) {
                int status = packet[2];
                if (status == 0) {
                    this.listener.onResetDevice(0);
                } else if (status == 1) {
                    this.listener.onResetDevice(ERROR_LOCKED);
                } else if (status == 2) {
                    this.listener.onResetDevice(ERROR_LOCKED);
                } else if (status != 4) {
                    this.listener.onResetDevice(ERROR_GENERIC);
                } else {
                    this.listener.onResetDevice(ERROR_BUSY);
                }
            } else if (packet[1] == 2) {
                int status = packet[2];
                if (status == 0) {
                    this.listener.onUnlock(0);
                } else if (status == 4) {
                    this.listener.onUnlock(ERROR_BUSY);
                } else if (status == 5) {
                    this.listener.onUnlock(ERROR_TIMEOUT);
                } else if (status != 6) {
                    if (status == 7) {
                        this.listener.onUnlock(ERROR_FULL);
                    } else {
                        switch (status) {
                            case 18:
                                this.listener.onUnlock(ERROR_EXISTS);
                                return;
                            case 19:
                                this.listener.onUnlock(ERROR_INVALID_ID);
                                return;
                            case 20:
                                this.listener.onUnlock(ERROR_INVALID_TIME);
                                return;
                            case 21:
                                this.listener.onUnlock(ERROR_INVALID_DATA);
                                return;
                            default:
                                this.listener.onUnlock(ERROR_GENERIC);
                                return;
                        }
                    }
                } else {
                    this.listener.onUnlock(ERROR_NOT_FOUND);
                }
            } else if (packet[1] == 1) {
                int status = packet[2];
                if (status == 0) {
                    this.listener.onSetAdmin(0);
                } else if (status == 1) {
                    this.listener.onSetAdmin(ERROR_LOCKED);
                } else if (status == 2) {
                    this.listener.onSetAdmin(ERROR_LOCKED);
                } else if (status != 3) {
                    this.listener.onSetAdmin(ERROR_GENERIC);
                } else {
                    this.listener.onSetAdmin(ERROR_NO_PERMISSION);
                }
            } else if (packet[1] == 6) {
                int status = packet[2];
                if (status == 0) {
                    this.listener.onSetTime(0);
                } else if (status == 1) {
                    this.listener.onSetTime(ERROR_LOCKED);
                } else if (status != 3) {
                    if (status != 4) {
                        this.listener.onSetTime(ERROR_GENERIC);
                    } else {
                        this.listener.onSetTime(ERROR_BUSY);
                    }
                } else {
                    this.listener.onSetTime(ERROR_LOCKED);
                }
            } else if (packet[1] == 3) {
                int status = packet[2];
                if (status == 0) {
                    this.listener.onSetDynPassword(0);
                } else if (status != 4) {
                    if (status != 9) {
                        this.listener.onSetDynPassword(ERROR_GENERIC);
                    } else {
                        this.listener.onSetDynPassword(ERROR_LOCKED);
                    }
                } else {
                    this.listener.onSetDynPassword(ERROR_BUSY);
                }
            } else if (packet[1] == 8) {
                int status = packet[2];
                if (status == 0) {
                    this.listener.onSetFingerprint(0, null);
                } else if (status == 1) {
                    if (packet[3] == 1) {
                        this.listener.onSetFingerprint(ERROR_FINGERPRINT_MISMATCH, null);
                    } else {
                        this.listener.onSetFingerprint(ERROR_LOCKED, null);
                    }
                } else if (status == 2) {
                    this.listener.onSetFingerprint(ERROR_LOCKED, null);
                } else if (status != 4) {
                    this.listener.onSetFingerprint(ERROR_GENERIC, null);
                } else {
                    this.listener.onSetFingerprint(ERROR_BUSY, null);
                }
            } else if (packet[1] == 16) {
                int status = packet[2];
                if (status == 0) {
                    if (packet[3] == 0) {
                        Card card = new Card();
                        card.setCardNo(HexUtils.intToHex(packet[4]) + HexUtils.intToHex(packet[5]) + HexUtils.intToHex(packet[6]) + HexUtils.intToHex(packet[7]));
                        card.setDate(HexUtils.intToHex(packet[8]) + HexUtils.intToHex(packet[9]) + HexUtils.intToHex(packet[10]) + HexUtils.intToHex(packet[11]));
                        this.listener.onSetCard(0, null);
                        this.listener.onSetCard(1, card);
                        return;
                    }
                    this.listener.onSetCard(ERROR_LOCKED, null);
                } else if (status == 1) {
                    if (packet[3] == 1) {
                        Card card = new Card();
                        card.setCardNo(HexUtils.intToHex(packet[4]) + HexUtils.intToHex(packet[5]) + HexUtils.intToHex(packet[6]) + HexUtils.intToHex(packet[7]));
                        card.setDate(HexUtils.intToHex(packet[8]) + HexUtils.intToHex(packet[9]) + HexUtils.intToHex(packet[10]) + HexUtils.intToHex(packet[11]));
                        this.listener.onSetCard(0, null);
                        this.listener.onSetCard(2, card);
                    } else if (packet[3] == 2) {
                        this.listener.onSetCard(ERROR_CARD_INVALID, null);
                    } else if (packet[3] == 3) {
                        this.listener.onSetCard(ERROR_LOCKED, null);
                    } else {
                        this.listener.onSetCard(ERROR_LOCKED, null);
                    }
                } else if (status == 2) {
                    this.listener.onSetCard(ERROR_LOCKED, null);
                } else if (status != 4) {
                    this.listener.onSetCard(ERROR_GENERIC, null);
                } else {
                    this.listener.onSetCard(ERROR_BUSY, null);
                }
            } else if (packet[1] == 5) {
                int status = packet[2];
                if (status == 0) {
                    this.listener.onSetAdminPassword(0);
                } else if (status != 4) {
                    this.listener.onSetAdminPassword(ERROR_GENERIC);
                } else {
                    this.listener.onSetAdminPassword(ERROR_BUSY);
                }
            } else if (packet[1] == 15) {
                int status = packet[2];
                if (status == 0) {
                    this.listener.onEditFingerprint(0);
                } else if (status == 1) {
                    if (packet[3] == 1) {
                        this.listener.onEditFingerprint(ERROR_CARD_FAILED);
                    } else {
                        int subStatus = packet[3];
                        this.listener.onEditFingerprint(ERROR_LOCKED);
                    }
                } else if (status == 2) {
                    this.listener.onEditFingerprint(ERROR_LOCKED);
                } else if (status != 4) {
                    this.listener.onEditFingerprint(ERROR_GENERIC);
                } else {
                    this.listener.onEditFingerprint(ERROR_BUSY);
                }
            } else if (packet[1] == 12) {
                int status = packet[2];
                if (status == 0) {
                    this.listener.onDeleteRecord(0);
                } else if (status == 1) {
                    this.listener.onDeleteRecord(ERROR_LOCKED);
                } else if (status == 2) {
                    this.listener.onDeleteRecord(ERROR_LOCKED);
                } else if (status != 4) {
                    this.listener.onDeleteRecord(ERROR_GENERIC);
                } else {
                    this.listener.onDeleteRecord(ERROR_BUSY);
                }
            } else if (packet[1] == 14) {
                int status = packet[2];
                if (status == 0) {
                    this.listener.onDeleteFingerprint(0);
                } else if (status == 1) {
                    this.listener.onDeleteFingerprint(ERROR_LOCKED);
                } else if (status == 2) {
                    this.listener.onDeleteFingerprint(ERROR_LOCKED);
                } else if (status != 4) {
                    this.listener.onDeleteFingerprint(ERROR_GENERIC);
                } else {
                    this.listener.onDeleteFingerprint(ERROR_BUSY);
                }
            } else if (packet[1] == 17) {
                int status = packet[2];
                if (status == 0) {
                    this.listener.onDeleteCard(0);
                } else if (status == 1) {
                    if (packet[3] == 1) {
                        this.listener.onDeleteCard(ERROR_UNSUPPORTED);
                    } else {
                        this.listener.onDeleteCard(ERROR_LOCKED);
                    }
                } else if (status == 2) {
                    this.listener.onDeleteCard(ERROR_LOCKED);
                } else if (status != 4) {
                    this.listener.onDeleteCard(ERROR_GENERIC);
                } else {
                    this.listener.onDeleteCard(ERROR_BUSY);
                }
            } else if (packet[1] == 19) {
                int status = packet[2];
                if (status == 0) {
                    this.listener.onDeletePassword(0);
                } else if (status == 1) {
                    this.listener.onDeletePassword(ERROR_LOCKED);
                } else if (status == 2) {
                    this.listener.onDeletePassword(ERROR_LOCKED);
                } else if (status != 4) {
                    this.listener.onDeletePassword(ERROR_GENERIC);
                } else {
                    this.listener.onDeletePassword(ERROR_BUSY);
                }
            } else if (packet[1] == 7) {
                // The boolean is true only for packet[2] equal to 10.
                this.listener.onQuerySet(0, packet[2] == 10);
            } else {
                if (packet[1] == 4) {
                    int status = packet[2];
                    // Statuses 0, 1 and 240 continue to the full decode; 4 and every other status
                    // return early with null details.
                    if (status != 0 && status != 1) {
                        if (status == 4) {
                            this.listener.onQueryLockDetails(ERROR_BUSY, null, null, null, null);
                            return;
                        }
                        if (status != 240) {
                            this.listener.onQueryLockDetails(ERROR_GENERIC, null, null, null, null);
                            return;
                        }
                    }
                    int rawState = packet[2];
                    int lockState = ERROR_GENERIC;
                    if (rawState == 0) {
                        lockState = 0;
                    } else if (rawState == 1) {
                        lockState = 1;
                    } else if (rawState == 240) {
                        lockState = 2;
                    }
                    String model = HexUtils.intToHex(packet[3]) + HexUtils.intToHex(packet[4]) + HexUtils.intToHex(packet[5]);
                    // Tenths again: a raw value of 33 gives 3.3f.
                    float voltage = ((float) packet[6]) / 10.0f;
                    // Six bytes, packet[7..12], become twelve hex characters, so the decrypted
                    // packet must hold at least 13 entries.
                    String devicePower = HexUtils.intToHex(packet[7]) + HexUtils.intToHex(packet[8]) + HexUtils.intToHex(packet[9]) + HexUtils.intToHex(packet[10]) + HexUtils.intToHex(packet[11]) + HexUtils.intToHex(packet[12]);
                    this.listener.onQueryLockDetails(0, model, voltage, devicePower, lockState);
                } else if (packet[1] == 11) {
                    // Status 0 sends only (0, null); status 3 adds (1, empty list). A parsed list
                    // comes from handleUnlockRecords.
                    int status = packet[2];
                    if (status != 0) {
                        if (status == 1) {
                            this.listener.onQueryUnlockRecord(ERROR_LOCKED, null);
                        } else if (status == 2) {
                            this.listener.onQueryUnlockRecord(ERROR_LOCKED, null);
                        } else if (status != 3) {
                            if (status != 4) {
                                this.listener.onQueryUnlockRecord(ERROR_GENERIC, null);
                            } else {
                                this.listener.onQueryUnlockRecord(ERROR_BUSY, null);
                            }
                        } else {
                            this.listener.onQueryUnlockRecord(0, null);
                            this.listener.onQueryUnlockRecord(1, new ArrayList());
                        }
                    } else {
                        this.listener.onQueryUnlockRecord(0, null);
                    }
                } else if (packet[1] == 13) {
                    // Status 3 reports an empty fingerprint list right away; status 0 leaves the
                    // list to handleFingerprints.
                    int status = packet[2];
                    if (status != 0) {
                        if (status == 1) {
                            this.listener.onQueryFingerprint(ERROR_LOCKED, null);
                        } else if (status == 2) {
                            this.listener.onQueryFingerprint(ERROR_LOCKED, null);
                        } else if (status != 3) {
                            if (status != 4) {
                                this.listener.onQueryFingerprint(ERROR_GENERIC, null);
                            } else {
                                this.listener.onQueryFingerprint(ERROR_BUSY, null);
                            }
                        } else {
                            this.listener.onQueryFingerprint(0, null);
                            this.listener.onQueryFingerprint(1, new ArrayList());
                        }
                    } else {
                        this.listener.onQueryFingerprint(0, null);
                    }
                } else if (packet[1] == 18) {
                    // Status 3 reports an empty card list right away; status 0 leaves the list to
                    // handleCards.
                    int status = packet[2];
                    if (status != 0) {
                        if (status == 1) {
                            this.listener.onQueryCard(ERROR_LOCKED, null);
                        } else if (status == 2) {
                            this.listener.onQueryCard(ERROR_LOCKED, null);
                        } else if (status != 3) {
                            if (status != 4) {
                                this.listener.onQueryCard(ERROR_GENERIC, null);
                            } else {
                                this.listener.onQueryCard(ERROR_BUSY, null);
                            }
                        } else {
                            this.listener.onQueryCard(0, null);
                            this.listener.onQueryCard(1, new ArrayList());
                        }
                    } else {
                        this.listener.onQueryCard(0, null);
                    }
                } else if (packet[1] == 9) {
                    // The progress value packet[3] is passed through on both status 0 and status
                    // 1. Any other status sends -1.
                    int status = packet[2];
                    if (status != 0) {
                        if (status != 1) {
                            this.listener.onProgressFingerprint(ERROR_GENERIC, false, -1);
                            return;
                        }
                        this.listener.onProgressFingerprint(0, false, packet[3]);
                        return;
                    }
                    this.listener.onProgressFingerprint(0, true, packet[3]);
                } else if (packet[1] == 10) {
                    int status = packet[2];
                    // On success the id is packet[3] and the date is packet[4..7] written as hex,
                    // delivered with flag 1. Statuses 1 and 2 give ERROR_LOCKED and
                    // ERROR_FINGERPRINT_FAILED.
                    if (status == 0) {
                        String fingerprintDate = HexUtils.intToHex(packet[4]) + HexUtils.intToHex(packet[5]) + HexUtils.intToHex(packet[6]) + HexUtils.intToHex(packet[7]);
                        Fingerprint fingerprint = new Fingerprint();
                        fingerprint.setId(packet[3]);
                        fingerprint.setDate(fingerprintDate);
                        this.listener.onSetFingerprint(1, fingerprint);
                    } else if (status == 1) {
                        this.listener.onSetFingerprint(ERROR_LOCKED, null);
                    } else if (status == 2) {
                        this.listener.onSetFingerprint(ERROR_FINGERPRINT_FAILED, null);
                    } else {
                        this.listener.onSetFingerprint(ERROR_GENERIC, null);
                    }
                }
            }
        }
    }
}
