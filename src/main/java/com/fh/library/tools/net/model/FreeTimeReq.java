/*
 * Request fields that are filled through setters and turned into JSON by toString. Every field is
 * a String, so a version code goes out as text, for example "12" rather than 12.
 */
package com.fh.library.tools.net.model;

import com.google.gson.Gson;

/**
 * The free-time request's fields; toString is their JSON.
 */
public class FreeTimeReq {
    private String F_Package;
    private String F_Channel;
    private String F_VersionCode;
    private String brand;
    private String isVip;

    public void setF_Package(String f_Package) {
        F_Package = f_Package;
    }

    public void setF_Channel(String f_Channel) {
        F_Channel = f_Channel;
    }

    public void setF_VersionCode(String f_VersionCode) {
        F_VersionCode = f_VersionCode;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setIsVip(String isVip) {
        this.isVip = isVip;
    }

    /**
     * Gson leaves out null fields by default, so a setter never called means that key is missing
     * from the JSON, not sent as null.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
