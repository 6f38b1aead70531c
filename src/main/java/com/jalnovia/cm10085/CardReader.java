/*
 * Reads an identity card through one of three drivers picked when the reader is built: NFC for
 * type 0, OTG for type 2, and the Bluetooth client for any other type. Each driver points its
 * client at the host and port from Sdk. Each driver either returns a filled IdCard or throws an
 * Exception whose message is the text shown to the user. Results reach the CardListener as Message
 * codes handled by ResultHandler. The executor, running flag and generation counter are shared
 * with ReadTask, which runs the reads and decides which results are still wanted.
 */
package com.jalnovia.cm10085;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Message;

import com.jalnovia.cm10085.bean.IdCard;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.reader.ReaderServerInfo;
import com.renletro.reader.ReaderLog;
import reader.bluetooth.BluetoothCardReader;
import reader.nfc.NfcCardReader;
import reader.otg.OtgCardReader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CardReader {
    /**
     * The driver chosen in the constructor; every read and prepare call goes through it.
     */
    CardDriver reader;
    Activity activity;
    CardListener listener;

    ExecutorService executor;
    /**
     * ReadTask sets this true for the length of one read and false in its finally block.
     */
    boolean running;
    ResultHandler handler;
    /**
     * A ReadTask copies this value when it is created and posts its result only if the value is
     * unchanged when its read ends; a successful read increments it, so any other task holding the
     * same value drops its result.
     */
    int generation;
    /**
     * Final, so both constructor branches assign it; it is null for every type except 0.
     */
    final NfcAdapter nfcAdapter;

    /**
     * Written by each ReadTask; it is thread CPU time in milliseconds, not wall time, so time
     * spent blocked on I/O is not counted.
     */
    static long lastReadCost;

    /**
     * readCard returns a card or throws; ReadTask passes the thrown message to the listener as the
     * error text.
     */
    public static interface CardDriver {
        public IdCard readCard(Intent intent) throws Exception;

        public void prepare() throws Exception;
    }

    public static interface CardListener {
        public void onCardRead(IdCard card);

        public void onError(String error);

        public void onErrorCode(int errorCode);
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the creating thread, so
     * CardReader must be built on a looper thread, and listener callbacks run on that thread.
     * Codes: 1 carries an IdCard in obj, -1 an error text in obj, -10000 a numeric code in arg1,
     * and 20000002 a numeric code as text in obj.
     */
    public static final class ResultHandler extends Handler {
        CardReader owner;

        ResultHandler(CardReader owner) {
            this.owner = owner;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                IdCard c = (IdCard) msg.obj;
                owner.listener.onCardRead(c);
            } else if (msg.what == -1) {
                try {
                    // ReadTask sends ex.getMessage(), which can be null; toString then throws, and
                    // the catch falls back to the generic retry text.
                    owner.listener.onError(msg.obj.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    owner.listener.onError("读取失败，请重试");
                }
            } else if (msg.what == -10000) {
                owner.listener.onErrorCode(msg.arg1);
            } else if (msg.what == 20000002) {
                try {
                    // A non-numeric obj, for example "abc", is only logged, and the listener is
                    // not called.
                    owner.listener.onErrorCode(Integer.valueOf(msg.obj.toString()));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Checked NFC exceptions are thrown from here without a throws clause; callers must catch
     * Exception to see NfcUnavailableException or NfcDisabledException.
     */
    CardReader(Activity context, int type, CardListener listener) {
        try {
            activity = context;
            handler = new ResultHandler(this);
            this.listener = listener;
            if (type == 0) {//NFC方式
                // The NFC driver is built, and reads Sdk's host and port, before the adapter is
                // checked, so its own failures surface first.
                reader = new NfcCardDriver(context, handler);
                nfcAdapter = NfcAdapter.getDefaultAdapter(context);
                if (nfcAdapter == null) {
                    throw new NfcUnavailableException();
                }
                if (!nfcAdapter.isEnabled()) {
                    throw new NfcDisabledException();
                }
            } else {
                nfcAdapter = null;
                if (2 == type) {//OTG 方式
                    reader = new OtgCardDriver(context, handler);
                } else {//蓝牙方式
                    reader = new NetCardDriver(context, handler);
                }
            }
            // A single worker thread means queued reads run one at a time in submission order; it
            // is only created if every step above succeeded.
            executor = Executors.newSingleThreadExecutor();
        } catch (Throwable e) {
            // Writing throw in front of the call satisfies the compiler, since rethrow itself
            // never returns normally.
            throw rethrow(e);
        }
    }

    // 不声明受检异常而原样抛出
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable, checked or not, is thrown unchanged
        // and unwrapped.
        throw (T) thrown;
    }

    final class NfcUnavailableException extends Exception {
    }

    final class NfcDisabledException extends Exception {
    }

    public final class NfcCardDriver implements CardDriver {
        Context context;
        NfcCardReader client;

        public void prepare() {
        }

        public NfcCardDriver(Context context, Handler handler) {
            this.context = context;
            client = new NfcCardReader(handler, context);
            String host = Sdk.getHost();
            // A non-numeric port throws NumberFormatException here, which the CardReader
            // constructor rethrows as is.
            int port = Integer.valueOf(Sdk.getPort());
            // Clearing first leaves the configured host as the only preferred server.
            client.serverConfig.preferServers().clear();
            client.host = host;
            client.port = port;
            ReaderLog.writeLog("NFC SERVER:" + host + ":" + port);
            client.serverConfig.preferServer(new ReaderServerInfo().host(host).port(port));
            client.serverConfig.preferServer(new ReaderServerInfo().host(host).port(port));
            // The host is encoded with the platform default charset.
            client.nfcReader.setServer(host.getBytes(), port);
        }

        @Override
        public IdCard readCard(Intent intent) throws Exception {
            IdentityCardZ z = client.readIdCard(intent);

            // A result with code 0 but a null card number also fails; since 0 matches no branch
            // below, it gets the generic retry message.
            if (z.resCode != 0 || z.cardNo == null) {
                int code = z.resCode;
                String message;
                // Error texts by code: -1 no reader device found, -3 network error, -4 or -8 place
                // the card in the reading area, -9 or -11 could not connect to the server, -12
                // server busy, and any other code asks to retry.
                if (code == -1)
                    message = "没有找到识别设备";
                else if (code == -3)
                    message = "网络错误";
                else if (code == -4 || code == -8)
                    message = "请将身份证放置在读取区域";
                else if (code == -9 || code == -11)
                    message = "连接服务器失败";
                else if (code == -12)
                    message = "服务器繁忙";
                else
                    message = "读取失败，请重试";

                throw new Exception(message);
            }


            // Every text field is trimmed, so each must be non-null here; avatar and the signature
            // fields are copied unchanged.
            IdCard card = new IdCard();
            card.setCardNo(z.cardNo.trim());
            card.setName(z.name.trim());
            card.setSex(z.sex.trim());
            card.setEthnicity(z.ethnicity.trim());
            card.setBirth(z.birth.trim());
            card.setPeriod(z.period.trim());
            card.setAuthority(z.authority.trim());
            card.setAddress(z.address.trim());
            card.setAvatar(z.avatar);

            card.setDn(z.dn);
            card.setUuid(z.UUID);
            card.setTimeTag(z.timeTag);
            card.setSignStr(z.nfcSignature);

            return card;

        }
    }

    final class OtgCardDriver implements CardDriver {
        Context context;
        OtgCardReader client;

        public OtgCardDriver(Context context, Handler handler) {
            this.context = context;
            client = new OtgCardReader(handler, context);
            String host = Sdk.getHost();
            int port = Integer.valueOf(Sdk.getPort());
            client.host = host;
            client.port = port;
            client.serverConfig.preferServers().clear();
            client.serverConfig.host(host);
            client.serverConfig.port(port);
            client.serverConfig.preferServer(new ReaderServerInfo().host(host).port(port));
            client.serverConfig.preferServer(new ReaderServerInfo().host(host).port(port));
            // The return makes sure only one of manager and readerManager receives the server
            // list, chosen by useManager.
            if (client.useManager) {
                client.manager.setManagerInfo(client.serverConfig.preferServers());
                return;
            }
            client.readerManager.setServers(client.serverConfig.preferServers());
        }

        @Override
        public IdCard readCard(Intent intent) throws Exception {
            // The intent is ignored; the OTG client reads from the attached USB device.
            IdentityCardZ z = client.readCard();

            // Only resCode is checked here, not the card number as in the NFC driver.
            if (z.resCode == 0) {
                IdCard card = new IdCard();
                card.setCardNo(z.cardNo.trim());
                card.setName(z.name.trim());
                card.setSex(z.sex.trim());
                card.setEthnicity(z.ethnicity.trim());
                card.setBirth(z.birth.trim());
                card.setPeriod(z.period.trim());
                card.setAuthority(z.authority.trim());
                card.setAddress(z.address.trim());
                card.setAvatar(z.avatar);

                card.setDn(z.dn);
                card.setUuid(z.UUID);
                card.setTimeTag(z.timeTag);
                card.setSignStr(z.nfcSignature);

                return card;
            }

            // Same code-to-message mapping as the NFC driver.
            int code = z.resCode;
            String message;
            if (code == -1)
                message = "没有找到识别设备";
            else if (code == -3)
                message = "网络错误";
            else if (code == -4 || code == -8)
                message = "请将身份证放置在读取区域";
            else if (code == -9 || code == -11)
                message = "连接服务器失败";
            else if (code == -12)
                message = "服务器繁忙";
            else
                message = "读取失败，请重试";

            throw new Exception(message);
        }

        @Override
        public void prepare() throws Exception {
            boolean registered;
            if (client.useManager) {
                // Both the open call and the power-on call report success as 0; registered is
                // stored on the client before the failure is thrown.
                registered = client.manager.openReader() == 0;
            } else {
                registered = client.readerManager.cardPowerOn() == 0;
            }
            client.registered = registered;

            System.out.println("OTG注册结果:" + Boolean.toString(registered));
            if (!registered)
                throw new Exception("请确认USB设备已经连接且授权");
        }
    }

    final class NetCardDriver implements CardDriver {
        Context context;
        BluetoothCardReader client;

        public void prepare() {
        }

        public NetCardDriver(Context context, Handler handler) {
            this.context = context;
            client = new BluetoothCardReader(handler, context);
            String host = Sdk.getHost();
            int port = Integer.valueOf(Sdk.getPort());
            client.serverConfig.preferServers().clear();
            client.serverConfig.host(host);
            client.serverConfig.port(port);
            client.serverConfig.preferServer(new ReaderServerInfo().host(host).port(port));
            client.serverConfig.preferServer(new ReaderServerInfo().host(host).port(port));
            client.readerManager.setServers(client.serverConfig.preferServers());
        }

        @Override
        public IdCard readCard(Intent intent) throws Exception {
            // Every read connects to the current device address and always closes in finally, so no
            // connection outlives one read.
            try {
                //连接阅读器
                String deviceAddress = Sdk.getDeviceAddress();
                // The address is read from Sdk on every call, so a changed device is picked up by
                // the next read.
                int ret = client.readerManager.connectDevice(deviceAddress);
                if (ret != 0) {
                    client.connected = false;
                    client.reportError(ret);
                } else {
                    client.deviceAddress = deviceAddress;
                    client.connected = true;
                }
                System.out.println("连接阅读器结果:" + ret);
                boolean success = ret == 0;
                // A failed connect throws here, and the finally block still runs, so the reader is
                // closed even then.
                if (!success)
                    throw new Exception("蓝牙设备连接失败");

                IdentityCardZ z = client.readCard();

                // The checks are separate ifs rather than else-ifs, but the codes do not overlap,
                // so at most one replaces the default; for example, -9 yields the server
                // connection message.
                if (z.resCode != 0) {
                    int code = z.resCode;
                    String message = "读取失败，请重试";
                    if (code == -1)
                        message = "没有找到识别设备";

                    if (code == -3)
                        message = "网络错误";

                    if (code == -4 || code == -8)
                        message = "请将身份证放置在读取区域";

                    if (code == -9 || code == -11)
                        message = "连接服务器失败";

                    if (code == -12)
                        message = "服务器繁忙";

                    throw new Exception(message);
                }

                IdCard card = new IdCard();
                card.setCardNo(z.cardNo.trim());
                card.setName(z.name.trim());
                card.setSex(z.sex.trim());
                card.setEthnicity(z.ethnicity.trim());
                card.setBirth(z.birth.trim());
                card.setPeriod(z.period.trim());
                card.setAuthority(z.authority.trim());
                card.setAddress(z.address.trim());
                card.setAvatar(z.avatar);

                card.setDn(z.dn);
                card.setUuid(z.UUID);
                card.setTimeTag(z.timeTag);
                card.setSignStr(z.nfcSignature);

                return card;
            } finally {
                //关闭阅读器
                client.stopReading();
                client.closeReader();
            }
        }

    }
}
