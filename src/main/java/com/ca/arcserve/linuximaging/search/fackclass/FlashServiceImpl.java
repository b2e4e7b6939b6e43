/*
 * The constructor ignores its URL and name; each endpoint call returns a new FlashServiceV2Impl.
 */
package com.ca.arcserve.linuximaging.search.fackclass;

import java.net.URL;

import javax.xml.namespace.QName;

public class FlashServiceImpl {
    public FlashServiceImpl(URL url, QName qName) {

    }
    public IFlashServiceV2 getFlashServiceImplHttpSoap11Endpoint(){
        return new FlashServiceV2Impl();
    }
}
