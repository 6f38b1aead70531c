/*
 * Keeps one shared instance that fetches the SAM server list from the manager, times a connection
 * to each server and keeps the list sorted fastest first. getService loads the list and starts the
 * NetCheckThread once. checkNetwork and serverError publish a new list instead of editing the old
 * one, so a caller holding servers() keeps a stable list. Every manager request runs through open,
 * exchange and a closing finally. intManagerHost must come first, or getService gives the
 * connect-failure code and upload the no-service code.
 */
package com.renletro.reader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.renletro.common.IdGenerator;
import com.renletro.json.JsonArray;
import com.renletro.json.JsonObject;
import com.renletro.packet.JsonPacket;
import com.renletro.packet.Packet;
import com.renletro.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Process-wide state of the reader manager: the SAM server list it hands out, ordered by measured
 * delay, kept fresh by a NetCheckThread and cached on external storage. The manager speaks
 * JsonPackets whose BODY holds ACTION, ACCESS_ACCOUNT and ACCESS_PASSWORD.
 */
public class ReaderManagerService {
	public static final String TAG = "ReaderManagerService";
	public static Context context;
	private static ReaderManagerService instance;

	volatile boolean stopped;
	long lastServiceTime;
	/**
	 * 30 minutes in milliseconds. getService stamps lastServiceTime with the current time on each
	 * successful fetch.
	 */
	long serviceInterval = 30 * 60 * 1000L;
	long lastCheckTime;
	/**
	 * 5 minutes in milliseconds. lastCheckTime is stamped at the same moment as lastServiceTime.
	 */
	long checkInterval = 5 * 60 * 1000L;
	final Object checkLock = new Object();

	private ManagerInfo managerInfo;
	/**
	 * Volatile and always replaced whole, never changed in place, so another thread sees either
	 * the old list or the new one. The ReaderServerInfo objects inside are shared, and
	 * checkNetwork and serverError rewrite their priorities.
	 */
	private volatile List<ReaderServerInfo> servers = new ArrayList<ReaderServerInfo>();
	/**
	 * Read by getService(true) and checkNetwork(null), which skip their work while it is set.
	 */
	private volatile boolean busy;
	private String managerHost;
	private int managerPort;
	private String managerName;
	private String managerPassword;
	private NetCheckThread checkThread;

