/*
 * Builds and parses the chat messages that change a watch's mode and exchange the watch's
 * Bluetooth address, and reacts to the replies. Requests start in changeWatchModel or
 * requestWatchBTAddress, which fill a string-keyed map, wrap it in a PackItem through the
 * PackManager singleton and hand it to the service's sendData; packToData turns such an item into
 * a Smack Message whose extension carries each field as a string. Replies go back through
 * unPackFromData, which validates the extension and rebuilds a typed map, and receiveData, which
 * persists the mode, notifies the listener and stores or connects to the Bluetooth address.
 */
package com.zenrivo.watchcontrol.manager;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.util.Log;

import com.zenrivo.watchcontrol.WatchControlApplication;
import com.zenrivo.watchcontrol.manager.PackManager.PackItem;
import com.zenrivo.watchcontrol.service.ConntectService;
import com.zenrivo.watchcontrol.service.DataControlListener;
import com.zenrivo.watchcontrol.utils.CommonUtil;
import com.zenrivo.watchcontrol.utils.LogWriter;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;

public class ModelManager extends BaseManager{
    public ModelManager(ConntectService service, String id) {
        super(service, id);
    }

    /**
     * Only mode 1 adds this phone's Bluetooth address and the client account; only mode 2 adds the
     * sleep time, so time is ignored for any other mode. Returns false without sending when mode 1
     * cannot read a local address, otherwise whatever sendData reports.
     */
    public boolean changeWatchModel(int modeType, int time, String receiver, int way) {
        boolean retValue = false;
        Map<String, Object> param = new HashMap<String, Object>();
        param.put(MODEL_TYPE_KEY, Integer.toString(modeType));
        LogWriter.d("SendMessage", "changeWatchModel type = "+modeType);
        if (modeType == 1) {
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            // getDefaultAdapter returns null on a device without Bluetooth, and a null or empty
            // address would leave the watch nothing to connect to, so the request is dropped here.
            if (defaultAdapter == null || defaultAdapter.getAddress() == null || defaultAdapter.getAddress().isEmpty()) {
                return retValue;
            }
            param.put(BLUETOOTH_ADDRESS_KEY, BluetoothAdapter.getDefaultAdapter().getAddress());
            param.put(CONNECT_JID_KEY, CommonUtil.getCurrentClientAccount());
            LogWriter.d("SendMessage", "current account = "+CommonUtil.getCurrentClientAccount()+" , bluetooth address = "+BluetoothAdapter.getDefaultAdapter().getAddress());
        }  else if (modeType == 2) {
            // Stored as an Integer, not a string; packToData casts this entry back with (Integer),
            // so the two must stay in step.
            param.put(SLEEP_TIME, time);
            LogWriter.d("SendMessage", "sleep time = "+time);
        }
        PackManager manager = PackManager.getInstance(mService);
        // 4096: change mode request
        PackManager.PackItem item = manager.createPackItem(4096, mSender, receiver, param, way);
        retValue = mService.sendData(item);
        return retValue;
    }
    
    /**
     * Unlike changeWatchModel, nothing is validated here: ismtk and bluetoothAddress go into the
     * map as given, and the address is only serialized on pre-Lollipop devices.
     */
    public boolean requestWatchBTAddress(String ismtk, String bluetoothAddress, String receiver, int way) {
      Map<String, Object> param = new HashMap<String, Object>();
      param.put(IS_MTK_PALTFORM_KEY, ismtk);
      param.put(CONNECT_JID_KEY, CommonUtil.getCurrentClientAccount());
      param.put(BLUETOOTH_ADDRESS_KEY, bluetoothAddress);
      LogWriter.d("SendMessage", "request Watch BT Address : "+ismtk);
      PackManager manager = PackManager.getInstance(mService);
      // 4100: watch bluetooth address request
      PackManager.PackItem item = manager.createPackItem(4100, mSender, receiver, param, way);
      return mService.sendData(item);
    }

