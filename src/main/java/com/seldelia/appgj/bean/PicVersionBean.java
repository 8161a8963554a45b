/*
 * Holds three string fields, flag, resources and versionnum, each read and written through a plain
 * getter and setter with no checks, so every field stays null until its setter is called.
 */
package com.seldelia.appgj.bean;

public class PicVersionBean {
    private String flag;
    private String resources;
    private String versionnum;

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getResources() {
        return resources;
    }

    public void setResources(String resources) {
        this.resources = resources;
    }

    public String getVersionnum() {
        return versionnum;
    }

    public void setVersionnum(String versionnum) {
        this.versionnum = versionnum;
    }
}