	/**
	 * A missing cache leaves the empty list. A failed read, such as a class mismatch, is only
	 * logged.
	 */
	private ReaderManagerService() {
		File cache = cacheFile();
		if (cache != null && cache.exists()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(cache))) {
				servers = (List<ReaderServerInfo>) in.readObject();
			} catch (Exception e) {
				ReaderLog.writeLog("读取服务器缓存失败:" + e.getMessage());
			}
		}
	}

	/**
	 * Created lazily under the class lock, so concurrent first calls get one instance and the
	 * cache is read once.
	 */
	public static synchronized ReaderManagerService getManager() {
		if (instance == null) {
			instance = new ReaderManagerService();
		}
		return instance;
	}

	public ReaderManagerService setManagerInfo(ManagerInfo managerInfo) {
		this.managerInfo = managerInfo;
		return this;
	}

	public ManagerInfo getManagerInfo() {
		return managerInfo;
	}

	public void setServers(List list) {
		// Copies the caller's list, so the caller's later changes don't reach the service. The
		// elements are not type-checked here.
		servers = new ArrayList<ReaderServerInfo>(list);
	}

	public List<ReaderServerInfo> servers() {
		// Returns the published list itself, not a copy. Later refreshes publish a new list
		// instead of changing this one.
		return servers;
	}

	/**
	 * Set while a read runs; the background refresh stays quiet meanwhile.
	 */
	public void setIsBusy(boolean busy) {
		this.busy = busy;
	}

	/**
	 * Marks the server unusable and moves it to the end of the list, so the next read starts on
	 * another one.
	 */
	public void serverError(ReaderServerInfo server, int errorType) {
		ReaderLog.writeLog("服务器错误:" + server + "," + errorType);
		// Works on a copy and publishes it at the end, so a concurrent reader never sees a
		// half-moved list.
		List<ReaderServerInfo> list = new ArrayList<ReaderServerInfo>(servers);
		// Found with ReaderServerInfo.equals. A server that is not in the list leaves the order as
		// it was.
		int index = list.indexOf(server);
		if (index >= 0) {
			// For example, [A, B, C] with B failing becomes [A, C, B], with B's priority set to
			// Integer.MAX_VALUE. priority(int) returns the server so it can be added back.
			list.add(list.remove(index).priority(Integer.MAX_VALUE));
		}
		servers = list;
	}

	public ReaderManagerService intManagerHost(String host, int port) {
		managerHost = host;
		managerPort = port;
		return this;
	}

	public ReaderManagerService intManagerAccess(String name, String password) {
		managerName = name;
		managerPassword = password;
		return this;
	}

	public int getService() {
		return getService(false);
	}

	/**
	 * Fetches the server list from the manager, measures it and caches it. Returns a
	 * ReaderManager.REP_* service code; a background call during a read changes nothing.
	 */
	public int getService(boolean background) {
		if (background && busy) {
			// A background refresh during a read reports success without touching the network or
			// the list.
			return ReaderManager.REP_SUCCESS_SERVICE;
		}
		List<ReaderServerInfo> list = new ArrayList<ReaderServerInfo>();
		try {
			// call adds the credentials. A connect, send or receive failure, or a reply with no
			// code, reaches the catch below as an IOException.
			JsonPacket reply = call(new JsonPacket().put("ACTION", "SERVICE"));
			if (reply.getCode() != 0) {
				return ReaderManager.REP_VALIDATION_FAILURE;
			}
			Object offered = reply.get("SERVERS");
			// A missing or non-array SERVERS ends the loop at once, which leads to the
			// no-available-service code below.
			for (int i = 0; offered instanceof JsonArray && i < ((JsonArray) offered).size(); i++) {
				JsonObject server = ((JsonArray) offered).getJsonObject(i);
				list.add(new ReaderServerInfo().host((String) server.get("IP")).port(server.getInteger("PORT")));
			}
		} catch (IOException e) {
			ReaderLog.writeLog("连接管控服务器失败:" + e.getMessage());
			return ReaderManager.REP_CONNECT_FAILURE;
		}
		if (list.isEmpty()) {
			return ReaderManager.REP_NO_AVAILABLE_SERVICE;
		}
		// The list is measured and published before caching, so the cache holds the sorted order
		// with its delays.
		checkNetwork(list);
		saveToCache();
		lastServiceTime = lastCheckTime = System.currentTimeMillis();
		// Synchronized so that two concurrent first fetches start only one thread. It is a daemon
		// so it does not keep the process alive.
		synchronized (this) {
			if (checkThread == null) {
				checkThread = new NetCheckThread(this);
				checkThread.setDaemon(true);
				checkThread.start();
			}
		}
		return ReaderManager.REP_SUCCESS_SERVICE;
	}

	/**
	 * Sends a log file to the manager. Returns a ReaderManager.REP_UPLOAD_* code.
	 */
	public int upload(File file) {
		// Checked before the file is read, so an unconfigured service fails without any I/O.
		if (IdGenerator.isEmpty(managerHost)) {
			return ReaderManager.REP_UPLOAD_NO_SERVICE;
		}
		JsonPacket request;
		try {
			// The whole file is read into memory and sent in FILE_DATA as a single Base64 line
			// (NO_WRAP).
			request = new JsonPacket().put("ACTION", "UPLOAD").put("FILE_NAME", file.getName())
					.put("FILE_DATA", Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP));
		} catch (IOException e) {
			// This code means only that the local file could not be read.
			return ReaderManager.REP_UPLOAD_ERROR;
		}
		Session session;
		try {
			session = open();
		} catch (IOException e) {
			return ReaderManager.REP_UPLOAD_CONN_FAILURE;
		}
		try {
			// Any non-zero code from the manager counts as not allowed. An IOException while
			// sending or receiving counts as a receive failure.
			return exchange(session, request).getCode() == 0 ? ReaderManager.REP_UPLOAD_SUCESS
					: ReaderManager.REP_UPLOAD_NOT_ALLOWED;
		} catch (IOException e) {
			return ReaderManager.REP_UPLOAD_RECEIVE_FAILURE;
		} finally {
			// Runs on every path once open has succeeded.
			session.close(true);
		}
	}

	private JsonPacket call(JsonPacket request) throws IOException {
		// The session is closed whether the exchange succeeds or throws.
		Session session = open();
		try {
			return exchange(session, request);
		} finally {
			session.close(true);
		}
	}

	private Session open() throws IOException {
		if (IdGenerator.isEmpty(managerHost)) {
			throw new IOException("没有设置管控服务器");
		}
		Socket socket = new Socket();
		// Waits up to 5 s to connect, then allows 30 s for each blocking read.
		socket.connect(new InetSocketAddress(managerHost, managerPort), 5000);
		socket.setSoTimeout(30000);
		return Session.create(socket, null, null);
	}

	private JsonPacket exchange(Session session, JsonPacket request) throws IOException {
		// The credentials are put into the caller's packet itself, so the request object is
		// changed.
		session.send(request.put("ACCESS_ACCOUNT", managerName).put("ACCESS_PASSWORD", managerPassword));
		Packet reply = session.receive();
		// A reply that is not JSON, or has no code, is treated like a transport failure.
		if (!(reply instanceof JsonPacket) || ((JsonPacket) reply).getCode() == null) {
			throw new IOException("管控服务器应答格式错误");
		}
		return (JsonPacket) reply;
	}

	public boolean isNetWorkEnable(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// True only when there is an active network and it reports itself connected.
		return info != null && info.isConnected();
	}

	public void saveToCache() {
		File cache = cacheFile();
		if (cache == null) {
			return;
		}
		cache.getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(cache))) {
			// Serializes a copy of the current list. A failure is only logged.
			out.writeObject(new ArrayList<ReaderServerInfo>(servers));
		} catch (IOException e) {
			ReaderLog.writeLog("保存服务器缓存失败:" + e.getMessage());
		}
	}

	private static File cacheFile() {
		String root = ReaderLog.getStorageDir();
		// Null when ReaderLog has no storage directory, which makes both reading and saving the
		// cache do nothing.
		return root == null ? null : new File(root + File.separator + "sunrise" + File.separator + "btreader",
				"servers.cache");
	}

	/**
	 * Measures the connect delay of each server (null: the current list, left alone during a read)
	 * as its priority, an unreachable one gets Integer.MAX_VALUE, and makes the list, fastest
	 * first, the current one.
	 */
	public void checkNetwork(List list) {
		// The busy check applies only to refreshes of the current list. An explicit list from
		// getService is always measured.
		if (busy && list == null) {
			return;
		}
		// A copy, so the published list is never reordered in place. The server objects are
		// shared, though, so their priorities change while they may still be in the current list.
		List<ReaderServerInfo> targets = new ArrayList<ReaderServerInfo>(list == null ? servers : list);
		// Its target is the number of servers, so the wait below lasts until every probe thread
		// has reported.
		final CompletionCounter counter = new CompletionCounter(this, 0, targets.size());
		for (final ReaderServerInfo server : targets) {
			new Thread() {
				@Override
				public void run() {
					long start = System.currentTimeMillis();
					try (Socket socket = new Socket()) {
						socket.connect(new InetSocketAddress(server.host(), server.port()), 3000);
						// The priority is the connect time in milliseconds, so a server that
						// connects in 85 ms gets 85. The connect gives up after 3 s.
						server.priority((int) (System.currentTimeMillis() - start));
					} catch (IOException e) {
						server.priority(Integer.MAX_VALUE);
					}
					// Counted on success and failure alike. notifyAll wakes the waiting caller
					// under the same lock, so no report can be lost.
					synchronized (counter) {
						counter.increment();
						counter.notifyAll();
					}
				}
			}.start();
		}
		synchronized (counter) {
			// The count is tested under the lock before each wait, which covers threads that
			// finish before the caller starts waiting.
			while (!counter.isTargetReached()) {
				try {
					counter.wait();
				} catch (InterruptedException e) {
					// An interrupt returns without publishing anything. Priorities already
					// measured stay on the server objects.
					return;
				}
			}
		}
		// Ascending by delay, so 120, Integer.MAX_VALUE and 40 give 40, 120, Integer.MAX_VALUE.
		// The sort is stable, so unreachable servers keep their relative order.
		Collections.sort(targets, new Comparator<ReaderServerInfo>() {
			@Override
			public int compare(ReaderServerInfo a, ReaderServerInfo b) {
				return Integer.compare(a.priority(), b.priority());
			}
		});
		servers = targets;
	}
}
