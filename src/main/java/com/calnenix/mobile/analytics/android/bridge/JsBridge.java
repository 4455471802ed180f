package com.calnenix.mobile.analytics.android.bridge;

import com.calnenix.mobile.analytics.IllegalCalnenixParameterValueException;
import com.calnenix.mobile.analytics.CalnenixAnalytics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns calls from the JavaScript layer into CalnenixAnalytics calls. Each action expects its
 * arguments at fixed positions in the JSON array.
 */
public class JsBridge {

	private static JsBridge instance = new JsBridge();

	/**
	 * Singleton, JsBridge has no reason to be instantiated outside this
	 * instance.
	 */
	private JsBridge() {

	}

	/**
	 * Gets the singleton instance of this class.
	 * 
	 * @return The instance of this singleton class;
	 */
	public static JsBridge getInstance() {
		return instance;
	}

	/**
	 * Reads a string array from a JSON object.
	 * 
	 * @param arguments
	 *            The Array to read from.
	 * @param index
	 *            The index into the array of where to read the string array
	 *            from.
	 * @return A string array of the JSON array's values.
	 * @throws JSONException
	 *             Thrown if there was an error reading from the Array.
	 */
	private String[] readStringArray(JSONArray arguments, int index) throws JSONException {
		// Throws JSONException if the element at index is missing or is not an array.
		JSONArray jsonStringArray = arguments.getJSONArray(index);
		String[] params = new String[jsonStringArray.length()];
		for (int i = 0; i < jsonStringArray.length(); i++) {
			params[i] = jsonStringArray.getString(i);
		}
		return params;
	}

	/**
	 * Reads a map of key/value strings from a JSON object.
	 * 
	 * @param arguments
	 *            The Array to read from.
	 * @param index
	 *            The index into the array of where to read the map from.
	 * @return A map of key/values.
	 * @throws JSONException
	 *             Thrown if there was an error reading from the Array.
	 */
	private Map<String, String> readStringMap(JSONArray arguments, int index) throws JSONException {
		Map<String, String> stringMap = new HashMap<String, String>();
		// Throws JSONException if the element at index is missing or is not an object.
		JSONObject jsonObject = arguments.getJSONObject(index);
		Iterator<String> iter = jsonObject.keys();
		while (iter.hasNext()) {
			String key = iter.next();
			Object value = jsonObject.get(key);
			// Values of any JSON type are stored as their toString text, so numbers and nested
			// objects arrive as strings and JSON null becomes "null". HashMap does not keep key
			// order.
			stringMap.put(key, value.toString());
		}
		return stringMap;
	}

