// Plain stand-in for the Tuya Home SDK: a QR-code pairing run (it reports through its listener only).
package com.tuya.smart.sdk.api;

public interface ITuyaCameraDevActivator {
}
