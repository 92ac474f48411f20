package com.miveren.faxlinebot.member.client;

import static com.miveren.faxlinebot.member.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.websocket.handler.WebsocketServiceHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.FaxLineServiceStandIn;

/** The service ends the connection; the client tells the member and stops reconnecting. Commands on one connection. */
class KickTest {

	static FaxLineServiceStandIn service;

	@BeforeAll
	static void start() throws Exception {
		prepareWorkingFolder();
		service = startService();
		startFx();
		startClient();
	}

	@AfterAll
	static void stop() throws Exception {
		service.stop();
	}

	@Test
	void kickStopsReconnectingAfterTellingTheMember() throws Exception {
		// commands sent from several threads at once go out one after another
		ExecutorService senders = Executors.newFixedThreadPool(4);
		List<Future<Object>> pings = new ArrayList<>();
		// 200 pings over 4 threads; a failed send surfaces through Future.get.
		for (int i = 0; i < 200; i++) {
			pings.add(senders.submit(() -> {
				WebsocketServiceHandler.ping();
				return null;
			}));
		}
		for (Future<Object> ping : pings) {
			ping.get();
		}
		senders.shutdown();

		// One connection ended means all the pings went over a single connection.
		assertEquals(1, service.kick());
		assertEquals("服務已中斷此連線，程式將關閉", closeAlert());
		assertTrue(ServiceInfo.endConnection);
		// Bounded join; the isAlive check turns a hang into a failure.
		ServiceInfo.connectionController.join(10000);
		assertFalse(ServiceInfo.connectionController.isAlive());
		assertFalse(ServiceInfo.connectionStatus);
		// a command after the connection has closed is refused, not thrown
		WebsocketServiceHandler.ping();
	}
}
