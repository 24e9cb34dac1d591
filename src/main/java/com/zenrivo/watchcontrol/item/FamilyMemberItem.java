/*
 * Mutable record of one family member tied to a watch: id, name, phone, order number and an admin
 * flag, each stored and returned unchanged by plain accessors.
 */
package com.zenrivo.watchcontrol.item;

public class FamilyMemberItem {
    private String memberId;
    private String memberName;
    private String memberPhone;
    private int memberOrder;
    /**
     * Starts false, so a member is not an admin until setIsMemberAdmin(true) is called.
     */
    private boolean mIsMemberAdmin;

    public int getMemberOrder() {
        return memberOrder;
    }

    public void setMemberOrder(int memberOrder) {
        this.memberOrder = memberOrder;
    }

    public String getMemberPhone() {
        return memberPhone;
    }

    public void setMemberPhone(String memberPhone) {
        this.memberPhone = memberPhone;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String id) {
        this.memberId = id;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String name) {
        this.memberName = name;
    }

    public boolean getIsMemberAdmin() {
        return mIsMemberAdmin;
    }

    public void setIsMemberAdmin(boolean isAdmin) {
        mIsMemberAdmin = isAdmin;
    }
}
