/*
 * Checks ServiceUtil's AES round trip, MD5 hashing and id generation, plus one BusinessDBLogic
 * lookup whose argument contains quotes.
 */
package com.miveren.faxlinebot.member.client.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miveren.faxlinebot.member.ClientTestSupport;
import com.miveren.faxlinebot.member.client.common.db.BusinessDBLogic;

import java.net.URLEncoder;

import javax.crypto.BadPaddingException;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The rules the protocol and the local storage rest on. */
class ServiceUtilTest {

	@Test
	void aesRoundTripAsTheSocketsDoIt() throws Exception {
		String json = new JSONObject().put("api_name", "frontend_member_login").put("login_password", "密碼+/=").toString();
		String wire = ServiceUtil.AESEncrypt(json, ServiceConfig.getPrivateKey());
		assertNotEquals(json, wire);
		// The cipher text is URL-encoded before decrypting, the same way the service's socket
		// handler treats incoming text, so "+", "/" and "=" in the password must survive that
		// step.
		assertEquals(json, ServiceUtil.AESDecrypt(URLEncoder.encode(wire, "utf-8"), ServiceConfig.getPrivateKey()));
		// A wrong key must fail with BadPaddingException rather than yield other text.
		assertThrows(BadPaddingException.class, () -> ServiceUtil.AESDecrypt(URLEncoder.encode(wire, "utf-8"), "another key"));
	}

	@Test
	void hashIsLowerHexMd5() throws Exception {
		// The expected value is the well-known MD5 digest of "abc", so md5 adds nothing to its
		// input and returns lowercase hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", ServiceUtil.md5("abc"));
	}

	@Test
	void uuidIsThirtyTwoUpperHexDigits() {
		assertTrue(ServiceUtil.getUUID().matches("[0-9A-F]{32}"));
		assertNotEquals(ServiceUtil.getUUID(), ServiceUtil.getUUID());
	}

	@Test
	void quoteInASenderNameIsEscapedInTheQuery() throws Exception {
		// A fresh working folder makes the count below exactly the two records added here.
		ClientTestSupport.prepareWorkingFolder();
		BusinessDBLogic.addLinePicRecord(ServiceUtil.getUUID(), "1", "O'Neil", "a.jpg", "2026-12-10 10:00:00");
		BusinessDBLogic.addLinePicRecord(ServiceUtil.getUUID(), "2", "O'Neil", "b.jpg", "2026-12-10 10:01:00");
		assertEquals(2, BusinessDBLogic.getPicCountByAccount("O'Neil"));
		// Quotes in the argument are matched literally, so the OR condition widens nothing and no
		// row matches.
		assertEquals(0, BusinessDBLogic.getPicCountByAccount("x' OR '1'='1"));
	}
}
