/*
 * Loads the list of feeds from the feed service with caching turned off. The two factories differ
 * only in whether a batchSize parameter is added before buildUrl. FeedServiceHandler.parseResponse
 * reads the response as a map whose "linked-list" entry holds FeedData objects, parses dates with
 * a fixed pattern, and wraps the list in a FeedMetadata.
 */
package com.lorsavia.android.RainBirdCatalog.service.operations;

import android.content.Context;

import com.lorsavia.android.RainBirdCatalog.service.LorsaviaService;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaServiceListener;
import com.lorsavia.android.RainBirdCatalog.service.handlers.JsonServiceHandler;
import com.lorsavia.android.RainBirdCatalog.service.remote.JsonServiceOperation;
import com.lorsavia.cms.data.FeedData;
import com.lorsavia.webreader.view.data.response.FeedMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;
import org.codehaus.jackson.type.JavaType;

public class FeedOperation extends JsonServiceOperation {

	@SuppressWarnings("unused")
	private static final String TAG = "FeedOperation";
	
	private static final String FILE_NAME = "WSFeed.json";

	public FeedOperation(Context context, LorsaviaService service, LorsaviaServiceListener delegate) {
		super(service, OPERATION_FEED);
		this.handler = new FeedServiceHandler(delegate);
		// Caching is off for every feed request, so each run goes back to the service.
		this.setCacheEnabled(false);
		this.setAuthRequired(false);
	}

	public static FeedOperation create(Context context, LorsaviaService service, LorsaviaServiceListener delegate) {
		FeedOperation operation = new FeedOperation(context, service, delegate);
		operation.url = buildUrl(context, FILE_NAME, null, null);
		return operation;
	}

	public static FeedOperation createWithBatchSize(Context context, LorsaviaService service,
			LorsaviaServiceListener delegate, int batchSize) {
		FeedOperation operation = new FeedOperation(context, service, delegate);
		Map<String, String> params = operation.getParams();
		// Sent as text, so a batch size of 20 becomes "20"; no range check is made.
		params.put("batchSize", "" + batchSize);
		operation.url = buildUrl(context, FILE_NAME, null, params);
		return operation;
	}

	static class FeedServiceHandler extends JsonServiceHandler<FeedMetadata> {

		/**
		 * SimpleDateFormat pattern of year-month-day, then 24-hour time with seconds and a
		 * fractional-second field.
		 */
		private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.S";
		
		public FeedServiceHandler(LorsaviaServiceListener delegate) {
			super(delegate, FeedMetadata.class);
		}

		@Override
		public WSBase parseResponse(String jsonString, ObjectMapper mapper) throws Exception {
	        // the feeds come as a list inside a "linked-list" object
	        JavaType feedType = TypeFactory.collectionType(LinkedList.class, FeedData.class);
	        JavaType type = TypeFactory.mapType(Map.class, TypeFactory.fastSimpleType(String.class), feedType);
	        // parse dates with a fixed SimpleDateFormat pattern
	        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
	        // This changes the configuration of the mapper passed in, so later parses through the
	        // same mapper keep this date format.
	        mapper.getDeserializationConfig().setDateFormat(formatter);
	        Map<String, LinkedList<FeedData>> data = mapper.readValue(jsonString, type);
	        // A response without this key gives a null list, which FeedMetadata receives
	        // unchanged.
	        LinkedList<FeedData> list = data.get("linked-list");
	        FeedMetadata feed = new FeedMetadata();
	        feed.setFeeds(list);
	        return feed;
		}
		
	}
	
}
