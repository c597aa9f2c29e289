/*
 * Account record stored locally through LitePal's DataSupport. The tests store one with save(),
 * read it back with DataSupport.findAll, and get it from UserSession.getCurrentUser after
 * registering or logging in. All fields are plain strings, and the class checks none of them.
 */
package com.alnotix.www.collectionsdataproject.bean;

import org.litepal.crud.DataSupport;

/**
 * @desc 登录用户（本地只保留一行）
 */
public class Person extends DataSupport {

    private String uuid;
    private String username;
    private String phone;
    private String email;
    private String salt;
    /**
     * There is a setter but no getter here, as with operate_time, so users of this class can store
     * the value but cannot read it back through it.
     */
    private String password;
    private String icon;
    private String operate_time;

    public Person() {
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setOperate_time(String operate_time) {
        this.operate_time = operate_time;
    }
}
