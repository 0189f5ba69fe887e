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

public final class CommandProtocol {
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
    private BluetoothResponsesListener listener;
    private SimpleDateFormat fullTimeFormat = new SimpleDateFormat("yyMMddHHmmss");
    private SimpleDateFormat minuteTimeFormat = new SimpleDateFormat("yyMMddHHmm");
    private SimpleDateFormat hourTimeFormat = new SimpleDateFormat("yyMMddHH");
    private List<String> pendingFrames = new ArrayList<>();

    // Reassembles a multi-frame payload; the first byte of each frame counts the frames still to come.
    private static String joinFrames(List<String> list) {
        if (list.isEmpty() || Integer.parseInt(list.get(0).substring(0, 2), 16) + 1 != list.size()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        String last = "";
        for (String str : list) {
            String substring = str.substring(0, 2);
            sb.append(str.substring(2, str.length()));
            if ("00".equals(substring)) {
                if (list.size() == 1) {
                    last = str;
                } else {
                    last = "00" + sb.toString();
                }
            }
        }
        return last.substring(2, last.length());
    }

    private void dispatchResponse(int[] iArr) {
        if (iArr[1] == 20) {
            int i = iArr[2];
            if (i != 0) {
                if (i == 1) {
                    this.listener.onResetDevice(ERROR_LOCKED);
                } else if (i == 2) {
                    this.listener.onResetDevice(ERROR_LOCKED);
                } else if (i != 4) {
                    this.listener.onResetDevice(ERROR_GENERIC);
                } else {
                    this.listener.onResetDevice(ERROR_BUSY);
                }
            } else {
                this.listener.onResetDevice(0);
            }
        } else if (iArr[1] == 2) {
            int i2 = iArr[2];
            if (i2 != 0) {
                if (i2 == 4) {
                    this.listener.onUnlock(ERROR_BUSY);
                } else if (i2 == 5) {
                    this.listener.onUnlock(ERROR_TIMEOUT);
                } else if (i2 != 6) {
                    if (i2 == 7) {
                        this.listener.onUnlock(ERROR_FULL);
                    } else {
                        switch (i2) {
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
        } else if (iArr[1] == 1) {
            int i3 = iArr[2];
            if (i3 != 0) {
                if (i3 == 1) {
                    this.listener.onSetAdmin(ERROR_LOCKED);
                } else if (i3 == 2) {
                    this.listener.onSetAdmin(ERROR_LOCKED);
                } else if (i3 != 3) {
                    this.listener.onSetAdmin(ERROR_GENERIC);
                } else {
                    this.listener.onSetAdmin(ERROR_NO_PERMISSION);
                }
            } else {
                this.listener.onSetAdmin(0);
            }
        } else if (iArr[1] == 6) {
            int i4 = iArr[2];
            if (i4 != 0) {
                if (i4 == 1) {
                    this.listener.onSetTime(ERROR_LOCKED);
                } else if (i4 != 3) {
                    if (i4 != 4) {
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
        } else if (iArr[1] == 3) {
            int i5 = iArr[2];
            if (i5 != 0) {
                if (i5 != 4) {
                    if (i5 != 9) {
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
        } else if (iArr[1] == 8) {
            int i6 = iArr[2];
            if (i6 != 0) {
                if (i6 == 1) {
                    if (iArr[3] == 1) {
                        this.listener.onSetFingerprint(ERROR_FINGERPRINT_MISMATCH, null);
                    } else {
                        this.listener.onSetFingerprint(ERROR_LOCKED, null);
                    }
                } else if (i6 == 2) {
                    this.listener.onSetFingerprint(ERROR_LOCKED, null);
                } else if (i6 != 4) {
                    this.listener.onSetFingerprint(ERROR_GENERIC, null);
                } else {
                    this.listener.onSetFingerprint(ERROR_BUSY, null);
                }
            } else {
                this.listener.onSetFingerprint(0, null);
            }
        } else if (iArr[1] == 16) {
            int i7 = iArr[2];
            if (i7 != 0) {
                if (i7 == 1) {
                    if (iArr[3] == 1) {
                        Card card = new Card();
                        card.setCardNo(HexUtils.intToHex(iArr[4]) + HexUtils.intToHex(iArr[5]) + HexUtils.intToHex(iArr[6]) + HexUtils.intToHex(iArr[7]));
                        card.setDate(HexUtils.intToHex(iArr[8]) + HexUtils.intToHex(iArr[9]) + HexUtils.intToHex(iArr[10]) + HexUtils.intToHex(iArr[11]));
                        this.listener.onSetCard(0, null);
                        this.listener.onSetCard(2, card);
                    } else if (iArr[3] == 2) {
                        this.listener.onSetCard(ERROR_CARD_INVALID, null);
                    } else if (iArr[3] == 3) {
                        this.listener.onSetCard(ERROR_LOCKED, null);
                    } else {
                        this.listener.onSetCard(ERROR_LOCKED, null);
                    }
                } else if (i7 == 2) {
                    this.listener.onSetCard(ERROR_LOCKED, null);
                } else if (i7 != 4) {
                    this.listener.onSetCard(ERROR_GENERIC, null);
                } else {
                    this.listener.onSetCard(ERROR_BUSY, null);
                }
            } else if (iArr[3] == 0) {
                Card card2 = new Card();
                card2.setCardNo(HexUtils.intToHex(iArr[4]) + HexUtils.intToHex(iArr[5]) + HexUtils.intToHex(iArr[6]) + HexUtils.intToHex(iArr[7]));
                card2.setDate(HexUtils.intToHex(iArr[8]) + HexUtils.intToHex(iArr[9]) + HexUtils.intToHex(iArr[10]) + HexUtils.intToHex(iArr[11]));
                this.listener.onSetCard(0, null);
                this.listener.onSetCard(1, card2);
            } else {
                this.listener.onSetCard(ERROR_LOCKED, null);
            }
        } else if (iArr[1] == 5) {
            int i8 = iArr[2];
            if (i8 != 0) {
                if (i8 != 4) {
                    this.listener.onSetAdminPassword(ERROR_GENERIC);
                } else {
                    this.listener.onSetAdminPassword(ERROR_BUSY);
                }
            } else {
                this.listener.onSetAdminPassword(0);
            }
        } else if (iArr[1] == 15) {
            int i9 = iArr[2];
            if (i9 != 0) {
                if (i9 == 1) {
                    if (iArr[3] == 1) {
                        this.listener.onEditFingerprint(ERROR_CARD_FAILED);
                    } else {
                        int i10 = iArr[3];
                        this.listener.onEditFingerprint(ERROR_LOCKED);
                    }
                } else if (i9 == 2) {
                    this.listener.onEditFingerprint(ERROR_LOCKED);
                } else if (i9 != 4) {
                    this.listener.onEditFingerprint(ERROR_GENERIC);
                } else {
                    this.listener.onEditFingerprint(ERROR_BUSY);
                }
            } else {
                this.listener.onEditFingerprint(0);
            }
        }
        if (iArr[1] == 12) {
            int i11 = iArr[2];
            if (i11 != 0) {
                if (i11 == 1) {
                    this.listener.onDeleteRecord(ERROR_LOCKED);
                } else if (i11 == 2) {
                    this.listener.onDeleteRecord(ERROR_LOCKED);
                } else if (i11 != 4) {
                    this.listener.onDeleteRecord(ERROR_GENERIC);
                } else {
                    this.listener.onDeleteRecord(ERROR_BUSY);
                }
            } else {
                this.listener.onDeleteRecord(0);
            }
        } else if (iArr[1] == 14) {
            int i12 = iArr[2];
            if (i12 != 0) {
                if (i12 == 1) {
                    this.listener.onDeleteFingerprint(ERROR_LOCKED);
                } else if (i12 == 2) {
                    this.listener.onDeleteFingerprint(ERROR_LOCKED);
                } else if (i12 != 4) {
                    this.listener.onDeleteFingerprint(ERROR_GENERIC);
                } else {
                    this.listener.onDeleteFingerprint(ERROR_BUSY);
                }
            } else {
                this.listener.onDeleteFingerprint(0);
            }
        } else if (iArr[1] == 17) {
            int i13 = iArr[2];
            if (i13 != 0) {
                if (i13 == 1) {
                    if (iArr[3] == 1) {
                        this.listener.onDeleteCard(ERROR_UNSUPPORTED);
                    } else {
                        this.listener.onDeleteCard(ERROR_LOCKED);
                    }
                } else if (i13 == 2) {
                    this.listener.onDeleteCard(ERROR_LOCKED);
                } else if (i13 != 4) {
                    this.listener.onDeleteCard(ERROR_GENERIC);
                } else {
                    this.listener.onDeleteCard(ERROR_BUSY);
                }
            } else {
                this.listener.onDeleteCard(0);
            }
        } else if (iArr[1] == 19) {
            int i14 = iArr[2];
            if (i14 != 0) {
                if (i14 == 1) {
                    this.listener.onDeletePassword(ERROR_LOCKED);
                } else if (i14 == 2) {
                    this.listener.onDeletePassword(ERROR_LOCKED);
                } else if (i14 != 4) {
                    this.listener.onDeletePassword(ERROR_GENERIC);
                } else {
                    this.listener.onDeletePassword(ERROR_BUSY);
                }
            } else {
                this.listener.onDeletePassword(0);
            }
        } else if (iArr[1] == 7) {
            this.listener.onQuerySet(0, iArr[2] == 10);
        } else if (iArr[1] == 4) {
            int i15 = iArr[2];
            if (i15 != 0 && i15 != 1) {
                if (i15 == 4) {
                    this.listener.onQueryLockDetails(ERROR_BUSY, null, null, null, null);
                    return;
                }
                if (i15 != 240) {
                    this.listener.onQueryLockDetails(ERROR_GENERIC, null, null, null, null);
                    return;
                }
            }
            int i16 = iArr[2];
            int i17 = ERROR_GENERIC;
            if (i16 == 0) {
                i17 = 0;
            } else if (i16 == 1) {
                i17 = 1;
            } else if (i16 == 240) {
                i17 = 2;
            }
            String str = HexUtils.intToHex(iArr[3]) + HexUtils.intToHex(iArr[4]) + HexUtils.intToHex(iArr[5]);
            float f = ((float) iArr[6]) / 10.0f;
            this.listener.onQueryLockDetails(0, str, Float.valueOf(f), HexUtils.intToHex(iArr[7]) + HexUtils.intToHex(iArr[8]) + HexUtils.intToHex(iArr[9]) + HexUtils.intToHex(iArr[10]) + HexUtils.intToHex(iArr[11]) + HexUtils.intToHex(iArr[12]), Integer.valueOf(i17));
            return;
        } else {
            if (iArr[1] == 11) {
                int i18 = iArr[2];
                if (i18 != 0) {
                    if (i18 == 1) {
                        this.listener.onQueryUnlockRecord(ERROR_LOCKED, null);
                        return;
                    } else if (i18 == 2) {
                        this.listener.onQueryUnlockRecord(ERROR_LOCKED, null);
                        return;
                    } else if (i18 != 3) {
                        if (i18 != 4) {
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
            } else if (iArr[1] == 13) {
                int i19 = iArr[2];
                if (i19 != 0) {
                    if (i19 == 1) {
                        this.listener.onQueryFingerprint(ERROR_LOCKED, null);
                        return;
                    } else if (i19 == 2) {
                        this.listener.onQueryFingerprint(ERROR_LOCKED, null);
                        return;
                    } else if (i19 != 3) {
                        if (i19 != 4) {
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
            } else if (iArr[1] == 18) {
                int i20 = iArr[2];
                if (i20 != 0) {
                    if (i20 == 1) {
                        this.listener.onQueryCard(ERROR_LOCKED, null);
                        return;
                    } else if (i20 == 2) {
                        this.listener.onQueryCard(ERROR_LOCKED, null);
                        return;
                    } else if (i20 != 3) {
                        if (i20 != 4) {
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
            } else if (iArr[1] == 9) {
                int i21 = iArr[2];
                if (i21 != 0) {
                    if (i21 != 1) {
                        this.listener.onProgressFingerprint(ERROR_GENERIC, false, -1);
                        return;
                    }
                    this.listener.onProgressFingerprint(0, false, iArr[3]);
                    return;
                }
                this.listener.onProgressFingerprint(0, true, iArr[3]);
            } else if (iArr[1] == 10) {
                int i22 = iArr[2];
                if (i22 != 0) {
                    if (i22 == 1) {
                        this.listener.onSetFingerprint(ERROR_LOCKED, null);
                        return;
                    } else if (i22 == 2) {
                        this.listener.onSetFingerprint(ERROR_FINGERPRINT_FAILED, null);
                        return;
                    } else {
                        this.listener.onSetFingerprint(ERROR_GENERIC, null);
                        return;
                    }
                }
                String str = HexUtils.intToHex(iArr[4]) + HexUtils.intToHex(iArr[5]) + HexUtils.intToHex(iArr[6]) + HexUtils.intToHex(iArr[7]);
                Fingerprint fingerprint = new Fingerprint();
                fingerprint.setId(iArr[3]);
                fingerprint.setDate(str);
                this.listener.onSetFingerprint(1, fingerprint);
            }
        }
    }

    private ChunkedPayload buildPasswordCommand(String str, int i) {
        ChunkedPayload chunkedPayload = new ChunkedPayload(this, 14);
        chunkedPayload.storePayload(str + HexUtils.intToHex(i));
        return chunkedPayload;
    }

    private ChunkedPayload buildTimedPasswordCommand(String str, long j) {
        ChunkedPayload chunkedPayload = new ChunkedPayload(this, 19);
        chunkedPayload.storePayload(str + HexUtils.padLeft(String.valueOf(j), 12));
        return chunkedPayload;
    }

    private ChunkedPayload buildLockCommand(String str, OperationLock operationLock, Date date, Date date2, Date date3, String str2, String str3, String str4, String str5) {
        ChunkedPayload chunkedPayload = new ChunkedPayload(this, 2);
        String str6 = "" + operationLock.toString();
        String str7 = str6 + str;
        if (!(date2 == null || date3 == null)) {
            String format = this.minuteTimeFormat.format(date2);
            str7 = (str7 + this.minuteTimeFormat.format(date3) + format) + (str2 == null ? "" : str2);
            str7 = (str7 + (str3 == null ? "" : str3)) + (str4 == null ? "" : str4);
            str7 = str7 + (str5 == null ? "" : str5);
        }
        String replace = str7.replace(":", "").replace("-", "").replace(".", "").replace("/", "").replace(" ", "");
        if (date == null) {
            date = new Date();
        }
        chunkedPayload.storePayload(KeyDecrypter.decryptToStringWithMask(HexUtils.hexToBytes(replace), HexUtils.sumHexBytes(this.hourTimeFormat.format(date))));
        return chunkedPayload;
    }

    private ChunkedPayload buildKeyedCommand(String str, String str2) {
        if (str2 == null) {
            str2 = HexUtils.padLeft("0", 8);
        }
        ChunkedPayload chunkedPayload = new ChunkedPayload(this, 17);
        chunkedPayload.storePayload(str + str2);
        return chunkedPayload;
    }

    private void handleUnlockRecords(List<String> list) {
        String str = joinFrames(list);
        if (str == null) {
            this.listener.onQueryUnlockRecord(ERROR_FORMAT, null);
            return;
        }
        if (!(str.length() % 20 == 0 || str.length() % 20 == 2)) {
            this.listener.onQueryUnlockRecord(ERROR_FORMAT, null);
            return;
        }
        ArrayList arrayList = new ArrayList();
        for (int i = 0; i < str.length() / 20; i++) {
            String substring = str.substring(i * 20, (i + 1) * 20);
            int parseInt = Integer.parseInt(substring.substring(0, 2), 16);
            String additionalMsg = substring.substring(2, 10);
            String time = substring.substring(10, 20);
            int operationType;
            if (parseInt == 1) {
                operationType = 1;
            } else if (parseInt == 2) {
                int subType = Integer.parseInt(substring.substring(2, 4), 16);
                additionalMsg = substring.substring(4, 10);
                if (subType == 1) {
                    operationType = 2;
                } else if (subType == 2) {
                    additionalMsg = substring.substring(6, 10);
                    operationType = 3;
                } else if (subType == 3) {
                    operationType = 4;
                } else if (subType == 4) {
                    operationType = 8;
                } else {
                    operationType = parseInt;
                }
            } else if (parseInt == 3) {
                additionalMsg = "" + Integer.parseInt(substring.substring(8, 10), 16);
                operationType = 5;
            } else if (parseInt == 4) {
                additionalMsg = "";
                operationType = 6;
            } else if (parseInt == 5) {
                additionalMsg = "";
                operationType = 7;
            } else {
                operationType = parseInt;
            }
            UnlockRecord unlockRecord = new UnlockRecord();
            unlockRecord.setAdditionalMsg(additionalMsg);
            unlockRecord.setOperationType(operationType);
            unlockRecord.setTime(time);
            arrayList.add(unlockRecord);
        }
        this.listener.onQueryUnlockRecord(1, arrayList);
    }

    private ChunkedPayload buildEmptyCommand() {
        ChunkedPayload chunkedPayload = new ChunkedPayload(this, 7);
        chunkedPayload.storePayload("");
        return chunkedPayload;
    }

    private void handleFingerprints(List<String> list) {
        ArrayList arrayList;
        int i;
        String str = joinFrames(list);
        if (str == null) {
            this.listener.onQueryFingerprint(ERROR_FORMAT, null);
            return;
        }
        if (str.length() % 10 == 0 || str.length() % 10 == 2) {
            arrayList = new ArrayList();
            for (int i2 = 0; i2 < str.length() / 10; i2++) {
                String substring = str.substring(i2 * 10, (i2 + 1) * 10);
                Fingerprint fingerprint = new Fingerprint();
                fingerprint.setId(Integer.parseInt(substring.substring(0, 2), 16));
                fingerprint.setDate(substring.substring(2, 10));
                arrayList.add(fingerprint);
            }
            i = 1;
        } else {
            arrayList = null;
            i = ERROR_FORMAT;
        }
        this.listener.onQueryFingerprint(i, arrayList);
    }

    private ChunkedPayload buildSetAdminCommand(String str, Date date) {
        ChunkedPayload chunkedPayload = new ChunkedPayload(this, 1);
        chunkedPayload.storePayload(str + this.fullTimeFormat.format(date));
        return chunkedPayload;
    }

    private BluetoothResponsesListener getListener() {
        return this.listener;
    }

    private void handleCards(List<String> list) {
        int i;
        ArrayList arrayList;
        String str = joinFrames(list);
        if (str == null) {
            this.listener.onQueryCard(ERROR_FORMAT, null);
            return;
        }
        if (str.length() % 16 == 0 || str.length() % 16 == 2) {
            arrayList = new ArrayList();
            for (int i3 = 0; i3 < str.length() / 16; i3++) {
                String substring = str.substring(i3 * 16, (i3 + 1) * 16);
                Card card = new Card();
                card.setCardNo(substring.substring(0, 8));
                card.setDate(substring.substring(8, 16));
                arrayList.add(card);
            }
            i = 1;
        } else {
            arrayList = null;
            i = ERROR_FORMAT;
        }
        this.listener.onQueryCard(i, arrayList);
    }

    private ChunkedPayload buildSetTimeCommand(String str, Date date) {
        ChunkedPayload chunkedPayload = new ChunkedPayload(this, 6);
        chunkedPayload.storePayload(str + this.fullTimeFormat.format(date));
        return chunkedPayload;
    }

    private ChunkedPayload buildHourlyCommand(String str, Date date) {
        ChunkedPayload chunkedPayload = new ChunkedPayload(this, 8);
        chunkedPayload.storePayload(str + this.hourTimeFormat.format(date) + HexUtils.intToHex(3));
        return chunkedPayload;
    }

    private ChunkedPayload buildLockQueryCommand(String str) {
        ChunkedPayload chunkedPayload = new ChunkedPayload(this, 4);
        chunkedPayload.storePayload(str);
        return chunkedPayload;
    }

    private static CommandProtocol newInstance() {
        return new CommandProtocol();
    }

    // Masks the payload with a random byte and splits it into 19-byte frames, each prefixed with the number of frames that follow.
    static List<byte[]> splitIntoChunks(String str) {
        int nextInt = new Random().nextInt(256);
        String str2 = HexUtils.intToHex(nextInt) + KeyDecrypter.decryptToStringWithMask(HexUtils.hexToBytes(str), (byte) nextInt);
        ArrayList arrayList = new ArrayList();
        int length = str2.length() % 38;
        int length2 = str2.length() / 38;
        if (length != 0) {
            length2++;
        }
        for (int i = 0; i < length2; i++) {
            String intToHex = HexUtils.intToHex((length2 - i) - 1);
            if (i == length2 - 1) {
                arrayList.add(HexUtils.hexToBytes(intToHex + str2.substring(i * 38, str2.length())));
            } else {
                arrayList.add(HexUtils.hexToBytes(intToHex + str2.substring(i * 38, (i + 1) * 38)));
            }
        }
        return arrayList;
    }

    private static String encryptPayload(String str) {
        int nextInt = new Random().nextInt(256);
        return HexUtils.intToHex(nextInt) + KeyDecrypter.decryptToStringWithMask(HexUtils.hexToBytes(str), (byte) nextInt);
    }

    public final String encodeEmpty() {
        ChunkedPayload chunkedPayload = new ChunkedPayload(this, 7);
        chunkedPayload.storePayload("");
        return chunkedPayload.toString();
    }

    public final String encodeLockQuery(String str) {
        ChunkedPayload chunkedPayload = new ChunkedPayload(this, 4);
        chunkedPayload.storePayload(str);
        return chunkedPayload.toString();
    }

    public final String encodePassword(String str, int i) {
        if (i < 0 || i > 255) {
            return "";
        }
        ChunkedPayload chunkedPayload = new ChunkedPayload(this, 14);
        chunkedPayload.storePayload(str + HexUtils.intToHex(i));
        return chunkedPayload.toString();
    }

    public final String encodeTimedPassword(String str, long j) {
        ChunkedPayload chunkedPayload = new ChunkedPayload(this, 19);
        chunkedPayload.storePayload(str + HexUtils.padLeft(String.valueOf(j), 12));
        return chunkedPayload.toString();
    }

    public final String encodeLock(String str, OperationLock operationLock, Date date, Date date2, Date date3, String str2, String str3, String str4, String str5) {
        ChunkedPayload chunkedPayload = new ChunkedPayload(this, 2);
        String str6 = "" + operationLock.toString();
        String str7 = str6 + str;
        if (!(date2 == null || date3 == null)) {
            String format = this.minuteTimeFormat.format(date2);
            str7 = (str7 + this.minuteTimeFormat.format(date3) + format) + (str2 == null ? "" : str2);
            str7 = (str7 + (str3 == null ? "" : str3)) + (str4 == null ? "" : str4);
            str7 = str7 + (str5 == null ? "" : str5);
        }
        String replace = str7.replace(":", "").replace("-", "").replace(".", "").replace("/", "").replace(" ", "");
        if (date == null) {
            date = new Date();
        }
        chunkedPayload.storePayload(KeyDecrypter.decryptToStringWithMask(HexUtils.hexToBytes(replace), HexUtils.sumHexBytes(this.hourTimeFormat.format(date))));
        return chunkedPayload.toString();
    }

    public final String encodeKeyed(String str, String str2) {
        if (str2 == null) {
            str2 = HexUtils.padLeft("0", 8);
        }
        ChunkedPayload chunkedPayload = new ChunkedPayload(this, 17);
        chunkedPayload.storePayload(str + str2);
        return chunkedPayload.toString();
    }

    public final String encodeSetAdmin(String str, Date date) {
        ChunkedPayload chunkedPayload = new ChunkedPayload(this, 1);
        chunkedPayload.storePayload(str + this.fullTimeFormat.format(date));
        return chunkedPayload.toString();
    }

    public final void setListener(BluetoothResponsesListener bluetoothResponsesListener) {
        this.listener = bluetoothResponsesListener;
    }

    public final String encodeSetTime(String str, Date date) {
        ChunkedPayload chunkedPayload = new ChunkedPayload(this, 6);
        chunkedPayload.storePayload(str + this.fullTimeFormat.format(date));
        return chunkedPayload.toString();
    }

    public final void receiveUnlockRecordFrame(String str) {
        this.pendingFrames.add(str);
        if ("00".equals(str.substring(0, 2))) {
            ArrayList arrayList = new ArrayList();
            arrayList.addAll(this.pendingFrames);
            this.pendingFrames.clear();
            handleUnlockRecords(arrayList);
        }
    }

    public final String encodeHourly(String str, Date date) {
        new ChunkedPayload(this, 8).storePayload(str + this.hourTimeFormat.format(date) + HexUtils.intToHex(3));
        ChunkedPayload chunkedPayload = new ChunkedPayload(this, 8);
        chunkedPayload.storePayload(str + this.hourTimeFormat.format(date) + HexUtils.intToHex(3));
        return chunkedPayload.toString();
    }

    public final void receiveFingerprintFrame(String str) {
        this.pendingFrames.add(str);
        if ("00".equals(str.substring(0, 2))) {
            ArrayList arrayList = new ArrayList();
            arrayList.addAll(this.pendingFrames);
            this.pendingFrames.clear();
            handleFingerprints(arrayList);
        }
    }

    public final void receiveCardFrame(String str) {
        this.pendingFrames.add(str);
        if ("00".equals(str.substring(0, 2))) {
            ArrayList arrayList = new ArrayList();
            arrayList.addAll(this.pendingFrames);
            this.pendingFrames.clear();
            handleCards(arrayList);
        }
    }

    public final void receiveResponseFrame(String str) {
        this.pendingFrames.add(str);
        if (!"00".equals(str.substring(0, 2))) {
            this.pendingFrames.clear();
            return;
        }
        ArrayList arrayList = new ArrayList();
        arrayList.addAll(this.pendingFrames);
        this.pendingFrames.clear();
        if (arrayList.size() == 1) {
            String str2 = (String) arrayList.get(0);
            int[] iArr = HexUtils.hexToInts(str2.substring(0, 2) + KeyDecrypter.decryptToString(HexUtils.hexToBytes(str2.substring(2, str2.length()))));
            if (iArr[1] == 20) {
                int i2 = iArr[2];
                if (i2 == 0) {
                    this.listener.onResetDevice(0);
                } else if (i2 == 1) {
                    this.listener.onResetDevice(ERROR_LOCKED);
                } else if (i2 == 2) {
                    this.listener.onResetDevice(ERROR_LOCKED);
                } else if (i2 != 4) {
                    this.listener.onResetDevice(ERROR_GENERIC);
                } else {
                    this.listener.onResetDevice(ERROR_BUSY);
                }
            } else if (iArr[1] == 2) {
                int i3 = iArr[2];
                if (i3 == 0) {
                    this.listener.onUnlock(0);
                } else if (i3 == 4) {
                    this.listener.onUnlock(ERROR_BUSY);
                } else if (i3 == 5) {
                    this.listener.onUnlock(ERROR_TIMEOUT);
                } else if (i3 != 6) {
                    if (i3 == 7) {
                        this.listener.onUnlock(ERROR_FULL);
                    } else {
                        switch (i3) {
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
            } else if (iArr[1] == 1) {
                int i4 = iArr[2];
                if (i4 == 0) {
                    this.listener.onSetAdmin(0);
                } else if (i4 == 1) {
                    this.listener.onSetAdmin(ERROR_LOCKED);
                } else if (i4 == 2) {
                    this.listener.onSetAdmin(ERROR_LOCKED);
                } else if (i4 != 3) {
                    this.listener.onSetAdmin(ERROR_GENERIC);
                } else {
                    this.listener.onSetAdmin(ERROR_NO_PERMISSION);
                }
            } else if (iArr[1] == 6) {
                int i5 = iArr[2];
                if (i5 == 0) {
                    this.listener.onSetTime(0);
                } else if (i5 == 1) {
                    this.listener.onSetTime(ERROR_LOCKED);
                } else if (i5 != 3) {
                    if (i5 != 4) {
                        this.listener.onSetTime(ERROR_GENERIC);
                    } else {
                        this.listener.onSetTime(ERROR_BUSY);
                    }
                } else {
                    this.listener.onSetTime(ERROR_LOCKED);
                }
            } else if (iArr[1] == 3) {
                int i6 = iArr[2];
                if (i6 == 0) {
                    this.listener.onSetDynPassword(0);
                } else if (i6 != 4) {
                    if (i6 != 9) {
                        this.listener.onSetDynPassword(ERROR_GENERIC);
                    } else {
                        this.listener.onSetDynPassword(ERROR_LOCKED);
                    }
                } else {
                    this.listener.onSetDynPassword(ERROR_BUSY);
                }
            } else if (iArr[1] == 8) {
                int i7 = iArr[2];
                if (i7 == 0) {
                    this.listener.onSetFingerprint(0, null);
                } else if (i7 == 1) {
                    if (iArr[3] == 1) {
                        this.listener.onSetFingerprint(ERROR_FINGERPRINT_MISMATCH, null);
                    } else {
                        this.listener.onSetFingerprint(ERROR_LOCKED, null);
                    }
                } else if (i7 == 2) {
                    this.listener.onSetFingerprint(ERROR_LOCKED, null);
                } else if (i7 != 4) {
                    this.listener.onSetFingerprint(ERROR_GENERIC, null);
                } else {
                    this.listener.onSetFingerprint(ERROR_BUSY, null);
                }
            } else if (iArr[1] == 16) {
                int i8 = iArr[2];
                if (i8 == 0) {
                    if (iArr[3] == 0) {
                        Card card = new Card();
                        card.setCardNo(HexUtils.intToHex(iArr[4]) + HexUtils.intToHex(iArr[5]) + HexUtils.intToHex(iArr[6]) + HexUtils.intToHex(iArr[7]));
                        card.setDate(HexUtils.intToHex(iArr[8]) + HexUtils.intToHex(iArr[9]) + HexUtils.intToHex(iArr[10]) + HexUtils.intToHex(iArr[11]));
                        this.listener.onSetCard(0, null);
                        this.listener.onSetCard(1, card);
                        return;
                    }
                    this.listener.onSetCard(ERROR_LOCKED, null);
                } else if (i8 == 1) {
                    if (iArr[3] == 1) {
                        Card card2 = new Card();
                        card2.setCardNo(HexUtils.intToHex(iArr[4]) + HexUtils.intToHex(iArr[5]) + HexUtils.intToHex(iArr[6]) + HexUtils.intToHex(iArr[7]));
                        card2.setDate(HexUtils.intToHex(iArr[8]) + HexUtils.intToHex(iArr[9]) + HexUtils.intToHex(iArr[10]) + HexUtils.intToHex(iArr[11]));
                        this.listener.onSetCard(0, null);
                        this.listener.onSetCard(2, card2);
                    } else if (iArr[3] == 2) {
                        this.listener.onSetCard(ERROR_CARD_INVALID, null);
                    } else if (iArr[3] == 3) {
                        this.listener.onSetCard(ERROR_LOCKED, null);
                    } else {
                        this.listener.onSetCard(ERROR_LOCKED, null);
                    }
                } else if (i8 == 2) {
                    this.listener.onSetCard(ERROR_LOCKED, null);
                } else if (i8 != 4) {
                    this.listener.onSetCard(ERROR_GENERIC, null);
                } else {
                    this.listener.onSetCard(ERROR_BUSY, null);
                }
            } else if (iArr[1] == 5) {
                int i9 = iArr[2];
                if (i9 == 0) {
                    this.listener.onSetAdminPassword(0);
                } else if (i9 != 4) {
                    this.listener.onSetAdminPassword(ERROR_GENERIC);
                } else {
                    this.listener.onSetAdminPassword(ERROR_BUSY);
                }
            } else if (iArr[1] == 15) {
                int i10 = iArr[2];
                if (i10 == 0) {
                    this.listener.onEditFingerprint(0);
                } else if (i10 == 1) {
                    if (iArr[3] == 1) {
                        this.listener.onEditFingerprint(ERROR_CARD_FAILED);
                    } else {
                        int i11 = iArr[3];
                        this.listener.onEditFingerprint(ERROR_LOCKED);
                    }
                } else if (i10 == 2) {
                    this.listener.onEditFingerprint(ERROR_LOCKED);
                } else if (i10 != 4) {
                    this.listener.onEditFingerprint(ERROR_GENERIC);
                } else {
                    this.listener.onEditFingerprint(ERROR_BUSY);
                }
            } else if (iArr[1] == 12) {
                int i12 = iArr[2];
                if (i12 == 0) {
                    this.listener.onDeleteRecord(0);
                } else if (i12 == 1) {
                    this.listener.onDeleteRecord(ERROR_LOCKED);
                } else if (i12 == 2) {
                    this.listener.onDeleteRecord(ERROR_LOCKED);
                } else if (i12 != 4) {
                    this.listener.onDeleteRecord(ERROR_GENERIC);
                } else {
                    this.listener.onDeleteRecord(ERROR_BUSY);
                }
            } else if (iArr[1] == 14) {
                int i13 = iArr[2];
                if (i13 == 0) {
                    this.listener.onDeleteFingerprint(0);
                } else if (i13 == 1) {
                    this.listener.onDeleteFingerprint(ERROR_LOCKED);
                } else if (i13 == 2) {
                    this.listener.onDeleteFingerprint(ERROR_LOCKED);
                } else if (i13 != 4) {
                    this.listener.onDeleteFingerprint(ERROR_GENERIC);
                } else {
                    this.listener.onDeleteFingerprint(ERROR_BUSY);
                }
            } else if (iArr[1] == 17) {
                int i14 = iArr[2];
                if (i14 == 0) {
                    this.listener.onDeleteCard(0);
                } else if (i14 == 1) {
                    if (iArr[3] == 1) {
                        this.listener.onDeleteCard(ERROR_UNSUPPORTED);
                    } else {
                        this.listener.onDeleteCard(ERROR_LOCKED);
                    }
                } else if (i14 == 2) {
                    this.listener.onDeleteCard(ERROR_LOCKED);
                } else if (i14 != 4) {
                    this.listener.onDeleteCard(ERROR_GENERIC);
                } else {
                    this.listener.onDeleteCard(ERROR_BUSY);
                }
            } else if (iArr[1] == 19) {
                int i15 = iArr[2];
                if (i15 == 0) {
                    this.listener.onDeletePassword(0);
                } else if (i15 == 1) {
                    this.listener.onDeletePassword(ERROR_LOCKED);
                } else if (i15 == 2) {
                    this.listener.onDeletePassword(ERROR_LOCKED);
                } else if (i15 != 4) {
                    this.listener.onDeletePassword(ERROR_GENERIC);
                } else {
                    this.listener.onDeletePassword(ERROR_BUSY);
                }
            } else if (iArr[1] == 7) {
                this.listener.onQuerySet(0, iArr[2] == 10);
            } else {
                if (iArr[1] == 4) {
                    int i16 = iArr[2];
                    if (i16 != 0 && i16 != 1) {
                        if (i16 == 4) {
                            this.listener.onQueryLockDetails(ERROR_BUSY, null, null, null, null);
                            return;
                        }
                        if (i16 != 240) {
                            this.listener.onQueryLockDetails(ERROR_GENERIC, null, null, null, null);
                            return;
                        }
                    }
                    int i17 = iArr[2];
                    int i18 = ERROR_GENERIC;
                    if (i17 == 0) {
                        i18 = 0;
                    } else if (i17 == 1) {
                        i18 = 1;
                    } else if (i17 == 240) {
                        i18 = 2;
                    }
                    String str5 = HexUtils.intToHex(iArr[3]) + HexUtils.intToHex(iArr[4]) + HexUtils.intToHex(iArr[5]);
                    float f = ((float) iArr[6]) / 10.0f;
                    String str4 = HexUtils.intToHex(iArr[7]) + HexUtils.intToHex(iArr[8]) + HexUtils.intToHex(iArr[9]) + HexUtils.intToHex(iArr[10]) + HexUtils.intToHex(iArr[11]) + HexUtils.intToHex(iArr[12]);
                    this.listener.onQueryLockDetails(0, str5, Float.valueOf(f), str4, Integer.valueOf(i18));
                } else if (iArr[1] == 11) {
                    int i19 = iArr[2];
                    if (i19 != 0) {
                        if (i19 == 1) {
                            this.listener.onQueryUnlockRecord(ERROR_LOCKED, null);
                        } else if (i19 == 2) {
                            this.listener.onQueryUnlockRecord(ERROR_LOCKED, null);
                        } else if (i19 != 3) {
                            if (i19 != 4) {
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
                } else if (iArr[1] == 13) {
                    int i20 = iArr[2];
                    if (i20 != 0) {
                        if (i20 == 1) {
                            this.listener.onQueryFingerprint(ERROR_LOCKED, null);
                        } else if (i20 == 2) {
                            this.listener.onQueryFingerprint(ERROR_LOCKED, null);
                        } else if (i20 != 3) {
                            if (i20 != 4) {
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
                } else if (iArr[1] == 18) {
                    int i21 = iArr[2];
                    if (i21 != 0) {
                        if (i21 == 1) {
                            this.listener.onQueryCard(ERROR_LOCKED, null);
                        } else if (i21 == 2) {
                            this.listener.onQueryCard(ERROR_LOCKED, null);
                        } else if (i21 != 3) {
                            if (i21 != 4) {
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
                } else if (iArr[1] == 9) {
                    int i22 = iArr[2];
                    if (i22 != 0) {
                        if (i22 != 1) {
                            this.listener.onProgressFingerprint(ERROR_GENERIC, false, -1);
                            return;
                        }
                        this.listener.onProgressFingerprint(0, false, iArr[3]);
                        return;
                    }
                    this.listener.onProgressFingerprint(0, true, iArr[3]);
                } else if (iArr[1] == 10) {
                    int i23 = iArr[2];
                    if (i23 == 0) {
                        String str6 = HexUtils.intToHex(iArr[4]) + HexUtils.intToHex(iArr[5]) + HexUtils.intToHex(iArr[6]) + HexUtils.intToHex(iArr[7]);
                        Fingerprint fingerprint = new Fingerprint();
                        fingerprint.setId(iArr[3]);
                        fingerprint.setDate(str6);
                        this.listener.onSetFingerprint(1, fingerprint);
                    } else if (i23 == 1) {
                        this.listener.onSetFingerprint(ERROR_LOCKED, null);
                    } else if (i23 == 2) {
                        this.listener.onSetFingerprint(ERROR_FINGERPRINT_FAILED, null);
                    } else {
                        this.listener.onSetFingerprint(ERROR_GENERIC, null);
                    }
                }
            }
        }
    }
}
