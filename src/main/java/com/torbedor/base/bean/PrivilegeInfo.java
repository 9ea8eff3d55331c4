package com.torbedor.base.bean;

/**
 * The user's VIP privilege. Java, because callers use both {@code isVip()} and the property
 * {@code isVip}.
 */
public class PrivilegeInfo {
    /** 1: an active VIP. */
    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isVip() {
        return status == 1;
    }
}
