package com.dalnorix.aaa.app.service;

// AAA calls for other apps. Each takes and returns a JSON string.
interface IAAAService {
    String auth(String authInfo);
    String getInfo(String info);
    String mediaAuth(String authInfo);
    String exchangeMedia(String info);
    String getUserCards(String info);
    String getProductList(String info);
}
