/*
 * Holds the app's state for one watch: jid, name, IMEI, an online state code, update and version
 * flags, a WatchMode and two owned lists of family members and emergency contacts. Callers change
 * the lists through the add, delete and clear methods or directly through the getters, which hand
 * out the lists themselves. The two contact-book flags record whether the member list may be
 * refreshed and whether its download has finished; this class only stores them.
 */
package com.zenrivo.watchcontrol.item;

import com.zenrivo.watchcontrol.utils.WatchMode;

import java.util.ArrayList;
import java.util.List;

public class WatchInfoItem {
	// 0为未知状态, 1表示在线,2表示离线
	public static final int NOT_SET_STATE = 0;
	public static final int ONLINE_STATE = 1;
	public static final int OFFLINE_STATE = 2;

    /**
     * Meant to hold one of the three state constants; it starts at NOT_SET_STATE (0), but
     * setWatchOnlineState stores any int unchecked.
     */
    private int watchonlinestate = 0;
	private String watchJid;
	private String watchName;
	private String watchImei;
	private boolean isFamilyMemberUpdate = false; // 通讯录 是否可以更新
	private boolean isGetMemberFinished = false; // 通讯录 下载是否已经完成
	private WatchMode watchMode = new WatchMode();
    private boolean isUpdate = false;
    private boolean isNewVersion = false;
	private List<FamilyMemberItem> familyMembers = new ArrayList<FamilyMemberItem>();
    private List<EmergencyContactItem> emergencycontacts = new ArrayList<EmergencyContactItem>();

	/**
	 * Replaces the field's WatchMode with a new one and sets its modetype to 0.
	 */
	public WatchInfoItem() {
		watchMode = new WatchMode();
        watchMode.modetype = 0;
	}

    public void setIsNewVersion(boolean isNew) {
        isNewVersion = isNew;
    }

    public boolean getIsNewVersion() {
        return isNewVersion;
    }

    public void setIsUpDate(boolean isUpdata) {
        isUpdate = isUpdata;
    }

    public boolean getIsUpDate() {
        return isUpdate;
    }

	public boolean isGetMemberFinished() {
		return isGetMemberFinished;
	}

	public void setGetMemberFinished(boolean isGetMemberFinished) {
		this.isGetMemberFinished = isGetMemberFinished;
	}

	public boolean getIsMemberUpdate() {
		return isFamilyMemberUpdate;
	}

	public void setIsMemberUpdate(boolean isUpdate) {
		this.isFamilyMemberUpdate = isUpdate;
	}

	public void setWatchImei(String WatchImei) {
		this.watchImei = WatchImei;
	}

	public void setWatchJid(String watchJid) {
		this.watchJid = watchJid;
	}

	public void setWatchName(String watchName) {
		this.watchName = watchName;
	}

	public String getWatchJid() {
		return watchJid;
	}

	public String getWatchName() {
		return watchName;
	}

	public String getWatchImei() {
		return watchImei;
	}

	public int getWatchOnlineState() {
		return watchonlinestate;
	}

    public void setWatchOnlineState(int st) {
        watchonlinestate = st;
    }

	/**
	 * Null items are ignored here, unlike addEmergencyContact, which adds whatever it is given.
	 */
	public void addFamilyMember(FamilyMemberItem item) {
		if (item != null)
			this.familyMembers.add(item);
	}

	/**
	 * A null or empty list is a no-op; items already present are added again as duplicates.
	 */
	public void addFamilyMembers(List<FamilyMemberItem> list) {
		if (list == null || list.size() == 0) {
		} else {
			this.familyMembers.addAll(list);
		}
	}

	/**
	 * Removal uses equals, which FamilyMemberItem does not override here, so only the same
	 * instance matches and just its first occurrence is removed.
	 */
	public void deleteFamilyMember(FamilyMemberItem item) {
		if (item != null && this.familyMembers.contains(item))
			this.familyMembers.remove(item);
	}

	public void clearFamilyMember() {
		if (this.familyMembers != null)
			this.familyMembers.clear();
	}

	public List<FamilyMemberItem> getAllFamilyMember() {
		return this.familyMembers;
	}

    public void addEmergencyContacts(List<EmergencyContactItem> list) {
        if (list == null || list.size() == 0) {
        } else {
            this.emergencycontacts.addAll(list);
        }
    }

    public List<EmergencyContactItem> getEmergencyContacts() {
        return emergencycontacts;
    }

    public void clearEmergencyContact() {
        if (this.emergencycontacts != null)
            this.emergencycontacts.clear();
    }

    public void addEmergencyContact(EmergencyContactItem item) {
        emergencycontacts.add(item);
    }

    /**
     * Inserts at pos and shifts later contacts; a pos outside 0..size throws
     * IndexOutOfBoundsException.
     */
    public void addEmergencyContact(int pos, EmergencyContactItem item) {
        emergencycontacts.add(pos, item);
    }

    public void deleteEmergencyContact(EmergencyContactItem item) {
        emergencycontacts.remove(item);
    }

	public WatchMode getWatchMode() {
		return watchMode;
	}
	
}