    @Override
    public byte[] packToBT(PackItem item) {
        // No Bluetooth byte format is produced for these commands; PackManager's byte path gets
        // null back.
        return null;
    }

    @Override
    public Message packToData(PackItem item) {
        // Every case returns null while no watch account is set. Commands 4100, 4096 and 4098 are
        // addressed to the current watch JID, 4097 gets no recipient, and any other command yields
        // a bare Message with neither recipient nor extension.
        Message msg = new Message();
        DefaultPacketExtension packet  = new DefaultPacketExtension("zzdc","message-attribute");
        switch(item.mCommand) {
            case 4100:
                if (CommonUtil.isCurrentWatchAccountEmpty()) {
                    return null;
                }
                msg.setTo(CommonUtil.getCurrentWatchJid());
                packet.setValue("command", Integer.toString(item.mCommand));
                packet.setValue("sender", item.mSender);
                packet.setValue("receiver", item.mReceiver);
                packet.setValue(IS_MTK_PALTFORM_KEY, (String)item.mParam.get(IS_MTK_PALTFORM_KEY));
                packet.setValue(CONNECT_JID_KEY, (String)item.mParam.get(CONNECT_JID_KEY));
                // The Bluetooth address field is written only below API 21 (Lollipop); on newer
                // systems the watch receives the request without it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    packet.setValue(BLUETOOTH_ADDRESS_KEY, (String)item.mParam.get(BLUETOOTH_ADDRESS_KEY));
                }
                msg.addExtension(packet);
                // Returning here and breaking to the final return give the same result; the
                // extension is already attached.
                return msg;
            case 4096:
                if (CommonUtil.isCurrentWatchAccountEmpty() ) {
                    return null;
                }
                msg.setTo(CommonUtil.getCurrentWatchJid());
                packet.setValue("command", Integer.toString(item.mCommand));
                String type = null;
                if (item.mParam.containsKey(MODEL_TYPE_KEY)) {
                    type = (String) item.mParam.get(MODEL_TYPE_KEY);
                    packet.setValue(MODEL_TYPE_KEY, type);
                }
                // type is normally produced by Integer.toString in changeWatchModel, so parsing
                // succeeds; a non-numeric modetype would throw NumberFormatException out of this
                // method.
                if ( type != null && Integer.parseInt(type) == 1 ) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        packet.setValue(BLUETOOTH_ADDRESS_KEY, (String)item.mParam.get(BLUETOOTH_ADDRESS_KEY));
                    }
                    packet.setValue(CONNECT_JID_KEY, (String)item.mParam.get(CONNECT_JID_KEY));
                } else if ( type != null && Integer.parseInt(type) == 2 ) {
                    // Requires the mode-2 map to hold an Integer under SLEEP_TIME, as
                    // changeWatchModel puts it; e.g. 1800 becomes the string "1800".
                    packet.setValue(SLEEP_TIME, Integer.toString((Integer)item.mParam.get(SLEEP_TIME)));
                }

                packet.setValue("sender", item.mSender);
                packet.setValue("receiver", item.mReceiver);
                msg.addExtension(packet);
                break;
            case 4098:
                if (CommonUtil.isCurrentWatchAccountEmpty() ) {
                    return null;
                }
                msg.setTo(CommonUtil.getCurrentWatchJid());
                packet.setValue("command", Integer.toString(item.mCommand));
                packet.setValue("sender", item.mSender);
                packet.setValue("receiver", item.mReceiver);
                msg.addExtension(packet);
                break;
            case 4097:
                if (CommonUtil.isCurrentWatchAccountEmpty()) {
                    return null;
                }
                packet.setValue("command", Integer.toString(item.mCommand));
                packet.setValue("sender", item.mSender);
                packet.setValue("receiver", item.mReceiver);
                // The literal "connectjid" is the same key as CONNECT_JID_KEY, and response is
                // always sent as "1".
                packet.setValue(MODEL_TYPE_KEY, (String) item.mParam.get(MODEL_TYPE_KEY));
                packet.setValue("connectjid", (String) item.mParam.get("connectjid"));
                packet.setValue("response", "1");
                msg.addExtension(packet);
                break;
            default :
                break;
        }
        return msg;
    }

    @Override
    public PackItem unPackFromBT(byte[] content) {
        return null;
    }

    @Override
    public PackItem unPackFromData(Message msg) {
        // Returns null, dropping the message, when the extension is missing, the command is
        // absent, empty or not a number, or sender or receiver is absent or empty.
        DefaultPacketExtension packet = (DefaultPacketExtension) msg.getExtension("zzdc","message-attribute");
        if (packet == null) {
            return null;
        }
        Map<String, Object> param = new HashMap<String, Object>();
        String cmdStr = packet.getValue("command");
        int cmd;
        if (cmdStr == null || cmdStr.isEmpty()) {
            return null;
        } else {
            try {
                cmd = Integer.parseInt(cmdStr);
            } catch (NumberFormatException e) {
                LogWriter.e("ReceiveMessage", "NumberFormatException:" + e);
                return null;
            }
        }
        String sender = packet.getValue("sender");
        if (sender == null || sender.isEmpty()) {
            return null;
        }
        String receiver = packet.getValue("receiver");
        if (receiver == null || receiver.isEmpty()) {
            return null;
        }
        LogWriter.d("ReceiveMessage", "msg from "+msg.getFrom()+", command = "+cmd);
        // 4097: change mode response
        if (cmd == 4097) {
            // For 4097 both response and modetype must be present and numeric; response becomes a
            // Boolean that is true only for exactly 1, while modetype is kept as its original
            // string.
            String respon = packet.getValue("response");
            if (respon == null || respon.isEmpty()) {
                return null;
            }
            String modeType = packet.getValue(MODEL_TYPE_KEY);
            if (modeType == null || modeType.isEmpty()) {
                return null;
            }
            int response;
            int mode;
            try {
                response = Integer.parseInt(respon);
                mode = Integer.parseInt(modeType);
            } catch (NumberFormatException e) {
                LogWriter.e("ReceiveMessage", "NumberFormatException:" + e);
                return null;
            }
            param.put("response", response == 1);
            param.put(MODEL_TYPE_KEY, modeType);
            // Mode 1 needs a non-empty connect JID; without it the whole reply is dropped rather
            // than passed on partially.
            if (mode == 1) {
                String followJid = packet.getValue(CONNECT_JID_KEY);
                if (followJid == null || followJid.isEmpty()) {
                    return null;
                }
                param.put(CONNECT_JID_KEY, followJid);
                LogWriter.d("ReceiveMessage", "mode type "+modeType+", jid = "+followJid);
            } else if (mode == 2) {
                // Mode 2 needs the watch's start, end and current times, read as seconds; any
                // missing or empty value drops the reply.
                String startTimeString = packet.getValue("starttime");
                String endTimeString = packet.getValue("endtime");
                String watchCurrent = packet.getValue("curtime");
                LogWriter.d("ReceiveMessage", "mode type "+modeType+", start time  = "+startTimeString+",end time = "+endTimeString+",current time = "+watchCurrent);
                if ( startTimeString == null || startTimeString.isEmpty() ||
                     endTimeString == null || endTimeString.isEmpty() ||
                     watchCurrent == null || watchCurrent.isEmpty()) {
                    return null;
                }
                long startTime = 0;
                long totalTime = 0;
                try {
                    int watchStart = Integer.parseInt(startTimeString);
                    int watchEnd = Integer.parseInt(watchCurrent);
                    int end = Integer.parseInt(endTimeString);
                    // A current time earlier than the start is taken as having crossed midnight,
                    // so one day (86400 s) is added. E.g. start 82800, current 3600 gives 90000.
                    if (watchEnd < watchStart) {
                        watchEnd += 24 * 60 * 60;
                    }
                    // A current time past the end is clamped back to the start, so elapsed becomes
                    // 0 and the remaining span is end minus start.
                    if (watchEnd > end) {
                        watchEnd = watchStart; 
                    }
                    // Converts the watch's seconds to wall-clock milliseconds on this phone. With
                    // start 82800, current 90000 and end 111600, elapsed 7200 s gives starttime =
                    // now − 7,200,000 and remaining 21600 s gives endtime = now + 21,600,000. The
                    // products are computed in int before widening, which holds for differences up
                    // to about 2,147,483 s.
                    long interval = (watchEnd - watchStart) * 1000;
                    startTime = System.currentTimeMillis() - interval;
                    interval = (end - watchEnd) * 1000;
                    totalTime = System.currentTimeMillis() + interval;
                } catch (NumberFormatException localNumberFormatException){
                    LogWriter.e("ReceiveMessage", "NumberFormatException:" + localNumberFormatException);
                    localNumberFormatException.printStackTrace();
                }
                param.put("starttime", startTime);
                param.put("endtime", totalTime);
                LogWriter.d("ReceiveMessage", "mode type "+modeType+", total time  = "+startTime+",sleep time = "+totalTime);
            }
        // 4101: watch bluetooth address response
        } else if (cmd == 4101) {
            // Any non-empty response value marks failure with false, whatever its content; when
            // the field is absent no response key is added, which receiveData reads as success.
            // Address and JID are stored as found, possibly null.
            String respon = packet.getValue("response");
            if (respon != null && !respon.isEmpty()) {
                param.put("response", false);
            }
            String address = packet.getValue(BLUETOOTH_ADDRESS_KEY);
            String followjid = packet.getValue(CONNECT_JID_KEY);
            param.put(CONNECT_JID_KEY, followjid);
            param.put(BLUETOOTH_ADDRESS_KEY, address);
            LogWriter.d("ReceiveMessage", "address  = "+address+",followjid = "+followjid);
        }
        // Commands other than 4097 and 4101 pass through with an empty map; incoming items are
        // always created with way 2.
        PackManager manager = PackManager.getInstance(mService);
        PackItem item = manager.createPackItem(cmd, sender, receiver, param, 2);
        return item;
    }

    @Override
    public void receiveData(PackItem item) {
        String modeType = null;
        boolean isSuccess = false;
        long tmp = 0;
        long tmp2 = 0;
        String followJid = null;
        switch(item.mCommand) {
            case 4097:
                if (item.mParam.containsKey(MODEL_TYPE_KEY)) {
                    modeType = (String)item.mParam.get(MODEL_TYPE_KEY);
                }
                if (item.mParam.containsKey("response")) {
                    isSuccess = (Boolean)item.mParam.get("response");
                }
                if (modeType != null) {
                    if ( Integer.parseInt(modeType) == 1 ) {
                        if (item.mParam.containsKey(CONNECT_JID_KEY)) {
                            followJid = (String) item.mParam.get(CONNECT_JID_KEY);
                        }
                    } else if (Integer.parseInt(modeType) == 2) {
                        if (item.mParam.containsKey("starttime")) {
                            tmp = (Long) item.mParam.get("starttime");
                        }
                        if (item.mParam.containsKey("endtime")) {
                            tmp2 = (Long) item.mParam.get("endtime");
                        }
                    }
                }
                // Persists before notifying, so the saved mode is in place when the listener runs;
                // for mode 1 the times stay 0, for mode 2 the JID stays null.
                saveData(modeType, followJid, tmp, tmp2);
                if (mListener != null) {
                    mListener.onChangeModeResponse(isSuccess, Integer.parseInt(modeType), followJid, tmp, tmp2);
                }
                break;
            case 4101:
                String address = null;
                // Success is the default; only the presence of a response key flips it, matching
                // unPackFromData, which adds that key only on failure.
                boolean isSucess = true;
                if (item.mParam.containsKey(BLUETOOTH_ADDRESS_KEY)) {
                    address = (String) item.mParam.get(BLUETOOTH_ADDRESS_KEY);
                }
                if (item.mParam.containsKey("response")) {
                    isSucess = false;
                }
                String followjid = null;
                if (item.mParam.containsKey(CONNECT_JID_KEY)) {
                    followjid = (String) item.mParam.get(CONNECT_JID_KEY);
                }
                if (mListener != null) {
                    mListener.onGetBTAddressResponse(address, isSucess, followjid);
                }
                // When not changing follow mode, or when the reply names another (or no) account,
                // the address is simply stored. When it names this client, a failure closes the
                // GATT connection and stops; otherwise a BLE connect is attempted first and the
                // address is stored only if connect returns 0 or no BLE service exists.
                if (!WatchControlApplication.getInstance().getIsChangeFollowMode()) {
                    if (address != null && !address.isEmpty()) {
                        CommonUtil.setCurrentWatchBTAddress(mService.getApplicationContext(), address);
                    }
                } else {
                    if (followjid == null || !followjid.equals(CommonUtil.getCurrentClientAccount())) {
                        if (address != null && !address.isEmpty()) {
                            CommonUtil.setCurrentWatchBTAddress(mService.getApplicationContext(), address);
                        }

                    } else {
                        if (!isSucess) {
                            if (WatchControlApplication.getInstance().getBluetoothLeService() != null) {
                                Log.d("BluetoothLeService", "3.close gatt");
                                WatchControlApplication.getInstance().getBluetoothLeService().closeGatt();
                            }
                            break;
                        }
                        if (address != null && !address.isEmpty()) {
                            if (WatchControlApplication.getInstance().getBluetoothLeService() != null) {
                                // Stays 1 when no watch account is set, which takes the close-GATT
                                // branch below without trying to connect.
                                int result = 1;
                                if (!CommonUtil.isCurrentWatchAccountEmpty()) {
                                    result = WatchControlApplication.getInstance().getBluetoothLeService().connect(address.toUpperCase(), 
                                                                                                           CommonUtil.getCurrentWatchAccount());
                                }
                                if (result != 0) {
                                    Log.d("BluetoothLeService", "4.close gatt");
                                    WatchControlApplication.getInstance().getBluetoothLeService().closeGatt();
                                    break;
                                }
                            }
                            if (address != null && !address.isEmpty()) {
                                CommonUtil.setCurrentWatchBTAddress(mService.getApplicationContext(), address);
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Each watch account gets its own preferences file, so switching watches keeps their modes
     * apart; nothing is saved while no watch account is set. commit writes synchronously before
     * the listener is called.
     */
    private void saveData(String modeType, String jid, long startTime, long endTime) {
        if (CommonUtil.isCurrentWatchAccountEmpty() ) {
            return ;
        }
        SharedPreferences pref = mService.getApplicationContext().getSharedPreferences(CommonUtil.getCurrentWatchAccount(), Context.MODE_MULTI_PROCESS);
        Editor editor = pref.edit();
        editor.putString(MODEL_TYPE_KEY, modeType);
        editor.putString("connectjid", jid);
        editor.putLong("starttime", startTime);
        editor.putLong("endtime", endTime);
        editor.commit();
    }

    /**
     * These keys serve both as extension field names on the wire and as preference keys in
     * saveData.
     */
    public static final String MODEL_TYPE_KEY = "modetype";
    public static final String CONNECT_JID_KEY = "connectjid";
    private static final String BLUETOOTH_ADDRESS_KEY = "bluetoothaddress";
    private static final String IS_MTK_PALTFORM_KEY = "ismtkplatform";
    private static final String SLEEP_TIME = "sleeptime";
    /**
     * Null until setModelChangeListener is called; every use checks for null first, so replies are
     * still parsed and saved without a listener.
     */
    private DataControlListener.ModelChangeListener mListener;
    public void setModelChangeListener (DataControlListener.ModelChangeListener listener) {
        mListener = listener;
    }
}
