/*
 * Drives a connected card reader through an identity card read and turns the returned data into an
 * IdentityCardZ for the listener; it also offers reader queries, SIM card power and APDU transfer.
 * readId runs driverReaderId on a worker thread and waits up to a timeout. driverReaderId checks
 * the reader, picks servers, and calls doReadId in a loop governed by the retry policy. doReadId
 * starts a TransactionThread per attempt, blocks on readLock, then takes the thread's result code
 * and server delay. idReturned decrypts and parses a returned packet with the key parsed from
 * ManagerInfo at construction.
 */
package com.renletro.reader;

import android.util.Base64;
import android.util.Log;

import com.renletro.card.CardTextUtil;
import com.renletro.codec.ApduCodec;
import com.renletro.common.HexUtils;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.packet.Packet;
import com.renletro.util.CardDecryptor;
import com.renletro.util.HexUtil;
import com.renletro.util.IdCardParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadIDCardDriver {

	public static final int DRIVER_VERSION 		= 1;
	
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ_ID		= 2;
	public static final int MESSAGE_STATE_NETWORK = 3;
	public static final int MESSAGE_READ_IMAGE  = 4;
	public static final int MESSAGE_READER_STATE	= 5;
	public static final int MESSAGE_READ_INFO = 6;
	
	public static final int STATE_READER_NONE       = 0;
    public static final int STATE_READER_START      = 1;
    public static final int STATE_READER_CONNECTING = 2;
    public static final int STATE_READER_CONNECTED  = 3;

    public static final int STATE_NET_NONE          = 4;
    public static final int STATE_NET_CONNECTING    = 5;
    public static final int STATE_NET_CONNECTED     = 6;

    public static final int STATE_READER_TRANSFORMING     = 7;
    public static final int STATE_NET_TRANSFORMING     = 8;
	public static final int STATE_READ_ID			= 4;
    public static final int STATE_OPEN_ID           = 10;
    public static final int STATE_OPEN_ID_SAM       = 11;
    public static final int STATE_AUTH_ID           = 12;
    public static final int STATE_AUTH_ID_SAM       = 13;
    public static final int STATE_READ_INFO         = 14;
    public static final int STATE_READ_INFO_SAM         = 15;
    public static final int STATE_READ_INFO_SUCCESS         = 16;
	
	
	public static final int ERR_NO_READER			= -1;
	public static final int ERR_READER_BUSY		    = -2;
	public static final int ERR_NET_ERROR			= -3;
	public static final int ERR_NO_ID				= -4;
	public static final int ERR_SAM_ERROR			= -5;
	public static final int ERR_READER_ERROR		= -6;
	public static final int ERR_AGAIN				= -7;
	public static final int ERR_READER_OPENID		= -8;

    public static final int ERR_NET_CONNECT		= -9;
    public static final int ERR_NET_NOSERVER		= -10;
    public static final int ERR_NET_AUTHFAIL		= -11;
    public static final int ERR_READER_INVALIDSN       = -12;

	public static final byte CMD_RF_RESET_ID    = (byte)0x92;
	public static final byte CMD_RF_OPEN_ID 	= (byte)0x90;
	public static final byte CMD_RF_CLOSE_ID 	= (byte)0x91;	
	public static final byte CMD_RF_READ_6002	= (byte)0xA0;			
	public static final byte CMD_RF_READ_6011	= (byte)0xA1;		
	public static final byte CMD_RF_READ_6012	= (byte)0xA2;		
	public static final byte CMD_RF_READ_6013	= (byte)0xA3;	
	public static final byte CMD_RF_INT_AUTH    = (byte)0xA4;		
	public static final byte CMD_RF_EXT_AUTH    = (byte)0xA5;			
	public static final byte CMD_RF_RANDOM		= (byte)0xA6;		
	public static final byte CMD_RF_READ_6031	= (byte)0xA7;		
	public static final byte CMD_RF_ID_NAME		= (byte)0xF0;			
	public static final byte CMD_RF_ID_IMAGE	= (byte)0xF1;		
	public static final byte CMD_RF_ID_RESPONSE	= (byte)0xF2;		
    public static final byte CMD_RF_ID_RESPONSE_DX	= (byte)0xF3;
    public static final byte CMD_RF_ID_RESPONSE_YD	= (byte)0xF4;

    public static final byte CMD_READ_END = (byte)0xFF;

    public static final byte CRC_RF_ANDROID    = (byte)0x10;
	
	public static final int READER_CHANNEL_ID	= 1;
	public static final int READER_CHANNEL_CARD	= 2;
	public static final int READER_CHANNEL_UNKNOWN	= 3;

	static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	public int reader_channel = READER_CHANNEL_UNKNOWN;
    public String dianxinData = "";
	
	private ReaderDevice reader = null;

	ReaderStateAdapter stateAdapter;
	IdCardListener listener;

    private RetryPolicy retryPolicy;

    ReaderManagerService managerService;
    ManagerInfo managerInfo;
	
	/**
	 * doReadId waits on this with no timeout, so an attempt only returns once something notifies
	 * it, normally the transaction thread it started, or the wait is interrupted.
	 */
	Object readLock = new Object();
	private Object idLock = new Object();

	/**
	 * Set to -1 at the start of each readId and overwritten from the transaction thread after each
	 * attempt, so -1 reaches the listener when no attempt ran.
	 */
	long netDelay = 0;

	boolean stopped = false;
	
	/**
	 * managerInfo must be assigned before init(), which hands it to the shared
	 * ReaderManagerService; the key is then parsed from hex into authKey for idReturned, and the
	 * device gets the same state adapter so its state changes reach the caller.
	 */
	public ReadIDCardDriver(IdCardListener listener, ReaderStateAdapter adapter, RetryPolicy retryPolicy,
                            ManagerInfo managedBy, ReaderDevice device) {
		this.listener = listener;
		this.stateAdapter = adapter;
        this.retryPolicy = retryPolicy;
        this.managerInfo = managedBy;
        init();
		authKey = HexUtil.parseHex(managedBy.key());
		reader = device;
		reader.setStateAdapter(stateAdapter);
	}

	/**
	 * Reads hex digit pairs while skipping spaces, and a lone digit left at the end is parsed by
	 * itself. For "0A 1B3": "0A" gives 10, the space is skipped, "1B" gives 27 and the final "3"
	 * gives 3, so the result is {10, 27, 3}. A non-hex character throws NumberFormatException.
	 */
	private static byte[] convertKey(String key) {
		char[] keyarr = key.toCharArray();
		String tmp = "";
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for(int i=0; i<keyarr.length; i++) {
			char c = keyarr[i];
			if(c != ' ') {
				tmp += c;
				if(tmp.length() == 2 || i == (keyarr.length - 1)) {
					//把十六进制字符串 解析为整数
					int value = Integer.parseInt(tmp, 16);
					bos.write(value);
					tmp = "";
				}
			}
		}
		return bos.toByteArray();
	}
	
	/**
	 * Gives 16 characters in the default time zone that readIDPrepare appends to the serial before
	 * hex parsing, so the even length keeps the hex pairs aligned; the pattern's second MM repeats
	 * the month at the end.
	 */
	public static String getTime()  
	{  
		SimpleDateFormat tempDate = new SimpleDateFormat("yyyyMMddHHmmssMM",  Locale.getDefault());  
		return tempDate.format(new java.util.Date());  
	} 

    public void setManagerInfo(List readerServerInfos) {

        managerService.setServers(readerServerInfos);
    }
	
	/**
	 * setManagerInfo points the shared service at this driver's settings and its result is kept as
	 * managerService; the adapter, if any, is then told the reader and network both start in their
	 * none states.
	 */
	private void init(){
        managerService = ReaderManagerService.getManager().setManagerInfo(managerInfo);

        if(stateAdapter != null) {
			stateAdapter.stateChanged(STATE_READER_NONE);
			stateAdapter.stateChanged(STATE_NET_NONE);
		}
	}
	
	/*
	 * 蓝牙连接
	 */
	public int openReader() {
		if(reader == null) {
			return ERR_READER_BUSY;
		}

        // The ID channel and the connection are closed in separate try blocks, so a failure
        // closing one still lets the other close and the reopen go ahead; the adapter is set again
        // before open so states raised during the open reach it.
        try {
            reader.closeId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        reader.setStateAdapter(stateAdapter);
		return reader.open();
	}

	public int openReader(String address) {
		if(reader == null) {
			return ERR_READER_BUSY;
		}
		// Unlike openReader(), only the connection is closed before opening the given address.
		try {
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        reader.setStateAdapter(stateAdapter);
        return reader.open(address);
	}

	/*
	 * 关闭蓝牙连接
	 */
	public void closeReader() {
        if(reader != null) {
            reader.close();
        }
		stopped = true;
	}

	/*
	 * 读取身份证 
	 */
	public int readId(long timeout) {
		// The shared service is marked busy for the whole call, including a timeout. results[0]
		// starts as ERR_SAM_ERROR, so when the timeout ends first that value is returned while the
		// worker keeps running; an interrupted wait gives ERR_AGAIN, and a timeout of 0 waits with
		// no limit, as Object.wait defines.
		stopped = false;
        ReaderManagerService.getManager().setIsBusy(true);
		final Object waitLock= new Object();
		final int[] results = new int[]{ERR_SAM_ERROR, 0};

		synchronized (waitLock) {
            netDelay = -1;
			// The worker starts while this thread holds waitLock and needs the same lock to
			// notify, so its notify cannot run until wait has released the lock, and the wakeup is
			// not lost even if the read ends at once.
			new Thread() {
				public void run() {
					try {
						results[0] = driverReaderId();
                        listener.onNetDelayChange(netDelay);
                    } catch(Exception e) {
						e.printStackTrace();
					}
					try {
						synchronized (waitLock) {
							waitLock.notify();	
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
			
			try {
				waitLock.wait(timeout);
			} catch(InterruptedException ie) {
				results[0] = ERR_AGAIN;
				ie.printStackTrace();
			}
		}
        ReaderManagerService.getManager().setIsBusy(false);

		return results[0];
	}
	
	final int driverReaderId() {
        try {
            TransactionSerial.getInstance().newGuid();
            ReaderLog.writeLog("正在读取," +
                    "流水号:" + TransactionSerial.getInstance().getGuid());

            // A disconnected reader throws IOException here, which maps to ERR_NO_READER before
            // any session opens; one access account value also runs readIDPrepare first.
            checkReader();
            if(managerInfo.accessAccount().equals("unicom_china")) {
                readIDPrepare();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("BTReaderDriver", "", e);
            ReaderLog.writeLog(e.getMessage());
			return ERR_NO_READER;
		}
		SamSession session = new SamSession(this.stateAdapter);

		try {
            // While no service is set this blocks until another thread notifies idLock; the null
            // checks that follow return ERR_NET_NOSERVER if it is still missing.
            synchronized (idLock) {
                if (managerService == null)
                    idLock.wait();
            }
            if(managerService == null) {
                return ERR_NET_NOSERVER;
            }
            List servers = null;
            int index = 1;
            int tryTimes = 1;
            int readId = 0;
            if(managerService == null) {
                return ERR_NET_NOSERVER;
            }
            // The list is copied, so service changes during the retries do not alter the rotation;
            // the preferred servers of the service's ManagerInfo are used instead when the list is
            // empty or its first entry has priority Integer.MAX_VALUE.
            servers = new ArrayList(managerService.servers());
            if (servers.size() == 0 || ((ReaderServerInfo) servers.get(0)).priority() == Integer.MAX_VALUE) {
                servers = new ArrayList(managerService.getManagerInfo().preferServers());
            }

            if (servers.size() == 0) {
                return ERR_NET_NOSERVER;
            }

            // ssCount counts attempts on the current server. With servers A, B, C the order is A
            // twice, then B twice, C twice, A twice. A server with priority Integer.MAX_VALUE
            // restarts the rotation at the first entry.
            int ssCount = 0;
            // index starts at 1, so the first switch moves to the second entry; with a single
            // server index % 1 is 0 and that server is simply reused.
            do {
                if (ssCount == 0) {
                    session.setServer((ReaderServerInfo) servers.get(0));
                } else {
                    if (ssCount >= 2) {
                        ReaderLog.writeLog("服务器 [" + session.getServer() + "] 已经连续 2 次失败，切" +
                                "换到下一个服务器");

                        Log.d("BTReaderDriver", "服务器 [" + session.getServer() + "] 已经连续 2 次失" +
                                "败，切换到下一个服务器");

                        ReaderServerInfo server = null;
                        if ((server = (ReaderServerInfo) servers.get(index % servers.size())).priority(
                        ) == Integer.MAX_VALUE) {
                            index = 0;
                            server = (ReaderServerInfo) servers.get(0);
                        }

                        session.setServer(server);
                        index++;
                        ssCount = 0;
                    }
                }

                try {
                    Thread.sleep(50);
                } catch (InterruptedException ie) {
                }
                ReaderLog.writeLog("使用服务器 [" + session.getServer() + "]进行解析");
                ReaderLog.writeLog("正在读取:" + (tryTimes) + "次");
                readId = doReadId(session);
                tryTimes++;
                ssCount++;

                // Auth failure, no server, an open-ID error, any positive result and 0 all end the
                // loop at once; other codes are retried while the policy allows. tryTimes is
                // already incremented, so after the first attempt tryAgain is asked with 2, and a
                // null policy means one attempt.
                if (readId == ERR_NET_AUTHFAIL || readId == ERR_NET_NOSERVER || readId == ERR_READER_OPENID || readId > 0) {
                    return readId;
                }
                if (readId == 0) {
                    return readId;
                }
                if(this.retryPolicy == null || !this.retryPolicy.tryAgain(tryTimes)) {
                    break;
                }
            } while (true);
            return readId;
		} catch (InterruptedException e) {
			e.printStackTrace();
            Log.e("BTReaderDriver", "", e);
            ReaderLog.writeLog(e.getMessage());
			return ERR_SAM_ERROR;
		} finally {
			// 关闭会话
			session.close();
		}
		
	}
	
	/**
	 * 获取阅读器序列号
	 * @return
     */
	public String readSN() throws IOException{
		// Sends command 0x28 and copies the first 10 body bytes into positions 6 to 15 of a
		// 16-byte buffer, leaving the first 6 bytes zero, before hex encoding; no reply or a body
		// under 10 bytes gives null.
		checkReader();
		byte[] result;
		Packet packet = new Packet().setCommand((byte) 0x28).setFlag((byte) 0x00).setChecksum((byte) 0x28);
		Packet rev = reader.transCmd(packet);
		if(rev == null){
			return null;
		}
		result = rev.getBody();
		if(result == null || result.length < 10){
			return null;
		}

		byte[] data = new byte[16];
		System.arraycopy(result, 0, data, 6, 10);
		return HexUtil.toHex(data, 0, 0, data.length);
	}
	
	/**
	 * @return 获取阅读器 SN
	 * @throws IOException
	 */
	public String getReaderName() throws IOException{
		// Sends the same 0x28 command as readSN but reads the body as text: character 0 is kept,
		// characters 1 to 3 go from hex to decimal, character 4 is kept, character 5 goes from one
		// hex digit to decimal, and the rest goes from hex to decimal padded to five digits. Body
		// "A00FB1000A" gives A, 15, B, 1 and 00010, so "SRA15B100010". Any parse failure or too
		// short a body returns an empty string.
		checkReader();
		byte[] result;
		Packet packet = new Packet().setCommand((byte) 0x28).setFlag((byte) 0x00).setChecksum((byte) 0x28);
		Packet rev = reader.transCmd(packet);
		if(rev == null){
			return null;
		}
		result = rev.getBody();
		String str = new String(result);
		StringBuffer result_buffer = new StringBuffer("");
		try {
			result_buffer.append(str.charAt(0));
			result_buffer.append(String.valueOf(Integer.parseInt(str.substring(1, 4),16)));
			result_buffer.append(String.valueOf(str.charAt(4)));
			result_buffer.append(String.valueOf(Integer.parseInt(String.valueOf(str.charAt(5)), 16)));
			String temp = String.valueOf(Integer.parseInt(str.substring(6,str.length()), 16));
			while (temp.length() < 5) {
				temp = "0" + temp;
			}
			result_buffer.append(temp);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return "SR"+result_buffer.toString();
	}
	
	/**
	 * @return 获取阅读器硬件版本
	 * @throws IOException
	 */
	public String readHardwareVersion() throws IOException{
		// Sends command 0x26 and returns the body as text in the platform charset; no reply gives
		// null and a reply with no body gives an empty string.
		checkReader();
		byte[] result;
		Packet packet = new Packet().setCommand((byte) 0x26).setFlag((byte) 0x00).setChecksum((byte) 0x26);
		Packet rev = reader.transCmd(packet);
		if(rev == null){
			return null;
		}
		result = rev.getBody();
		String str = "";
		if(result != null) {
			str = new String(result);
		}
		return str;
	}
	
	private int doReadId(SamSession session) {
		if (reader == null) {
			return ERR_NO_READER;
		}

		TransactionThread transactionThread = new TransactionThread(this, reader, session);

		try {
			// Started while holding the lock, so its notify cannot come before the wait.
			synchronized (readLock) {
				transactionThread.start();
				readLock.wait();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			// Runs whether the wait ends by notify or interrupt; the code and delay are then read
			// from the thread, so an interrupted wait still returns whatever code the thread
			// holds.
			transactionThread.interrupt();
			reader.closeId();
		}
        netDelay = transactionThread.getServerDelay();
		return transactionThread.getResultCode();
	}
	
	private byte[] authKey;
	/**
	 * readIDPrepare pads an odd-length value with a trailing 0 so it parses as whole hex pairs.
	 */
	private String pin = "";
	final void idReturned(Packet packet) {
		byte[] data;
		// Bodies of CMD_RF_ID_RESPONSE_YD are always decrypted, others only when ManagerInfo is
		// authorised, and the rest are used as they arrive.
		if(packet.getCommand() == CMD_RF_ID_RESPONSE_YD){
			CardDecryptor cardDecryptor = new CardDecryptor();
			data = cardDecryptor.decrypt(packet.getBody(), authKey);
		} else if (managerInfo.authorise()) {
			CardDecryptor cardDecryptor = new CardDecryptor();
			data = cardDecryptor.decrypt(packet.getBody(), authKey);
		} else {
			data = packet.getBody();
		}

        JSONObject myJson;
        IdentityCardZ info = new IdentityCardZ();
        byte[] id = new byte[256];
        // Data needs at least 259 bytes, 3 leading bytes plus the 256-byte block copied into id;
        // shorter or null data is logged and dropped with no listener call.
        if (data == null || data.length < 3 + id.length) {
            ReaderLog.writeLog("invalid id data length");
            return;
        }
        System.arraycopy(data, 3, id, 0, id.length);
		// For one access account value the whole data is read as UTF-8 JSON with named fields and
		// a base64 picture; period is split on dashes into its first two parts, sex "1" maps to
		// male text and any other value to female text, and the formatted birth and period then
		// replace the raw ones.
		if (managerInfo.accessAccount().equals("china_mobile")) {
			String cardMessage;
            try {
                cardMessage = new String(data, "UTF-8");
                myJson = new JSONObject(cardMessage);

                info.originalString = CardTextUtil.bytesToText(data);
                info.originalBytes = id;
                info.name = myJson.getString("name");
                info.address = myJson.getString("address");
                info.authority = myJson.getString("authority");
                info.birth = myJson.getString("birth");
                info.birthPrim = info.formatBirth(myJson.getString("birth"));
                info.cardNo = myJson.getString("cardNo");
                info.ethnicity = myJson.getString("ethnicity");
                info.period = myJson.getString("period");
                String[] perioArr = info.period.split("-");
                info.periodStart = perioArr[0];
                info.periodEnd = perioArr[1];
                info.periodPrim = info.formatPeriod(info.periodStart, info.periodEnd);
                info.sex = myJson.getString("sex");
                info.period = info.periodPrim;
                info.birth = info.birthPrim;

                if(info.sex.equals("1"))
                    info.sex = "男";
                else
                    info.sex = "女";

                info.avatar = Base64.decode(myJson.getString("picture"), Base64.DEFAULT);
                info.dn = myJson.getString("dn");
                info.UUID = myJson.getString("UUID");
                info.nfcSignature = myJson.getString("nfcSignature");
                info.timeTag = myJson.getString("timeTag");

            } catch (JSONException e) {
                e.printStackTrace();
                ReaderLog.writeLog("invalid id data: " + e.getMessage());
                return;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                ReaderLog.writeLog("invalid id data: " + e.getMessage());
                return;
            }
		} else {

            // Other accounts parse the 256-byte block with IdCardParser, and period joins the from
            // and to dates with a dash.
            Map identityInfo = IdCardParser.parse(id, null);

            info.originalString = CardTextUtil.bytesToText(data);
            info.originalBytes = id;
            info.name = (String)identityInfo.get("ID_NAME");
            info.address = (String)identityInfo.get("ID_ADDRESS");
            info.authority = (String)identityInfo.get("ID_ASSIGN_ORG");
            info.birth= (String)identityInfo.get("ID_BIRTHDAY");
            info.birthPrim = info.formatBirth((String)identityInfo.get("ID_BIRTHDAY"));
            info.cardNo = (String)identityInfo.get("ID_NUMBER");
            info.ethnicity = (String)identityInfo.get("ID_NATION_NAME");
            info.period = identityInfo.get("ID_VALID_FROM")+"-"+identityInfo.get("ID_VALID_TO");
            info.periodPrim = info.formatPeriod((String)identityInfo.get("ID_VALID_FROM"), (String)identityInfo.get("ID_VALID_TO"));
            info.sex = (String)identityInfo.get("ID_GENDER_NAME");
            info.periodStart = (String)identityInfo.get("ID_VALID_FROM");
            info.periodEnd = (String)identityInfo.get("ID_VALID_TO");

            if (data.length < 262) {
                ReaderLog.writeLog("invalid id data length");
                return;
            }
            // The image length is a little-endian 16-bit value at bytes 260 and 261, and the image
            // starts at 262. With 0x00 and 0x04 there, len is 0 + (4 << 8) = 1024, so the image is
            // bytes 262 to 1285 and data needs at least 1286 bytes.
            int len = (data[260]&0xFF) + ((data[261]&0xFF) << 8);
            Log.d("BTReaderDriver", "len: " + len);
            if (len > data.length - 262) {
                ReaderLog.writeLog("invalid id image length: " + len);
                return;
            }
            byte[] idbuffer = new byte[len];
            System.arraycopy(data, 262, idbuffer, 0, idbuffer.length);

            info.avatar = idbuffer;

            // The 16-byte dn is read 3 bytes past the image only when data is long enough; for len
            // 1024 it starts at offset 1289 and needs length 1305 or more, otherwise dn is not set
            // here.
            if(data.length >= 262 + len + 3 + 16) {
                byte[] dn = new byte[16];
                System.arraycopy(data, 262 + len + 3, dn, 0, dn.length);
                info.dn = HexUtils.toHex(dn, 0,0, dn.length);
            }
		}

		// The listener gets the raw 256-byte block, then the image, then the whole object, in that
		// order.
		if (listener != null) {
			listener.idInfoText(info.originalBytes);
			listener.idImage(info.avatar);
            ReaderLog.writeLog("idImageLen:" + info.avatar.length);
            listener.idInfo(info);
        }
	}
	
	/**
	 * SIM卡上电
	 * @return
	 * @throws IOException
	 */
	public byte[] cardPowerOn() throws IOException {
		checkReader();
		Packet resultPacket = reader.cardPowerOn();

		// A null reply or a nonzero flag is thrown as IOException; otherwise the reply body is
		// returned.
		if (resultPacket == null || resultPacket.getFlag() != 0) {
			throw new IOException("SIM卡上电失败");
		} else {
			return resultPacket.getBody();
		}
	}
	
	/**
	 * 下电
	 */
	public void cardPowerOff() throws IOException {
		checkReader();
		// Sends command 0x13 and ignores the reply, so a failed power-off is not reported.
		Packet packet = new Packet().setCommand((byte) 0x13).setFlag((byte) 0x00).setChecksum((byte) 0x13);
		reader.transCmd(packet);
	}
	
	/**
	 * 传输指令
	 * @param command ISO7816 格式指令 
	 * @return
	 * @throws IOException
	 */
	public byte[] transmitCard(byte[] command) throws IOException {
		checkReader();
		// The APDU goes in the body of a command 0x12 packet; a null reply or nonzero flag throws
		// IOException, otherwise the reply body is the card's response.
		Packet packet = new Packet().setCommand((byte) 0x12).setFlag((byte) 0x00).setBody(command);
		Packet resultPacket = reader.transmitAPDU(packet);
		if (resultPacket == null || resultPacket.getFlag() != 0) {
			throw new IOException("TransmitCard失败");
		} else {
			return resultPacket.getBody();
		}
	}
	
	private void checkReader() throws IOException {
		// Only STATE_READER_CONNECTED passes; any other state, or no device, is logged and thrown
		// as IOException.
		if(reader != null && reader.state() == STATE_READER_CONNECTED) {
			return;
		}
		if(reader != null) {
			ReaderLog.writeLog("reader state: " + reader.state());
		} else {
			ReaderLog.writeLog("reader null");
		}
		throw new IOException("阅读器未连接，请先连接阅读器再执行cardPowerOn");
	}
	
	private void readIDPrepare() {
		// Writes a fixed field sequence into ApduCodec, then the reader serial, the PIN bytes and
		// a payload of 06, the serial and the time parsed from hex. Any failure, including an
		// IOException from readSN, is printed and ignored, so driverReaderId goes on to the read.
		try {
			ApduCodec.writeMarkerByte((byte) 0x01);
			ApduCodec.writeLengthByte((byte) 1);
			ApduCodec.writeStatus((byte) 0x00);
			ApduCodec.writeFlag((byte) 0x01);
			ApduCodec.writeTag((byte) 0x06);
			
			String sn = this.readSN();

			ApduCodec.writeResponseFrame(HexUtil.parseHex(sn));

			byte[] pinBytes;
			if((pin.length() % 2) != 0) {
				pinBytes = HexUtil.parseHex(pin+"0");
			} else {
				pinBytes = HexUtil.parseHex(pin);
			}
            ApduCodec.writeDataFrame(pinBytes);
			
			byte[] payload = HexUtil.parseHex("06" + sn + getTime());
			ApduCodec.writePayload(payload);
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
	}
	
}
