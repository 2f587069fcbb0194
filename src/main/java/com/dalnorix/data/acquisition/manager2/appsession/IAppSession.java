/*
 * Session contract: start, expiry check from a last action time, forced refresh.
 */
package com.dalnorix.data.acquisition.manager2.appsession;

public interface IAppSession {

    void appStart();

    boolean isSessionIDExpired(long lastUserActionTime);

    void refreshAndUpload();
}
