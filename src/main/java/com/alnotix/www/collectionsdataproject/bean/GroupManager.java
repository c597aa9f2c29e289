/*
 * Plain data holder for a collection task. It can be passed between components as a Parcelable,
 * and its transient tag and status fields hold list-selection state. The Parcel constructor and
 * writeToParcel must handle fields in the same order and with the same types, or the values are
 * read into the wrong fields. The CREATOR lets Android rebuild instances from that parcel.
 */
package com.alnotix.www.collectionsdataproject.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @desc 采集任务（组）；Gson 以字段名提交，tag/status 仅为列表状态，不提交
 */
public class GroupManager implements Parcelable {

    private long id;
    private String uuid;
    private String userName;
    private String groupName;
    private String groupNumber;
    private String ipAddress;
    private String total;
    private String email;
    private String operate_time;
    /**
     * transient keeps these two fields out of Gson's default serialization, but writeToParcel
     * still writes them, so they survive being passed between components.
     */
    private transient int tag;
    private transient int status;

    public GroupManager() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    /**
     * ipAddress and email have setters but no getters here; the parcel still carries both fields.
     */
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getOperate_time() {
        return operate_time;
    }

    public void setOperate_time(String operate_time) {
        this.operate_time = operate_time;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * The read order must match writeToParcel exactly: one long, eight strings, then two ints. A
     * new field must be added at the same position in both methods.
     */
    protected GroupManager(Parcel in) {
        id = in.readLong();
        uuid = in.readString();
        userName = in.readString();
        groupName = in.readString();
        groupNumber = in.readString();
        ipAddress = in.readString();
        total = in.readString();
        email = in.readString();
        operate_time = in.readString();
        tag = in.readInt();
        status = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, and readString gives it back as null, so unset fields pass
        // through unchanged.
        dest.writeLong(id);
        dest.writeString(uuid);
        dest.writeString(userName);
        dest.writeString(groupName);
        dest.writeString(groupNumber);
        dest.writeString(ipAddress);
        dest.writeString(total);
        dest.writeString(email);
        dest.writeString(operate_time);
        dest.writeInt(tag);
        dest.writeInt(status);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Parcelable requires this CREATOR to rebuild GroupManager objects and arrays from a parcel.
     */
    public static final Creator<GroupManager> CREATOR = new Creator<GroupManager>() {
        @Override
        public GroupManager createFromParcel(Parcel in) {
            return new GroupManager(in);
        }

        @Override
        public GroupManager[] newArray(int size) {
            return new GroupManager[size];
        }
    };
}
