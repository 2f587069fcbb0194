// Stand-in for the XUL app framework's HTTP statistics filter: keeps no statistics, passes all on.
package com.dalnorix.xulapp.http;

public class XulHttpStatisticFilter extends XulHttpFilter {
	@Override
	public String name() {
		return "http statistic";
	}
}
