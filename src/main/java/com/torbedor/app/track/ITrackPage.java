package com.torbedor.app.track;

/** A page whose name and type go with its tracking events as "page" and "page_type". */
public interface ITrackPage {
    String getPageName();

    String getPageType();
}
