package com.lorsavia.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The catalogue stand-in computes its replies from the request and its accounts data. */
public class CatalogServerTest {
	private CatalogServer server;

	@Before
	public void setUp() {
		server = CatalogServer.start(0);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private JsonNode call(String path, String postBody) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
		if (postBody != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-type", "application/json");
			try (OutputStream out = c.getOutputStream()) {
				out.write(postBody.getBytes(StandardCharsets.UTF_8));
			}
		}
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new ObjectMapper().readTree(in);
		}
	}

	private JsonNode subscriberDocument(String query) throws Exception {
		JsonNode collection = call("/rainbird/WSCollection.json" + query, null).get("CollectionMetadata");
		for (JsonNode doc : collection.get("documents")) {
			if ("SUBSCRIBER_LOGIN".equals(doc.get("loginType").asText())) {
				return doc;
			}
		}
		throw new AssertionError("no subscriber issue");
	}

	@Test
	public void authorizedFollowsTheSubscribersEntitlements() throws Exception {
		assertFalse(subscriberDocument("?phoneId=p1").get("authorized").asBoolean());
		assertTrue(subscriberDocument("?phoneId=p1&subscriberId=S-1001").get("authorized").asBoolean());
		// an account without the entitlement stays locked out, and the details agree with the list
		assertFalse(subscriberDocument("?subscriberId=S-1002").get("authorized").asBoolean());
		JsonNode details = call("/rainbird/spring2026/WSDocument.json?subscriberId=S-1001", null).get("DocumentDetails");
		assertTrue(details.get("authorized").asBoolean());
		assertEquals(details.get("numPages").asInt(), call("/rainbird/spring2026/WSPages.json", null)
				.get("PagesMetadata").get("pages").size());
		assertEquals("S-1001", server.requests("WSDocument.json").get(0).get("subscriberId"));
	}

	@Test
	public void subscriberIsFoundByEmailOrCreated() throws Exception {
		JsonNode unknown = call("/rainbird/WSSubscriber.json?emailAddress=someone%40example.com&phoneId=p1", null).get("SubscriberMetadata");
		assertEquals("failure", unknown.get("status").asText());
		assertFalse(unknown.get("foundExistingSubscriber").asBoolean());

		JsonNode created = call("/rainbird/WSSubscriber.json?emailAddress=someone%40example.com&phoneId=p1&mode=createAccount", null)
				.get("SubscriberMetadata");
		assertEquals("success", created.get("status").asText());
		String id = created.get("subscriberId").asText();
		JsonNode login = call("/rainbird/WSSubscriber.json?emailAddress=Someone%40example.com&phoneId=p1", null).get("SubscriberMetadata");
		assertEquals("success", login.get("status").asText());
		assertEquals(id, login.get("subscriberId").asText());
		assertEquals(id, call("/rainbird/WSCollection.json?subscriberId=" + id, null).get("CollectionMetadata").get("subscriberId").asText());
		assertEquals(3, server.requests("WSSubscriber.json").size());
	}

	@Test
	public void purchaseThatNoStorePaidIsRefused() throws Exception {
		JsonNode reply = call("/rainbird/WSInAppPurchase.json", "{\"PurchaseRequest\":{\"productId\":\"com.lorsavia.android.RainBirdCatalog.summer2026\","
				+ "\"store\":\"google\",\"transactionId\":\"GPA.1\"}}").get("PurchaseMetadata");
		assertEquals("failure", reply.get("status").asText());
		assertEquals("GPA.1", server.requests("WSInAppPurchase.json").get(0).get("transactionId"));
		JsonNode summer = call("/rainbird/summer2026/WSDocument.json", null).get("DocumentDetails");
		assertFalse(summer.get("authorized").asBoolean());
	}
}
