/*
 * A group member entry that can be passed between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor must handle the fields in the same order and with the
 * same types, because a Parcel carries no field names. tag and status are UI flags kept as ints,
 * while the server values stay strings.
 */
package com.alnotix.www.collectionsdataproject.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @desc 组成员（isUndo：2 未完成；tag：1 隐藏选择框，2 显示；status：1 未选中，2 选中）
 */
public class UserAndGroup implements Parcelable {

    private long id;
    private String uuid;
    private String groupNumber;
    private String userName;
    private String isUndo;
    private String total;
    private String isDid;
    private String unDo;
    private String operate_time;
    /**
     * On a new object this is 0, which matches neither flag value in the class comment until it is
     * set.
     */
    private int tag;
    private int status;

    public UserAndGroup() {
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

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getIsUndo() {
        return isUndo;
    }

    public void setIsUndo(String isUndo) {
        this.isUndo = isUndo;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public void setIsDid(String isDid) {
        this.isDid = isDid;
    }

    public void setUnDo(String unDo) {
        this.unDo = unDo;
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
     * Reads in exactly writeToParcel's order: a long, eight strings, then two ints. A new field
     * must be inserted at the same position in both methods, or every later field is read from the
     * wrong slot.
     */
    protected UserAndGroup(Parcel in) {
        id = in.readLong();
        uuid = in.readString();
        groupNumber = in.readString();
        userName = in.readString();
        isUndo = in.readString();
        total = in.readString();
        isDid = in.readString();
        unDo = in.readString();
        operate_time = in.readString();
        tag = in.readInt();
        status = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(uuid);
        dest.writeString(groupNumber);
        dest.writeString(userName);
        dest.writeString(isUndo);
        dest.writeString(total);
        dest.writeString(isDid);
        dest.writeString(unDo);
        dest.writeString(operate_time);
        dest.writeInt(tag);
        dest.writeInt(status);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor.
        return 0;
    }

    /**
     * Android finds this public static CREATOR field by name to rebuild instances from a Parcel;
     * newArray builds typed arrays of members.
     */
    public static final Creator<UserAndGroup> CREATOR = new Creator<UserAndGroup>() {
        @Override
        public UserAndGroup createFromParcel(Parcel in) {
            return new UserAndGroup(in);
        }

        @Override
        public UserAndGroup[] newArray(int size) {
            return new UserAndGroup[size];
        }
    };
}
