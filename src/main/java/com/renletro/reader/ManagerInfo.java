/*
 * Holds the settings a reader driver needs to reach its managing service: name, host and port,
 * access credentials, device serial, key, feature flags, two server lists and a free-form data
 * map. Every setter returns this so calls chain, and each getter shares its setter's name but
 * takes no argument. Fields start with defaults, so an object given only host and port still has a
 * connect method of 3, photo decryption on, authorisation off and empty token, redis and crm
 * strings.
 */
package com.renletro.reader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManagerInfo implements Serializable {
	private String name;
	private String host;
    private int port;
    private String accessAccount;
    private String accessPassword;
    private String deviceSn;
    private String key;
    private int connectMethod = 3;
    private Map identity;
    private boolean decryptPhoto = true;
    private String token = "";
    private String redisServer = "";
    private String crmSn = "";
    private String driverVersion = "3.1";
    private String apiVersion = "1.4";
    /**
     * When true, ReadIDCardDriver.idReturned decrypts every returned card body with the key, not
     * only the bodies of the response command that is always decrypted.
     */
    private boolean authorised = false;
    /**
     * Kept in insertion order with no duplicates; preferServer() returns the head, and
     * driverReaderId falls back to this list when the service's own list is empty or starts with
     * priority Integer.MAX_VALUE.
     */
    private List preferredServers = new ArrayList();
    private List servers = new ArrayList();
    private Map datas = new HashMap();
    private String appId;
    
	
	public ManagerInfo setConnectMethod(int connectMethod) {
		this.connectMethod = connectMethod;
		return this;
	}
	
    /**
     * Uses the name unless it is null or only whitespace, in which case the host is returned, and
     * that may itself be null.
     */
    public String toString() {
    	if(name == null || name.trim().length() == 0) {
    		return host;
    	}
    	return name;
    }
    
	public ManagerInfo name(String name) {
		this.name = name;
		return this;		
	}

	public String name() {
		return this.name;
	}
	
	public ManagerInfo host(String host) {
		this.host = host;
		return this;
	}

	public ManagerInfo port(int port) {
		this.port = port;
		return this;
	}

	public ManagerInfo accessAccount(String accessAccount) {
		this.accessAccount = accessAccount;
		return this;
	}
	
	public ManagerInfo accessPassword(String accessPassword) {
		this.accessPassword = accessPassword;
		return this;
	}
	
	public ManagerInfo deviceSn(String deviceSn) {
		this.deviceSn = deviceSn;
		return this;
	}

	public ManagerInfo key(String key) {
		this.key = key;
		return this;
	}
	
	/**
	 * Merges into the existing map instead of replacing it, so keys from earlier calls stay unless
	 * the same key is given again.
	 */
	public ManagerInfo datas(Map map) {
		this.datas.putAll(map);
		return this;
	}

	public ManagerInfo driverVersion(String driverVersion) {
		this.driverVersion = driverVersion;
		return this;
	}
	
	public ManagerInfo apiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
		return this;
	}
	
	public ManagerInfo appid(String appid) {
		this.appId = appid;
		return this;
	}
	
	public String driverVersion() {
		return this.driverVersion;
	}
	
	public String apiVersion() {
		return this.apiVersion;
	}
	
	public String host() {
		return this.host;
	}

	public int port() {
		return this.port;
	}
	
	public String accessAccount() {
		return this.accessAccount;
	}
	
	public String accessPassword() {
		return this.accessPassword;
	}

	public String deviceSn() {
		return deviceSn;
	}

	public String key() {
		return this.key;
	}
	
	public int connectMethod() {
		return this.connectMethod;
	}
	
	/**
	 * Returns the field itself, so changes made by the caller show up in this object.
	 */
	public Map datas() {
		return this.datas;
	}
	
	public ManagerInfo authorise(boolean authorised) {
		this.authorised = authorised;
		return this;
	}
	
	public boolean authorise() {
		return authorised;
	}
	
	public ManagerInfo identity(Map identity) {
		this.identity = identity;
		return this;
	}
	
	public Map identity() {
		return this.identity;
	}
	
	public ManagerInfo isDecryptPhoto(boolean b) {
		this.decryptPhoto = b;
		return this;
	}
	
	public Boolean isDecryptPhoto() {
		return this.decryptPhoto;
	}

	/**
	 * Duplicates are found through contains, which uses equals, so adding a server already present
	 * leaves the order and the head unchanged.
	 */
	public ManagerInfo preferServer(ReaderServerInfo server) {
		if(!this.preferredServers.contains(server)) {
			this.preferredServers.add(server);
		}
		return this;
	}
	
	public ReaderServerInfo preferServer() {
		if(this.preferredServers.size() > 0) {
			return (ReaderServerInfo)this.preferredServers.get(0);
		}
		return null;
	}
	
	public List preferServers() {
		return this.preferredServers;
	}
	
	public ManagerInfo setServer(ReaderServerInfo server) {
		if(!servers.contains(server)) {
			servers.add(server);
		}
		return this;
	}
	
	public List theSetServer() {
		return this.servers;
	}
	
	public ManagerInfo token(String token) {
		this.token = token;
		return this;
	}
	
	public String token() {
		return this.token;
	}
	
	public ManagerInfo redisServer(String redisServer) {
		this.redisServer = redisServer;
		return this;
	}
	
	public String redisServer() {
		return this.redisServer;
	}
	
	public ManagerInfo crmSn(String crmSn) {
		this.crmSn = crmSn;
		return this;
	}
	
	public String crmSn() {
		return this.crmSn;
	}
	
	public String appid() {
		return appId;
	}
}
