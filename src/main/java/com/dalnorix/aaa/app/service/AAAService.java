/*
 * Exposes authentication, info lookup, media authorization, media exchange, user cards and product
 * list calls to other processes through a bound IAAAService binder. Each binder method logs its
 * argument, forwards to a private helper that builds a fresh provider, logs the returned string
 * and returns it unchanged. No state is kept between calls, so they can arrive in any order.
 */
package com.dalnorix.aaa.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.dalnorix.aaa.app.thirdprovider.AuthProvider;
import com.dalnorix.aaa.app.thirdprovider.InfoProvider;
import com.dalnorix.aaa.app.thirdprovider.MediaAuthProvider;
import com.dalnorix.aaa.app.thirdprovider.PurchaseProvider;
import com.dalnorix.xulapp.utils.XulLog;

public class AAAService extends Service
{
	private static final String TAG = AAAService.class.getSimpleName();
	@Override
	public IBinder onBind(Intent intent)
	{
		// Each onBind call returns a new stub; its methods run on binder threads rather than the
		// main thread, so calls may overlap.
		return new IAAAService.Stub()
		{
			@Override
			public String auth(String authInfo) throws RemoteException
			{
				XulLog.d(TAG, "auth authInfo:" + authInfo);
				String result = userAuth(authInfo);
				XulLog.d(TAG, "auth result:" + result);
				return result;
			}

			@Override
			public String getInfo(String info) throws RemoteException
			{
				XulLog.d(TAG, "getInfo info:" + info);
				// The outer-class qualifier is required here: an unqualified getInfo would resolve
				// to this stub method and recurse without end, and the same holds for the other
				// qualified calls.
				String result = AAAService.this.getInfo(info);
				XulLog.d(TAG, "getInfo result:" + result);
				return result;
			}

			@Override
			public String mediaAuth(String authInfo) throws RemoteException
			{
				XulLog.d(TAG, "mediaAuth authInfo:" + authInfo);
				String result = AAAService.this.mediaAuth(authInfo);
				XulLog.d(TAG, "mediaAuth result:" + result);
				return result;
			}

			@Override
			public String exchangeMedia(String info) throws RemoteException
			{
				XulLog.d(TAG, "exchangeMedia info:" + info);
				String result = AAAService.this.exchangeMedia(info);
				XulLog.d(TAG, "exchangeMedia result:" + result);
				return result;
			}

			@Override
			public String getUserCards(String info) throws RemoteException
			{
				XulLog.d(TAG, "getUserCards info:" + info);
				String result = AAAService.this.getUserCards(info);
				XulLog.d(TAG, "getUserCards result:" + result);
				return result;
			}

			@Override
			public String getProductList(String info) throws RemoteException
			{
				XulLog.d(TAG, "getProductList info:" + info);
				String result = AAAService.this.getProductList(info);
				XulLog.d(TAG, "getProductList result:" + result);
				return result;
			}
		};
	}

	/**
	 * Every helper creates its provider per call, so providers hold nothing across requests;
	 * getInfo and getProductList also log their input a second time.
	 */
	private String userAuth(String authInfo)
	{
		return new AuthProvider().auth(authInfo);
	}

	private String mediaAuth(String authInfo)
	{
		return new MediaAuthProvider().mediaAuth(authInfo);
	}
	private String getInfo(String info)
	{
		XulLog.d(TAG, "info:" + info);
		return new InfoProvider().getInfo(info);
	}

	private String exchangeMedia(String info)
	{
		return new PurchaseProvider().exchangeMedia(info);
	}

	private String getUserCards(String info)
	{
		return new PurchaseProvider().getUserCards(info);
	}
	private String getProductList(String info)
	{
		XulLog.d(TAG, "getProductList:" + info);
		return new PurchaseProvider().getProductList(info);
	}
}
