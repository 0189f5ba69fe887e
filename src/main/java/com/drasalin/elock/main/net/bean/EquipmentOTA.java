/*
 * Holds one firmware offer as plain get/set pairs: name, version, rom and url describe the offer,
 * while file and fileVersion describe the local copy. No method here fills or checks the local
 * pair, so both stay null until their setters are called.
 */
package com.drasalin.elock.main.net.bean;

import java.io.File;

/**
 * Firmware offered for a device; file and fileVersion describe the local download.
 */
public class EquipmentOTA {
    private String name;
    private String version;
    private String rom;
    private String url;
    /**
     * Null until setFile is called; the getter does not check that the file exists on disk.
     */
    private File file;
    /**
     * Separate from version: setting one never changes the other, so the two can differ.
     */
    private String fileVersion;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getRom() {
        return rom;
    }

    public void setRom(String rom) {
        this.rom = rom;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getFileVersion() {
        return fileVersion;
    }

    public void setFileVersion(String fileVersion) {
        this.fileVersion = fileVersion;
    }
}
