/*
 * Checks a client's platform version and user agent against a minimum.
 */
package com.lorsavia.webreader.util;

public class DeviceCheck {

	public static final float MIN_PLATFORM_VERSION = (float) 6.0;
	
	public static boolean isSupported( float platformVersion, String userAgent ) {
    	boolean passesVersionCheck = true;
    	// A zero version or a null or empty agent passes. Otherwise the version must be at least
    	// 6.0 and the agent exactly "iphone" or "ipad", so (5.1, "iphone") fails.
    	if (( platformVersion != 0 ) && ( userAgent != null ) && (! userAgent.equals( "" ) ) ) {
    		// assume all is well if version and agent aren't passed    		
    		passesVersionCheck = (( platformVersion >= MIN_PLATFORM_VERSION ) &&
    				              ( userAgent == null || userAgent.equals( "iphone" ) ||
    				                                     userAgent.equals( "ipad" ) ));
    	}
    	return passesVersionCheck;
	}
}
