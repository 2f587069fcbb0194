// Stand-in for the XUL app framework's data provider base: turns a clause into an operation.
package com.dalnorix.xulapp.model;

public class XulDataProvider {
	public XulDataOperation execClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
		return null;
	}

	public XulDataOperation execPullClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
		return execClause(ctx, clauseInfo);
	}
}
