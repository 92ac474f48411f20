/*
 * Supplies client settings: the DPI comes from a resource key, the session idle timeout and
 * private key are constants, and the server URL comes from a system property with a built-in
 * websocket default.
 */
package com.miveren.faxlinebot.member.client.common.util;

import org.apache.log4j.Logger;

public class ServiceConfig {

	private final static Logger log = Logger.getLogger( ServiceConfig.class );
	
	public static int getDPI(){
		return ServiceUtil.getIntResourceByKey("DPI");
	}
	
	public static int getSessionIdleTimeout(){
		// 3600000 ms is one hour, so 3600000 * 24 = 86,400,000 ms.
		return 3600000 * 24;  // 一天
	}
	
	public static String getPrivateKey(){
		return "PRIVATE_KEY_PLACEHOLDER";
	}
	
	public static String version(){
		return "Line外掛傳真快 v4.20";
	}
	public static String getServerTargetURL(){
		return System.getProperty("faxlinebot.server.url", "ws://service.example:8080/entrance");
	}
	
	public static void main(String[] args) {
		log.info( getDPI() );
	}
}
