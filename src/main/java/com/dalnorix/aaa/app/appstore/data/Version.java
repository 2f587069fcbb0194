/*
 * Serializable holder whose single public AppVersion field is also what toString prints.
 */
package com.dalnorix.aaa.app.appstore.data;

import java.io.Serializable;

public class Version implements Serializable {

	private static final long serialVersionUID = 1L;


	public AppVersion appVersion;
	@Override
	public String toString() {
		return "Version [appVersion=" + appVersion + "]";
	}
	
	
}
