/*
 * Routes PackItems to PackAndUnpackMethod implementations registered under string ids, from a
 * single process-wide instance. Outgoing data messages pick the implementation by the item's
 * sender, incoming ones by the extension's receiver field, while both Bluetooth byte paths always
 * use the one registered under "5". createPackItem is the factory the managers use to build items.
 */
package com.zenrivo.watchcontrol.manager;

import com.zenrivo.watchcontrol.service.ConntectService;
import com.zenrivo.watchcontrol.utils.CommonUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;

public class PackManager {
    private static PackManager sManager;
    private ConntectService mService;
    private Map<String, PackAndUnpackMethod> mMethod;
    
    /**
     * Lazily created without synchronization; the first caller's service is kept and the argument
     * of every later call is ignored.
     */
    public static PackManager getInstance(ConntectService service) {
        if (sManager == null) {
            sManager = new PackManager(service);
        }
        return sManager;
    }

    private PackManager(ConntectService service) {
        mService = service;
        mMethod = new HashMap<String, PackAndUnpackMethod>();
    }

    /**
     * Registering again under an existing id replaces the earlier implementation.
     */
    public void setPackAndUnpackMethod(String id, PackAndUnpackMethod method) {
        mMethod.put(id, method);
    }

    /** 向上对数据进行打包 */
    public Message packToData(PackItem item) {
        // Keyed by the sender id, so an outgoing item must carry the same id its manager was
        // registered under.
        PackAndUnpackMethod method = mMethod.get(item.mSender);

        return method.packToData(item);
    }

    /** 向下对数据进行打包 */
    public byte[] packToBT(PackItem item) {
        byte[] retMsg = null;
        if (mMethod == null) {
            return retMsg;
        }
        PackAndUnpackMethod method = mMethod.get("5");
        if (method != null) {
            retMsg = method.packToBT(item);
        }
        return retMsg;
    }

    public PackItem unpackFromData(Message msg) {

        PackItem item = null;
        // Returns null when the extension or its receiver field is missing, or when nothing is
        // registered for that receiver.
        DefaultPacketExtension packet  = (DefaultPacketExtension) msg.getExtension("zzdc","message-attribute");
        if (packet == null) {
            return item;
        }

        String receiver = packet.getValue("receiver");
        if (receiver == null) {
            return item;
        }
        if (mMethod == null) {
            return item;
        }
        PackAndUnpackMethod method = mMethod.get(receiver);
        if (method != null) {
            item = method.unPackFromData(msg);
        }

        return item;
    }

    public PackItem unpackFromBT(byte[] receive, boolean isReceiver) {

        PackItem item = null;
        if (mMethod == null) {
            return item;
        }

        PackAndUnpackMethod method = mMethod.get("5");
        if (method != null) {
            item = method.unPackFromBT(receive);
        }
        return item;
    }

    /**
     * The param map is stored by reference, so later changes by the caller show through the item.
     */
    public PackItem createPackItem(int command, String sender, String receiver, Map<String, Object> param, int way) {
        PackItem item = new PackItem();
        item.mCommand = command;
        item.mSender = sender;
        item.mReceiver = receiver;
        item.mParam = param;
        item.mWay = way;

        return item;
    }

    /**
     * Decodes the bytes as UTF-8, splits on "&" and returns the value of the last field starting
     * with "receiver" or "sender", as chosen by isReceiver; null when nothing matches.
     */
    private String getReceiverFromBytes(byte[] bytes, boolean isReceiver) {
        if (bytes == null) {
            return null;
        }
        String content = null;
        try {
            content = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (content == null) {
            return null;
        }
        String[] param = content.split("&");
        if (param == null) {
            return null;
        }
        String receiver = null;
        if (isReceiver) {
            for (String st : param) {
                if (st.startsWith("receiver")) {
                    receiver = CommonUtil.getValue(st);
                }
            }
        } else {
            for (String st : param) {
                if (st.startsWith("sender")) {
                    receiver = CommonUtil.getValue(st);
                }
            }
        }
        return receiver;
    }

    /**
     * Plain mutable holder shared by both directions; unPackFromData in ModelManager sets mWay to
     * 2 for incoming items.
     */
    public static class PackItem {
        public int mCommand;
        public String mSender;
        public String mReceiver;
        public int mWay;
        public Map<String, Object> mParam;
    }

    /**
     * Implementations may return null from any method, and callers here pass that null on.
     */
    public interface PackAndUnpackMethod {

        public byte[] packToBT(PackItem item);
        public Message packToData(PackItem item);
        public PackItem unPackFromBT(byte[] content);
        public PackItem unPackFromData(Message packet);
    }
}
