/*
 * Plain record of a collection task as shown in a history list. Beside the task data it carries
 * tag and status for the row's selection box. As a Parcelable, it writes its fields to a parcel
 * and reads them back through the protected constructor, which CREATOR calls. Both methods must
 * handle fields in the same order and with the same types. Unlike GroupManager, tag and status are
 * not transient.
 */
package com.alnotix.www.collectionsdataproject.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @desc 采集任务记录（tag：1 隐藏选择框，2 显示；status：1 未选中，2 选中）
 */
public class HistoryInformation implements Parcelable {

    private long id;
    private String uuid;
    private String userName;
    private String groupName;
    private String userNumber;
    private String groupNumber;
    private String total;
    private String operate_time;
    /**
     * Both ints start at 0 in a new instance, which is neither of the values listed in the class
     * comment.
     */
    private int tag;
    private int status;

    public HistoryInformation() {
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

    public String getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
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
     * The read order must match writeToParcel exactly: one long, seven strings, then two ints. A
     * change to one method needs the same change to the other.
     */
    protected HistoryInformation(Parcel in) {
        id = in.readLong();
        uuid = in.readString();
        userName = in.readString();
        groupName = in.readString();
        userNumber = in.readString();
        groupNumber = in.readString();
        total = in.readString();
        operate_time = in.readString();
        tag = in.readInt();
        status = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // id is written first as a long, so the constructor's readLong must stay first.
        dest.writeLong(id);
        dest.writeString(uuid);
        dest.writeString(userName);
        dest.writeString(groupName);
        dest.writeString(userNumber);
        dest.writeString(groupNumber);
        dest.writeString(total);
        dest.writeString(operate_time);
        dest.writeInt(tag);
        // tag and status are written last, so the list's selection state comes back along with the
        // data.
        dest.writeInt(status);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires this CREATOR to rebuild HistoryInformation objects and arrays from a
     * parcel.
     */
    public static final Creator<HistoryInformation> CREATOR = new Creator<HistoryInformation>() {
        @Override
        public HistoryInformation createFromParcel(Parcel in) {
            return new HistoryInformation(in);
        }

        @Override
        public HistoryInformation[] newArray(int size) {
            return new HistoryInformation[size];
        }
    };
}
