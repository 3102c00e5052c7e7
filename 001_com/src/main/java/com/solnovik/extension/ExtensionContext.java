package com.solnovik.extension;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class ExtensionContext extends FREContext {

	@Override
	public void dispose() {
		// Clearing the static context makes Extension.log silent and sends push messages down the
		// no-context path.
		Extension.context = null;
	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
		// Keys are the names the ActionScript side calls: each function's class name.
		functionMap.put("SetKeepScreenFlag", new SetKeepScreenFlag());
		functionMap.put("GetAdvertisingId", new GetAdvertisingId());
		functionMap.put("GetPushEnable", new GetPushEnable());
		functionMap.put("GetPushToken", new GetPushToken());
		return functionMap;
	}
}