	/**
	 * The main worker method for this class. This is the entry point from the
	 * JS layer.
	 * 
	 * @param action
	 *            The action that was received from the JS layer.
	 * @param arguments
	 *            The arguments.
	 * @return "OK"
	 * @throws JSONException
	 *             Thrown if there are errors parsing the JSON input.
	 * @throws IllegalCalnenixParameterValueException
	 */
	public String dispatch(final String action, final JSONArray arguments) throws IllegalCalnenixParameterValueException,
			JSONException {

		// Arguments are read one by one before the analytics call, so a missing or wrongly typed
		// element throws JSONException and no event is sent. An unknown action does nothing and
		// still returns "OK".
		if ("onApplicationStart".equals(action)) {
			String applicationName = arguments.getString(0);
			Map<String, String> parameters = readStringMap(arguments, 1);
			CalnenixAnalytics.getInstance().onApplicationStart(applicationName, parameters);
		} else if ("onApplicationError".equals(action)) {
			String error = arguments.getString(0);
			Map<String, String> parameters = readStringMap(arguments, 1);
			CalnenixAnalytics.getInstance().onApplicationError(error, parameters);
		} else if ("onApplicationTerminate".equals(action)) {
			String name = arguments.getString(0);
			Map<String, String> parameters = readStringMap(arguments, 1);
			CalnenixAnalytics.getInstance().onApplicationTerminate(name, parameters);
		} else if ("onActivityStart".equals(action)) {
			String name = arguments.getString(0);
			Map<String, String> parameters = readStringMap(arguments, 1);
			CalnenixAnalytics.getInstance().onActivityStart(name, parameters);
		} else if ("onActivityEnd".equals(action)) {
			String name = arguments.getString(0);
			Map<String, String> parameters = readStringMap(arguments, 1);
			CalnenixAnalytics.getInstance().onActivityEnd(name, parameters);
		} else if ("onAdClickEvent".equals(action)) {
			String eventPath = arguments.getString(0);
			String eventDesc = arguments.getString(1);
			String eventType = arguments.getString(2);
			Map<String, String> customData = readStringMap(arguments, 3);
			// For this action the ad name comes after the map, as a single string at index 4.
			// onAdImpressionEvent instead expects an array of ad names at that position.
			String adName = arguments.getString(4);
			CalnenixAnalytics.getInstance().onAdClickEvent(eventPath, eventDesc, eventType, customData, adName);
		} else if ("onAdImpressionEvent".equals(action)) {
			String eventPath = arguments.getString(0);
			String eventDesc = arguments.getString(1);
			String eventType = arguments.getString(2);
			Map<String, String> customData = readStringMap(arguments, 3);
			// Must be a JSON array; a plain string here throws JSONException.
			String[] adNames = readStringArray(arguments, 4);
			CalnenixAnalytics.getInstance().onAdImpressionEvent(eventPath, eventDesc, eventType, customData, adNames);
		} else if ("onButtonClick".equals(action)) {
			String eventPath = arguments.getString(0);
			String eventDesc = arguments.getString(1);
			String eventType = arguments.getString(2);
			Map<String, String> customData = readStringMap(arguments, 3);
			CalnenixAnalytics.getInstance().onButtonClick(eventPath, eventDesc, eventType, customData);
		} else if ("onConversionEvent".equals(action)) {
			String eventPath = arguments.getString(0);
			String eventDesc = arguments.getString(1);
			String eventType = arguments.getString(2);
			// The custom data is the map at index 3; content group and conversion name are strings read after it.
			Map<String, String> customData = readStringMap(arguments, 3);
			String contentGroup = arguments.getString(4);
			String conversionName = arguments.getString(5);
			CalnenixAnalytics.getInstance().onConversionEvent(eventPath, eventDesc, eventType, customData, contentGroup, conversionName);
		} else if ("onCustomEvent".equals(action)) {
			String eventPath = arguments.getString(0);
			String eventDesc = arguments.getString(1);
			Map<String, String> customData = readStringMap(arguments, 2);
			CalnenixAnalytics.getInstance().onCustomEvent(eventPath, eventDesc, customData);
		} else if ("onMediaEvent".equals(action)) {
			String eventPath = arguments.getString(0);
			String eventDesc = arguments.getString(1);
			String eventType = arguments.getString(2);
			Map<String, String> customData = readStringMap(arguments, 3);
			String contentGroup = arguments.getString(4);
			String mediaName = arguments.getString(5);
			String mediaType = arguments.getString(6);
			String mediaEventType = arguments.getString(7);
			CalnenixAnalytics.getInstance().onMediaEvent(eventPath, eventDesc, eventType, customData, contentGroup, mediaName, mediaType, mediaEventType);
		} else if ("onProductView".equals(action)) {
			String eventPath = arguments.getString(0);
			String eventDesc = arguments.getString(1);
			String eventType = arguments.getString(2);
			Map<String, String> customData = readStringMap(arguments, 3);
			String contentGroup = arguments.getString(4);
			String productId = arguments.getString(5);
			String productSku = arguments.getString(6);
			CalnenixAnalytics.getInstance().onProductView(eventPath, eventDesc, eventType, customData, contentGroup, productId, productSku);
		} else if ("onScreenView".equals(action)) {
			String eventPath = arguments.getString(0);
			String eventDesc = arguments.getString(1);
			String eventType = arguments.getString(2);
			Map<String, String> customData = readStringMap(arguments, 3);
			String contentGroup = arguments.getString(4);
			CalnenixAnalytics.getInstance().onScreenView(eventPath, eventDesc, eventType, customData, contentGroup);
		} else if ("onSearchEvent".equals(action)) {
			String eventPath = arguments.getString(0);
			String eventDesc = arguments.getString(1);
			String eventType = arguments.getString(2);
			Map<String, String> customData = readStringMap(arguments, 3);
			String searchPhrase = arguments.getString(4);
			String searchResult = arguments.getString(5);
			CalnenixAnalytics.getInstance().onSearchEvent(eventPath, eventDesc, eventType, customData, searchPhrase, searchResult);
		}
		// Always "OK"; failures reach the caller only as thrown exceptions.
		return "OK";
	}
}
