/*
 * Maps integer string ids, offset from a base of 1000 (so 1001 and 1101), to language query paths
 * and resolves them through App.xulQueryLang; init must run first, or every lookup returns an
 * empty string.
 */
package com.dalnorix.aaa.app.utils;

import com.dalnorix.aaa.app.App;

import java.util.HashMap;

public class AppStringHelper {
	private final static int STRING_RESOURCE_ID_BASE = 1000;
	public final static int ID_USERCENTER_ACCOUNT = STRING_RESOURCE_ID_BASE + 1;
	public final static int ID_ERROR_CONTACT = STRING_RESOURCE_ID_BASE + 101;

	private static HashMap<Integer, String> langStringMap = new HashMap<>();

	public static void init() {
		addStringRes(ID_USERCENTER_ACCOUNT, "#lang/usercenter/account");
		addStringRes(ID_ERROR_CONTACT, "#lang/error/contact");
	}
	private static void addStringRes(Integer id, String value) {
		langStringMap.put(id, value);
	}

	public final static String getStringById(int id) {
		if (!langStringMap.containsKey(id)) {
			return "";
		}
		return App.xulQueryLang(langStringMap.get(id), "");
	}
}
