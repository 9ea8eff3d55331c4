package com.torbedor.app.host.api;

/**
 * The build's host settings. Java, since callers read both {@code host().dg} and
 * {@code host().getDG()}.
 */
public interface IHost {
    /** 3 is the formal (production) build. */
    int getDG();

    String getChannelId();
}
