/*
 * Lets other processes report watch time through a bound IVedioService binder, which hands it to
 * IntegralProvider.exchangeIntegral and returns that result string. Both binder methods funnel
 * into uploadWatchTime and differ only in whether an integral type id is supplied.
 */
package com.dalnorix.aaa.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.dalnorix.aaa.app.thirdprovider.IntegralProvider;
import com.dalnorix.xulapp.utils.XulLog;

public class MovieService extends Service
{
	private static final String TAG = MovieService.class.getSimpleName();
	@Override
	public IBinder onBind(Intent intent)
	{
		return new IVedioService.Stub()
		{
			@Override
			public String setWatchTime(String time) throws RemoteException
			{
				XulLog.d(TAG, "setWatchTime:" + time);
				// The one-argument variant passes a null integral type id.
				String result = uploadWatchTime(time, null);
				XulLog.d(TAG, "setWatchTime:" + result);
				return result;
			}

			@Override
			public String setWatchTimeAndIntegralTypeId(String time, String integralTypeId) throws RemoteException
			{
				XulLog.d(TAG, "setWatchTimeAndIntegralTypeId:" + time);
				String result = uploadWatchTime(time, integralTypeId);
				XulLog.d(TAG, "setWatchTimeAndIntegralTypeId:" + result);
				return result;
			}
		};
	}
	/**
	 * A fresh IntegralProvider is built per call, so no state is shared between uploads.
	 */
	private String uploadWatchTime(String watchTime, String integralTypeId)
	{
		return new IntegralProvider().exchangeIntegral(watchTime, integralTypeId);
	}
}
