/*
 * Background loop that keeps the service's server list and network checks current until
 * service.stopped is set. While the network is up it sleeps 3 seconds. It then refreshes the
 * server list if serviceInterval has passed, or else rechecks the network if checkInterval has
 * passed, and caches the result either way.
 */
package com.renletro.reader;

import android.util.Log;

class NetCheckThread extends Thread {
	final ReaderManagerService service;
	public NetCheckThread(ReaderManagerService service) {
		super();
		this.service = service;
		this.setName("BACKGROUND-NET-CHACK-THREAD");
	}

	@Override
	public void run() {
		try {
			Log.e(ReaderManagerService.TAG, "进入管控线程");
			ReaderLog.writeLog("进入管控线程");
			while (!service.stopped) {
				if (service.isNetWorkEnable(ReaderManagerService.context)) {
					try {
				
						sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Log.d(ReaderManagerService.TAG, "管控线程跑起");
					ReaderLog.writeLog("管控线程跑起");
					// 超过刷新间隔时重新获取服务列表，否则按检测间隔检测网络
					if (System.currentTimeMillis() - service.lastServiceTime > service.serviceInterval) {
						service.getService(true);
						service.saveToCache();
						service.lastServiceTime = System.currentTimeMillis();
					} else if (System.currentTimeMillis() - service.lastCheckTime > service.checkInterval) {
						service.checkNetwork(null);
						service.saveToCache();
						service.lastCheckTime = System.currentTimeMillis();
					}
					try {
						synchronized (service.checkLock) {
							// Waits at most 60 seconds; a notify on checkLock from another thread
							// starts the next round early.
							service.checkLock.wait(60000);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}else{
					ReaderLog.writeLog("网络不可用");
				}		
				}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		Log.d(ReaderManagerService.TAG, "退出管控系统");
	}
}
