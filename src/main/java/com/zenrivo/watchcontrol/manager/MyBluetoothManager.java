/*
 * Carries byte messages between this device and a paired peer over one RFCOMM Bluetooth socket,
 * through a single shared instance. A ListenThread accepts incoming connections and a
 * ConnectThread dials out, and either one hands its socket to a WorkThread, which reads
 * length-prefixed frames and posts them to mHandler. All protocol work runs on the handler's
 * thread. Outgoing payloads wait in mMsgList and are sent one at a time through a handshake of
 * typed frames (1 request, 2 reply, 6 payload, 5 acknowledge, 3 finish, 4 done), tracked by
 * mWorkState. Received payloads get the mirror-image replies and are passed, with a response flag
 * appended, to PackManager and ConntectService, while connection changes reach the
 * ConnectionListener through setConnectStatus.
 */
package com.zenrivo.watchcontrol.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;

import com.zenrivo.watchcontrol.bluetooth.BluetoothConnectStatus;
import com.zenrivo.watchcontrol.bluetooth.BluetoothMessageQueue;
import com.zenrivo.watchcontrol.bluetooth.ConnectStatus;
import com.zenrivo.watchcontrol.bluetooth.ConnectionListener;
import com.zenrivo.watchcontrol.bluetooth.ConstantValue;
import com.zenrivo.watchcontrol.bluetooth.TransferState;
import com.zenrivo.watchcontrol.service.ConntectService;
import com.zenrivo.watchcontrol.ui.ConnectBluetoothActivity;
import com.zenrivo.watchcontrol.utils.DataFormatUtil;
import com.zenrivo.watchcontrol.utils.WCLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OptionalDataException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MyBluetoothManager {
    private static final String TAG = MyBluetoothManager.class.getSimpleName();
    /**
     * The single shared instance, created lazily by getInstance; it keeps the Context passed on
     * the first call.
     */
    private static MyBluetoothManager myBluetoothManager;
    private Context mContext;

    private ConnectionListener mConnecttionListener;

    /**
     * Root for the temporary files named by getUniqueTmpPath; it is computed once, when the class
     * is loaded.
     */
    private static final String BLUETOOTH_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Bluetooth";

    /**
     * The current reader and writer for the connected socket. It is volatile because
     * ConnectThread, ListenThread and WorkThread replace it or compare against it from their own
     * threads, and a finishing WorkThread checks it to learn whether it was superseded.
     */
    private volatile WorkThread mWorkThread;
    private ConnectThread mConnectThread;

    /**
     * Maps a transfer id to its temp file path; getFilePathFromMap and removeFilePathInMap hold
     * the manager's lock while using it.
     */
    private LongSparseArray<String> mWrittingFileMap = new LongSparseArray<String>();

    private String mConnectMac;

    private static final int BUF_SIZE = 65536;
    private final byte[] transferfile_buf = new byte[BUF_SIZE];
    /**
     * Payload of the last type 6 frame received, held until the peer's type 3 frame delivers it
     * and clears it.
     */
    private byte[] mReadMessage = null;

    /**
     * Handler codes: READ delivers a received frame body, WRITE advances the outgoing handshake,
     * READ_RESPONSE_FAILED drops the current outgoing payload, and COMMING_COMMAND drains
     * BluetoothMessageQueue.
     */
    private static final int MSG_READ_CMD_OBJECT = 0x01;
    private static final int MSG_WRITE_CMD_OBJECT = 0x02;
    private static final int MSG_READ_RESPONSE_FAILED = 0x03;
    private static final int MSG_COMMING_COMMAND = 0x04;

    /**
     * Created with no looper argument, so it runs on the looper of the thread that builds the
     * manager. Every protocol step below runs there one at a time, while the background threads
     * only post to it.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_READ_CMD_OBJECT:
                    readMessage((byte[]) msg.obj);
                    break;

                case MSG_WRITE_CMD_OBJECT:
                    handleMsgList();
                    break;

                // The peer refused a type 1 request, so the pending payload is discarded and the
                // next queued one is tried.
                case MSG_READ_RESPONSE_FAILED:
                    setWorkState(WorkState.IDLE);
                    mProcessingMessage = null;
                    handleMsgList();
                    break;

                case MSG_COMMING_COMMAND:
                    handlerMessage();
                    break;

            }
        };
    };

    /**
     * Drains BluetoothMessageQueue one entry per handler pass. With no link (IDLE or LOST) it
     * opens the device picker instead of sending. For any other status it does nothing, so entries
     * stay queued until another MSG_COMMING_COMMAND arrives.
     */
    private void handlerMessage() {
        if (!BluetoothMessageQueue.isEmpty()) {
            switch (mConnectStatus) {
                case IDLE:
                    scanDevice();
                    break;
                case CONNECTED:
                    byte[] msg = BluetoothMessageQueue.pollMsg();
                    if (msg != null) {
                        sendMessage(msg);
                    }
                    // Reposting instead of looping lets received frames interleave with the drain;
                    // the chain stops once the queue is empty.
                    requestHandleCommand();
                    break;
                case LOST:
                    scanDevice();
                    break;
            }

        }

    }

    private void requestHandleCommand() {
        mHandler.sendEmptyMessage(MSG_COMMING_COMMAND);
    }

    private void sendMessage(byte[] msg) {
        if (msg != null) {
            writeMessage(msg);
        }

    }

    /**
     * Receives the result broadcast of the device picker. The int extra is used as a
     * BluetoothConnectStatus ordinal. A missing extra (-1), an out-of-range value or any status
     * other than SUCCESS counts as REFUSE.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!TextUtils.isEmpty(action) && action.equals(ConstantValue.MY_BLUETOOTH_CONNECT_ACTION)) {
                int result = intent.getIntExtra(ConstantValue.MY_BLUETOOTH_CONNECT_RESULT_KEY, -1);

                if (result >= 0 && result < BluetoothConnectStatus.values().length) {
                    BluetoothConnectStatus status = BluetoothConnectStatus.values()[result];
                    switch (status) {
                        case FAILED:
                            setConnectStatus(ConnectStatus.REFUSE);
                            break;

                        case SUCCESS:
                            String deviceAddress = intent.getStringExtra(ConstantValue.MY_BLUETOOTH_REMOTE_ADDRESS_KEY);
                            // A SUCCESS result carries the chosen address, which starts an
                            // outgoing connection.
                            connectRemoteDevice(deviceAddress);
                            break;

                        default:
                            setConnectStatus(ConnectStatus.REFUSE);
                            break;
                    }
                } else {
                    setConnectStatus(ConnectStatus.REFUSE);
                }

                // This receiver is registered only by scanDevice and is removed after the first
                // matching broadcast, so each picker launch yields one result.
                unregBluetoothConnectReceiver();
            }

        }

    };

    /**
     * Listens for ACL connections system-wide only to log bonded devices; it changes no state.
     */
    private final BroadcastReceiver mDeviceConnectReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action) && action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                Log.d(TAG, "Receive:ACTION_ACL_CONNECTED");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        Log.d(TAG, "Device name:" + device.getName() + " Device addr:" + device.getAddress());
                    }

                }

            }

        }

    };

    /**
     * Link state reported to the listener; it is set from ConnectThread, WorkThread and the
     * handler thread alike.
     */
    private ConnectStatus mConnectStatus = ConnectStatus.IDLE;

    /**
     * Position in the outgoing handshake. IDLE waits for a queued payload, PREPAIRE has sent type
     * 1, and RUNNING sends the payload. FINISH has sent the payload and then sends type 3. A type
     * 4 reply or a refusal returns it to IDLE.
     */
    private WorkState mWorkState = WorkState.IDLE;
    /**
     * The payload currently in the handshake; it is kept until type 4 or a refusal clears it.
     */
    private byte[] mProcessingMessage = null;

    private enum WorkState {
        IDLE, PREPAIRE, RUNNING, FINISH
    }

    /**
     * Outgoing payloads in FIFO order; writers on any thread add to it under the manager's lock.
     */
    private List<byte[]> mMsgList = new ArrayList<byte[]>();

    /**
     * Later calls ignore the context argument and return the instance built by the first call.
     */
    public static MyBluetoothManager getInstance(Context context) {
        if (myBluetoothManager == null) {
            myBluetoothManager = new MyBluetoothManager(context);
        }

        return myBluetoothManager;
    }

    /**
     * Construction registers the ACL logger and starts listening at once, so a peer can connect
     * before any outgoing connection is made.
     */
    private MyBluetoothManager(Context context) {
        mContext = context;
        regBluetoothDeviceChangedReceiver();
        startListen();
    }

    private void regBluetoothConnectReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConstantValue.MY_BLUETOOTH_CONNECT_ACTION);

        mContext.registerReceiver(mReceiver, filter);
    }

    private void unregBluetoothConnectReceiver() {
        mContext.unregisterReceiver(mReceiver);
    }

    private void regBluetoothDeviceChangedReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);

        if (mContext == null) {
            Log.e(TAG, "MCONTEXT NULL");
        } else {
            mContext.registerReceiver(mDeviceConnectReceiver, filter);
        }
    }

    private ConnectStatus getConnectStatus() {
        return mConnectStatus;
    }

    /**
     * The listener is called on whichever thread changes the status, which may be a background
     * thread.
     */
    private void setConnectStatus(ConnectStatus status) {
        mConnectStatus = status;
        if (mConnecttionListener != null) {
            mConnecttionListener.onConnectionChanged(status);
        }
    }

    /**
     * CONNECTING is reported before the connect thread starts, so a FAILED status from that thread
     * always comes after it.
     */
    public void connectRemoteDevice(String remoteMac) {
        setConnectStatus(ConnectStatus.CONNECTING);
        startConnect(remoteMac);
    }

    public void setBluetoothListener(ConnectionListener listener) {
        mConnecttionListener = listener;
    }

    /**
     * Closing the previous attempt's socket makes its blocking connect fail, which keeps at most
     * one dial-out pending. A malformed address makes getRemoteDevice throw
     * IllegalArgumentException.
     */
    private void startConnect(String remoteMac) {
        if (mConnectThread != null) {
            mConnectThread.close();
        }

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice btDevice = btAdapter.getRemoteDevice(remoteMac);
        mConnectThread = new ConnectThread(btDevice, ConstantValue.gUUID);
        mConnectThread.start();
    }

    private void startListen() {
        new ListenThread().start();
    }

    /**
     * Starts the picker activity in a new task because the context may not be an activity, then
     * waits for its result broadcast through mReceiver.
     */
    public void scanDevice() {
        Intent intent = new Intent();
        intent.setClass(mContext, ConnectBluetoothActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);

        setConnectStatus(ConnectStatus.CONNECTING);
        regBluetoothConnectReceiver();
    }

    /**
     * Queues the payload first and kicks the handshake only when idle. A busy handshake picks the
     * payload up when it returns to IDLE after type 4 or a refusal.
     */
    public void writeMessage(byte[] message) {
        addMsg2List(message);
        if (mWorkState == WorkState.IDLE) {
            mHandler.sendEmptyMessage(MSG_WRITE_CMD_OBJECT);
        }
    }

    /**
     * Clearing mWorkThread before closing the old thread means the old thread's cleanup sees it is
     * no longer current, so it neither reports LOST nor restarts listening. A null socket just
     * stops the current worker.
     */
    private void startWorkThread(BluetoothSocket socket) {
        WorkThread oldThread = mWorkThread;
        mWorkThread = null;
        if (oldThread != null) {
            oldThread.close();
        }

        if (socket != null) {
            mWorkThread = new WorkThread(socket);
            mWorkThread.start();
        }
    }

    /**
     * Handles frame types that have no case of their own in readMessage; only type 6 has an
     * effect.
     */
    private void parserMessage(byte[] message, int messageType) {
        Log.d(TAG, "Start parse message : " + message.length);

        // Type 6 carries the payload after the 4-byte type field; acknowledge it with type 5
        if (messageType == 6) {
            // Example: a 14-byte body holds the 4-byte type and a 10-byte payload, so
            // reallyMessage gets the 10 bytes starting at index 4.
            byte[] reallyMessage = new byte[message.length - 4];
            System.arraycopy(message, 4, reallyMessage, 0, reallyMessage.length);
            // A second type 6 frame arriving before type 3 replaces the earlier payload.
            mReadMessage = reallyMessage;

            WCLog.i(TAG, "We have receiver the message.");
            byte[] resBody = addMessageType(5, getRespandResultByte(true));
            byte[] mesgBody = addMessageLength(resBody);
            writeMessageByWorkThread(mesgBody);
        }
    }

    /**
     * Dispatches one received frame body on the handler thread. Types 1, 3 and 6 are the receiving
     * side of the handshake and are answered with 2, 4 and 5. Types 2, 4 and 5 are the peer's
     * answers to this side's own handshake.
     */
    private void readMessage(byte[] message) {

        if (message == null) {
            Log.w(TAG, "Object is null");
            return;
        }

        // A body shorter than the type field is dropped, including the empty body of a zero-length
        // frame.
        if (message.length < 4) {
            Log.w(TAG, "Message too short: " + message.length);
            return;
        }

        int command = parseMessageType(message);
        WCLog.i(TAG, "Got command : " + command);

        switch (command) {
            case 1:
                byte[] resBody = addMessageType(2, getRespandResultByte(true));
                byte[] resMessage = addMessageLength(resBody);
                writeMessageByWorkThread(resMessage);
                break;
            case 2:
                // The result is the low bit of the byte after the type, so a bare type 2 frame
                // with no result byte counts as a refusal.
                boolean isSuccess = message.length > 4 && getRespandResult(message[4]);
                if (isSuccess) {
                    mHandler.sendEmptyMessage(MSG_WRITE_CMD_OBJECT);
                } else {
                    mHandler.sendEmptyMessage(MSG_READ_RESPONSE_FAILED);
                }
                break;

            case 3:
                byte[] responseBody = addMessageType(4, getRespandResultByte(true));
                byte[] writeMessage = addMessageLength(responseBody);
                // The type 4 reply goes out before delivery, so the peer's handshake completes
                // even if unpacking fails.
                writeMessageByWorkThread(writeMessage);

                // Delivers the stored payload with "&response=1" appended. With no earlier type 6
                // frame, mReadMessage is null and so is the argument.
                readCommandMesg(getMessageAndResponse(mReadMessage, true), true);
                mReadMessage = null;
                break;

            case 4:
                setWorkState(WorkState.IDLE);
                mProcessingMessage = null;
                // Type 4 ends this side's handshake, so the next queued payload starts.
                mHandler.sendEmptyMessage(MSG_WRITE_CMD_OBJECT);
                break;

            case 5:
                // Type 5 acknowledges the payload while mWorkState is FINISH, so this post sends
                // type 3.
                mHandler.sendEmptyMessage(MSG_WRITE_CMD_OBJECT);
                break;

            default:
                parserMessage(message, command);
                break;
        }

    }

    private void setWorkState(WorkState state) {
        Log.e(TAG, "change workstate:" + mWorkState + " to:" + state);
        mWorkState = state;
    }

    /**
     * Synchronized because writeMessage and sendData may run on any thread while the handler
     * thread removes entries.
     */
    private synchronized void addMsg2List(byte[] message) {
        mMsgList.add(message);
    }

    /**
     * Returns the oldest entry, or null when the list is empty.
     */
    private synchronized byte[] retriveMsgFromList() {
        return mMsgList.isEmpty() ? null : mMsgList.remove(0);
    }

    /**
     * Starts a handshake only when idle and a worker exists; with no worker the payload stays
     * queued. The type 1 frame carries only its type.
     */
    private void handleNewMessage() {
        if (mWorkState != WorkState.IDLE) {
            return;
        }

        if (mWorkThread == null) {
            Log.e(TAG, "mWorkThread === null");
            return;
        }

        mProcessingMessage = retriveMsgFromList();
        if (mProcessingMessage != null) {
            setWorkState(WorkState.PREPAIRE);
            WCLog.i(TAG, "Start transfer message!");
            byte[] msgBody = addMessageType(1, null);
            byte[] msg = addMessageLength(msgBody);
            writeMessageByWorkThread(msg);
        } else {
            Log.e(TAG, "mProcessingMessage === null");
        }

    }

    /**
     * Runs after the peer accepts type 1; the extra post moves on to RUNNING without waiting for
     * input.
     */
    private void prepairTransferMessage() {
        setWorkState(WorkState.RUNNING);
        mHandler.sendEmptyMessage(MSG_WRITE_CMD_OBJECT);
    }

    /**
     * Sends the whole payload as one type 6 frame and reports TRANSFER_END, because nothing is
     * split across frames.
     */
    private TransferState transferMessage() throws IOException {

        TransferState state = TransferState.TRANSFER_END;
        if (mProcessingMessage == null) {
            return state;
        }

        byte[] messageBody = addMessageType(6, mProcessingMessage);
        byte[] message = addMessageLength(messageBody);

        writeMessageByWorkThread(message);

        return state;

    }

    /**
     * After a send it waits in FINISH for the peer's type 5 instead of posting. It posts at once
     * only when the payload is missing or the send throws, and that post sends type 3.
     */
    private void runTransferMessage() {
        if (mProcessingMessage != null) {
            try {
                TransferState state = transferMessage();
                if (state == TransferState.TRANSFER_END) {
                    setWorkState(WorkState.FINISH);
                }

            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "Transfer file error:" + e.getMessage());

                setWorkState(WorkState.FINISH);
                mHandler.sendEmptyMessage(MSG_WRITE_CMD_OBJECT);
            }

        } else {
            setWorkState(WorkState.FINISH);
            mHandler.sendEmptyMessage(MSG_WRITE_CMD_OBJECT);
        }

    }

    /**
     * Tells the peer that the payload is complete; the peer's type 4 reply returns the state to
     * IDLE.
     */
    private void finishTransferMessage() {
        byte[] messageBody = addMessageType(3, null);
        byte[] message = addMessageLength(messageBody);
        writeMessageByWorkThread(message);
    }

    /**
     * Advances the outgoing handshake one step per MSG_WRITE_CMD_OBJECT. Each step either writes
     * one frame and waits for a reply, or posts itself again.
     */
    private void handleMsgList() {
        switch (mWorkState) {
            case IDLE:
                handleNewMessage();
                break;

            case PREPAIRE:
                prepairTransferMessage();
                break;

            case RUNNING:
                runTransferMessage();
                break;
            case FINISH:
                finishTransferMessage();
                break;
        }
    }

    /**
     * Writes synchronously on the calling thread; with no worker the frame is dropped without
     * notice.
     */
    private void writeMessageByWorkThread(byte[] msg) {
        if (mWorkThread != null) {
            mWorkThread.write(msg);
        }
    }

    /**
     * Names the file after the current millisecond under BLUETOOTH_DIRECTORY, as "<millis>.tmp",
     * and retries until no file exists at that path. Two calls in the same millisecond get the
     * same path unless the first file has been created in between.
     */
    private String getUniqueTmpPath() {
        StringBuilder path = null;
        long time = 0;
        File file = null;

        while (true) {
            time = System.currentTimeMillis();
            path = new StringBuilder(BLUETOOTH_DIRECTORY).append(File.separator).append(time)
                    .append(".tmp");
            file = new File(path.toString());

            if (!file.exists()) {
                break;
            }
        }

        return path.toString();
    }

    /**
     * Returns the path already assigned to id, or assigns a fresh temp path; an empty stored path
     * is replaced as well.
     */
    private synchronized String getFilePathFromMap(long id) {
        String path = mWrittingFileMap.get(id);

        if (TextUtils.isEmpty(path)) {
            path = getUniqueTmpPath();
            mWrittingFileMap.put(id, path);
        }

        return path;
    }

    private synchronized void removeFilePathInMap(long id) {
        mWrittingFileMap.delete(id);
    }

    /**
     * Accepts one incoming connection, hands it to a new WorkThread and closes the server socket.
     * The WorkThread's cleanup starts a fresh ListenThread when that connection ends.
     */
    private class ListenThread extends Thread {
        BluetoothServerSocket mServerSocket = null;

        public ListenThread() {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter == null) {
                Log.e(TAG, "Not found bluetooth device.");
            } else {
                try {
                    // Registered in the constructor on the caller's thread, under the thread's
                    // default name and the shared gUUID. On failure mServerSocket stays null and
                    // run does nothing.
                    mServerSocket = btAdapter.listenUsingRfcommWithServiceRecord(
                            this.getName(), ConstantValue.gUUID);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        public void run() {
            Log.d(TAG, "run listen thread...");
            setName(ListenThread.class.getSimpleName());

            if (mServerSocket != null) {
                try {
                    // Blocks until a peer connects or the server socket fails.
                    BluetoothSocket socket = mServerSocket.accept();
                    Log.d(TAG, "accept the server connect...");
                    startWorkThread(socket);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "accept server socket error:" + e.getMessage());
                }
                try {
                    mServerSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }

    }

    /**
     * Dials the peer chosen in the picker using the shared gUUID. Success hands the socket to a
     * WorkThread, and failure reports FAILED.
     */
    private class ConnectThread extends Thread {

        private BluetoothSocket mSocket;

        public ConnectThread(BluetoothDevice btDevice, UUID uuid) {
            try {
                mSocket = btDevice.createRfcommSocketToServiceRecord(uuid);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            Log.d(TAG, "run connect thread");
            setName(ConnectThread.class.getSimpleName());
            if (mSocket == null) {
                Log.e(TAG, "Socket was null!");
                setConnectStatus(ConnectStatus.FAILED);
                return;
            }

            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            // A discovery in progress slows an RFCOMM connect, so it is cancelled first.
            btAdapter.cancelDiscovery();
            try {
                mSocket.connect();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "Connect socket failed:" + e.getMessage());

                try {
                    mSocket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                setConnectStatus(ConnectStatus.FAILED);
                return;
            }

            // Replaces any current worker, including one serving an accepted incoming connection.
            startWorkThread(mSocket);
        }

        public void close() {
            closeScoket(mSocket);
        }

    }

    public void closeScoket(BluetoothSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "CLOSE_SOCKET Exception:" + e.getMessage());
            }

        }
    }

    /**
     * Owns the open socket. Its run method reads frames until an error or a close, and write sends
     * frames for the handler thread.
     */
    private class WorkThread extends Thread {

        private final BluetoothSocket mSocket;
        private InputStream mInputStream;
        private OutputStream mOutputStream;
        /**
         * Set when the socket or its streams are unavailable; run then reports FAILED without
         * reading.
         */
        private boolean mIsConnectFailed = false;

        public WorkThread(BluetoothSocket socket) {
            Log.d(TAG, "Will Connected to socket");
            mSocket = socket;

            if (mSocket == null) {
                Log.e(TAG, "socket is null!");
                mIsConnectFailed = true;
            } else {
                try {
                    mInputStream = mSocket.getInputStream();
                    mOutputStream = mSocket.getOutputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "get input/output stream failed:" + e.getMessage());
                    mIsConnectFailed = true;
                }

            }

        }

        @Override
        public void run() {
            Log.d(TAG, "run connected thread");
            setName(WorkThread.class.getSimpleName());

            // Resetting to IDLE lets the next MSG_WRITE_CMD_OBJECT start a new handshake, even if
            // an earlier link dropped mid-transfer.
            setWorkState(WorkState.IDLE);
            setConnectStatus(ConnectStatus.CONNECTED);

            if (!mIsConnectFailed) {
                // Kept after the link drops, so getRemoteAddress reports the last peer.
                mConnectMac = mSocket.getRemoteDevice().getAddress();

                Log.d(TAG, "wait for reading object");
                int readLength;
                byte[] messageBody;

                // Each frame is a 4-byte length header followed by the message body
                while (true) {
                    messageBody = null;
                    try {
                        byte[] headerByte = new byte[4];
                        int messageLength = 0;

                        // A single read() may return fewer than 4 header bytes, so reading
                        // continues until all 4 have arrived.
                        readLength = 0;
                        while (readLength < 4) {
                            int headerCount = mInputStream.read(headerByte, readLength, 4 - readLength);
                            if (headerCount < 0) {
                                throw new IOException("Stream ended while reading message header");
                            }
                            readLength += headerCount;
                        }
                        WCLog.d("headerByte[0] = " + headerByte[0]);
                        WCLog.d("headerByte[1] = " + headerByte[1]);
                        WCLog.d("headerByte[2] = " + headerByte[2]);
                        WCLog.d("headerByte[3] = " + headerByte[3]);
                        // The header holds the body length, as written by addMessageLength on the
                        // sending side.
                        messageLength = DataFormatUtil.byte2int(headerByte);
                        WCLog.d("messageLength = " + messageLength);
                        int availableLenth = mInputStream.available();
                        // A negative length cannot be honoured, so the bytes already available are
                        // read and thrown away before the next header is read.
                        if (messageLength < 0) {
                            messageLength = availableLenth;
                            byte[] messageBody1 = new byte[messageLength];
                            mInputStream.read(messageBody1);
                            continue;
                        }

                        // The body buffer grows with the bytes actually received, not with the header value
                        int chunkSize = Math.max(1, Math.min(messageLength, BUF_SIZE));
                        byte[] chunk = new byte[chunkSize];
                        ByteArrayOutputStream bodyStream = new ByteArrayOutputStream(chunkSize);
                        while (messageLength > 0) {
                            int count = mInputStream.read(chunk, 0, Math.min(messageLength, chunkSize));
                            if (count < 0) {
                                throw new IOException("Stream ended while reading message body");
                            }
                            bodyStream.write(chunk, 0, count);
                            messageLength = messageLength - count;
                        }
                        messageBody = bodyStream.toByteArray();
                        readLength = messageBody.length;
                        WCLog.d("messageLength = " + messageLength);
                        WCLog.i(TAG, "Read message length : " + readLength);
                    } catch (OptionalDataException ode) {
                        ode.printStackTrace();
                        Log.e(TAG, "OptionalDataException:" + ode.getMessage());
                        break;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        Log.e(TAG, "IOException:" + ioe.getMessage());
                        break;
                    }

                    // Each body goes to the handler thread in arrival order, where readMessage
                    // interprets it.
                    if (messageBody != null) {
                        mHandler.obtainMessage(MSG_READ_CMD_OBJECT, messageBody).sendToTarget();
                    }

                }

            } else {
                Log.e(TAG, "Connected failed!");
                setConnectStatus(ConnectStatus.FAILED);

                return;
            }

            // This is reached only when the read loop breaks on an error or a close, and cleanup
            // finishes by reporting LOST and listening again if this is still the current worker.
            if (mOutputStream != null) {
                try {
                    mOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (mInputStream != null) {
                try {
                    mInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            mOutputStream = null;
            mInputStream = null;

            if (mSocket != null) {
                try {
                    mSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Only the current worker reports LOST and listens again; a worker replaced by
            // startWorkThread exits quietly.
            if (mWorkThread == this) {
                setConnectStatus(ConnectStatus.LOST);
                startListen();
            }

        }

        /**
         * Called on the handler thread while run reads on this one. Write failures are logged and
         * not reported to the caller.
         */
        public void write(byte[] message) {
            WCLog.d(TAG, "Write message length : " + message.length);
            if (mOutputStream != null && message != null) {
                try {
                    mOutputStream.write(message);
                    mOutputStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    WCLog.e(TAG, "Write Object failed:" + e.getMessage());
                }

            }
        }

        /**
         * Closing the streams and the socket makes a blocked read in run throw, which ends the
         * loop and runs its cleanup.
         */
        public void close() {
            if (mInputStream != null) {
                try {
                    mInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (mOutputStream != null) {
                try {
                    mOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            mOutputStream = null;
            mInputStream = null;
            closeScoket(mSocket);
        }

    }

    /**
     * Packs the item through PackManager and queues it; true means the item was queued, not that
     * the peer received it. Returns false when the item is null, no ConntectService instance
     * exists or packing yields null.
     */
    public boolean sendData(PackManager.PackItem item)  {

        if (item == null || ConntectService.getInstance() == null) {
            return false;
        }

        byte[] testByte = PackManager.getInstance(ConntectService.getInstance()).packToBT(item);
        WCLog.i(TAG, "Send data start!");
        if (testByte != null) {
            writeMessage(testByte);
            return true;
        }
        return false;
    }

    /**
     * Appends "&response=" and then "1" or "0" to message, in UTF-8. Example: "a=b" with success
     * becomes "a=b&response=1", 3 + 1 + 8 + 1 + 1 = 14 bytes. A null message gives null.
     */
    private byte[] getMessageAndResponse(byte[] message, boolean success) {

        byte[] andSign = null;
        byte[] response = null;
        byte[] equality = null;
        byte[] successbytes = null;
        byte[] msg = null;

        try {
            andSign = "&".getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            response = "response".getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            equality = "=".getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            if (success) {
                successbytes = "1".getBytes("UTF-8");
            } else {
                successbytes = "0".getBytes("UTF-8");
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (response != null && equality != null && successbytes != null && andSign != null
                && message != null) {
            msg = new byte[message.length + andSign.length + response.length + equality.length
                    + successbytes.length];
            System.arraycopy(message, 0, msg, 0, message.length);
            System.arraycopy(andSign, 0, msg, message.length, andSign.length);
            System.arraycopy(response, 0, msg, message.length + andSign.length, response.length);
            System.arraycopy(equality, 0, msg, response.length + message.length + andSign.length,
                    equality.length);
            System.arraycopy(successbytes, 0, msg, response.length + equality.length + message.length
                    + andSign.length, successbytes.length);
        }

        return msg;

    }

    /**
     * Puts the type bytes from DataFormatUtil.int2byte before the message; a null message yields
     * the type bytes alone.
     */
    private byte[] addMessageType(int messageType, byte[] message) {
        byte[] total;

        if (message == null) {
            total = DataFormatUtil.int2byte(messageType);
        } else {
            int messageLength = message.length;

            byte[] typeByte = DataFormatUtil.int2byte(messageType);
            total = new byte[typeByte.length + messageLength];
            System.arraycopy(typeByte, 0, total, 0, typeByte.length);
            System.arraycopy(message, 0, total, typeByte.length, messageLength);
        }

        return total;
    }

    /**
     * Puts the body length before the body, which is the header that WorkThread.run reads. A null
     * body gives null.
     */
    private byte[] addMessageLength(byte[] message) {
        byte[] total;

        if (message == null) {
            total = null;
        } else {
            int messageLength = message.length;

            byte[] lengthByte = DataFormatUtil.int2byte(messageLength);
            total = new byte[lengthByte.length + messageLength];
            System.arraycopy(lengthByte, 0, total, 0, lengthByte.length);
            System.arraycopy(message, 0, total, lengthByte.length, messageLength);
        }

        return total;
    }

    /**
     * Reads the first 4 bytes as the type; readMessage has already checked that at least 4 bytes
     * are present.
     */
    private int parseMessageType(byte[] message) {
        int result;

        if (message == null) {
            result = -1;
        } else {
            byte[] messageType = {message[0], message[1], message[2], message[3]};

            result = DataFormatUtil.byte2int(messageType);
        }

        return result;
    }

    private byte[] getRespandResultByte(boolean success) {

        byte[] result = new byte[1];

        if (success) {
            result[0] = 1;
        } else {
            result[0] = 0;
        }

        return result;
    }

    /**
     * Only the lowest bit counts: 1 and 3 mean success, while 0 and 2 mean failure.
     */
    private boolean getRespandResult(byte resultbyte) {

        boolean result;

        result = ((resultbyte & 0x1) == 1);

        return result;
    }

    /**
     * Unpacks the delivered payload and passes it on as received data. Nothing happens when no
     * ConntectService instance exists or unpacking yields null.
     */
    private void readCommandMesg(byte[] msg, boolean isReceiver) {
        if (ConntectService.getInstance() != null) {
            PackManager.PackItem packItem = PackManager.getInstance(ConntectService.getInstance()).unpackFromBT(msg, isReceiver);
            if (packItem != null) {
                ConntectService.getInstance().receiveData(packItem, isReceiver);
            }
        }
    }

    /**
     * True only from a WorkThread's start until the next status change; CONNECTING, LOST and every
     * other status read as false.
     */
    public boolean isBTConnected() {
        return (mConnectStatus == ConnectStatus.CONNECTED);
    }

    public String getRemoteAddress() {
        return mConnectMac;
    }

    /**
     * The worker's cleanup still finds itself current, so it reports LOST and starts listening
     * again.
     */
    public void closeBluetoothThread() {
        if (mWorkThread != null) {
            mWorkThread.close();
        }
    }
}
