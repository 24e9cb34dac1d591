/*
 * Groups the callback interfaces that listeners implement to receive results, one interface for
 * each feature area: electronic fences, family members, watch operations, location, mode changes
 * and activation. The outer class has no fields or methods of its own and serves only as a
 * namespace for these nested interfaces.
 */
package com.zenrivo.watchcontrol.service;

import com.zenrivo.watchcontrol.item.ElectronicFenceItem;
import com.zenrivo.watchcontrol.lbs.BaseStationInfo;

import java.util.List;

import org.jivesoftware.smackx.packet.VCard;

public class DataControlListener {

    /**
     * onSyncElectronic delivers the fence list; the add, modify and delete callbacks each report a
     * boolean result with the affected fence or its id.
     */
    public interface ElectronicControlListener {

        void onSyncElectronic(List<ElectronicFenceItem> list);

        void onModifyElectronicSuccess(boolean flag, ElectronicFenceItem fence, String fenceid);

        void onDelElectronicSuccess(boolean flag, String fenceid);

        void onAddElectronicSuccess(boolean flag, ElectronicFenceItem fence);
    }

    public interface FamilyMemberControlListener {
        void onUpdataWatchPhone(int result, String response);

        void onUpdataFamilyMember(int result);

        void onAddFamilyMember(String managerJid, String jid, String nickname);

        void onModifyFamilyMember(String response);

        void onDelFamilyMember();

        void onUpdateBaseInfo(VCard info);
    }

    public interface OperationControlListener {

        void onWatchVersionResponse();

        void onShowWatchControlStateResponse(boolean scss, boolean openflag, String response);

        void onScreenAlwaysOnResponse(boolean scss);

        void onQuietTimeResponse(String response);

        void onLocationFrequency(boolean flag, int type);

        void onAutoSleepResponse(String response);

        void onAppUpgradResponse();

        void onAutoAnswerCallResponse(boolean scss);
    }

    /**
     * onSendLocation is overloaded, so implementers must provide both the short form ending in
     * locatype and the long form carrying the base-station list, Wi-Fi coordinates, censusTime and
     * address.
     */
    public interface RequestLocationListener {
        void onSendLocation(double latitude, double longitude, long time, int errorType, int term,
                int locatype);

        void onSendLocateFail();

        void onSendIsLocation();

        void onGetMonitorResponse();

        void onSendLocation(double latitude, double longitude, long time, int errorType, int term,
                List<BaseStationInfo> baseStationInfoList, double wfLatitude, double wfLongtitude,
                int censusTime, String address);
    }

    /**
     * onChangeModeResponse gives the mode's start and end as longs, while onGetModeResponse gives
     * start and end hours as ints.
     */
    public interface ModelChangeListener {

        void onChangeModeResponse(boolean flag, int mode, String id, long modeStartTime,
                long modeEndTime);

        void onGetModeResponse(int mode, String modename, int startHour, int endHour);

        void onGetBTAddressResponse(String response, boolean flag, String id);

    }

    /**
     * onGetActivateNumber reports restTimes as an int count; onGetJoinRoomResponse passes the room
     * and an id as strings.
     */
    public interface ActivateNumberListener {
        void onGetActivateCodeResponse(boolean flag);

        void onStartActivateResponse(String type, String email);

        void onGetActivateNumber(int restTimes);

        void onGetJoinRoomResponse(String room, String id);
    }
}
