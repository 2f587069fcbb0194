// Stand-in for the XUL app framework's cache centre: a static registry of in-memory cache
// domains by id.
package com.dalnorix.xulapp.cache;

import java.util.HashMap;

public class XulCacheCenter {
	private static final HashMap<Integer, XulCacheDomain> _domains = new HashMap<Integer, XulCacheDomain>();
	private static String _version;
	private static String _revision;

	public static CacheDomainBuilder buildCacheDomain(int domainId) {
		return new CacheDomainBuilder(domainId);
	}

	public static XulCacheDomain getCacheDomain(int domainId) {
		synchronized (_domains) {
			return _domains.get(domainId);
		}
	}

	/** Empties every domain. */
	public static void clear() {
		synchronized (_domains) {
			for (XulCacheDomain domain : _domains.values()) {
				domain.clear();
			}
		}
	}

	public static void setVersion(String version) {
		_version = version;
	}

	public static void setRevision(String revision) {
		_revision = revision;
	}

	public static class CacheDomainBuilder {
		private final int _domainId;
		private long _lifeTime;

		CacheDomainBuilder(int domainId) {
			_domainId = domainId;
		}

		public CacheDomainBuilder setDomainFlags(int flags) {
			return this;
		}

		/** Entry lifetime in ms; 0 (the default) keeps entries until removed. */
		public CacheDomainBuilder setLifeTime(long lifeTime) {
			_lifeTime = lifeTime;
			return this;
		}

		public CacheDomainBuilder setMaxFileSize(long size) {
			return this;
		}

		public CacheDomainBuilder setMaxMemorySize(long size) {
			return this;
		}

		public CacheDomainBuilder setMaxMemoryCount(int count) {
			return this;
		}

		/** Registers a new domain, or returns the one already registered under this id. */
		public XulCacheDomain build() {
			synchronized (_domains) {
				XulCacheDomain domain = _domains.get(_domainId);
				if (domain == null) {
					domain = new XulCacheDomain();
					domain.setLifeTime(_lifeTime);
					_domains.put(_domainId, domain);
				}
				return domain;
			}
		}
	}
}
