/*
 * One user's answer to a question, together with a copy of that question: its kind, title, picture
 * address, eight option slots and correct choice. Compared with QuestionCollection, the kind field
 * is named mtype, there is no userNumber, and listSelect and inputValue hold the reply. Every
 * field is a plain String or long that is set through setters, with no checks.
 */
package com.alnotix.www.collectionsdataproject.bean;

/**
 * @desc 用户的答题（mtype：1 单选，2 多选，3 填空；listSelect 为所选项，inputValue 为填写内容）
 */
public class UserAnswerQuestion {

    private long id;
    private String uuid;
    private String groupNumber;
    private String userName;
    private String icon;
    /**
     * This uses the same kind codes as QuestionCollection.type under another name, so copying from
     * one class to the other needs an explicit getType to setMtype call.
     */
    private String mtype;
    private String title;
    private String imgUrl;
    private String answer1;
    private String answer2;
    private String answer3;
    private String answer4;
    private String answer5;
    private String answer6;
    private String answer7;
    private String answer8;
    /**
     * It sits next to listSelect, so the expected choice and the picked choice travel in the same
     * object.
     */
    private String selected;
    /**
     * The value is text, not a list. In the answer tests the server records a multi-choice pick of
     * options one and three as [1, 3], and a fill-in as [].
     */
    private String listSelect;
    /**
     * For a fill-in, the answer tests expect the server to store the typed text as the answer
     * value, with an empty pick list.
     */
    private String inputValue;
    /**
     * Stored as text like the other counters, so parse it before doing arithmetic.
     */
    private String total;
    private String fans;
    private String praise;
    private String operate_time;

    public UserAnswerQuestion() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getMtype() {
        return mtype;
    }

    public void setMtype(String mtype) {
        this.mtype = mtype;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getAnswer1() {
        return answer1;
    }

    public void setAnswer1(String answer1) {
        this.answer1 = answer1;
    }

    public String getAnswer2() {
        return answer2;
    }

    public void setAnswer2(String answer2) {
        this.answer2 = answer2;
    }

    public String getAnswer3() {
        return answer3;
    }

    public void setAnswer3(String answer3) {
        this.answer3 = answer3;
    }

    public String getAnswer4() {
        return answer4;
    }

    public void setAnswer4(String answer4) {
        this.answer4 = answer4;
    }

    public String getAnswer5() {
        return answer5;
    }

    public void setAnswer5(String answer5) {
        this.answer5 = answer5;
    }

    public String getAnswer6() {
        return answer6;
    }

    public void setAnswer6(String answer6) {
        this.answer6 = answer6;
    }

    public String getAnswer7() {
        return answer7;
    }

    public void setAnswer7(String answer7) {
        this.answer7 = answer7;
    }

    public String getAnswer8() {
        return answer8;
    }

    public void setAnswer8(String answer8) {
        this.answer8 = answer8;
    }

    public String getSelected() {
        return selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

    public String getListSelect() {
        return listSelect;
    }

    public void setListSelect(String listSelect) {
        this.listSelect = listSelect;
    }

    public String getInputValue() {
        return inputValue;
    }

    public void setInputValue(String inputValue) {
        this.inputValue = inputValue;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public void setFans(String fans) {
        this.fans = fans;
    }

    public void setPraise(String praise) {
        this.praise = praise;
    }

    public void setOperate_time(String operate_time) {
        this.operate_time = operate_time;
    }
}
