// Stand-in for the VPN core library (libbox), which is not part of this build.
package io.nekohasekai.libbox;

/** The app that owns a connection. */
public final class ConnectionOwner {
    public int userId;
    public String userName;

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
