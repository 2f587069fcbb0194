package com.dalnorix.aaa.app.service;

// Watch-time reports from player apps, which earn the user points.
interface IVedioService {
    String setWatchTime(String time);
    String setWatchTimeAndIntegralTypeId(String time, String integralTypeId);
}
