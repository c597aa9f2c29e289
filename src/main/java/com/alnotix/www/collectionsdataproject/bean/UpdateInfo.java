/*
 * Describes an available release: a version string, where its package can be downloaded, and a
 * text to show. It is a mutable holder with no checks, so each field is null until it is set.
 */
package com.alnotix.www.collectionsdataproject.bean;

/**
 * @desc 版本更新信息
 */
public class UpdateInfo {

    private String version;
    private String apkUrl;
    private String desc;

    public UpdateInfo() {
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
