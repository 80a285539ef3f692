package com.zaltenor.jamalert.service;

/**
 * Bridge the page scripts see as "recorder"; it only knows its page.
 */
public final class WebAppInterfaceRecorder
{
    public WebViewController scriptContext;

    public WebAppInterfaceRecorder(WebViewController scriptContext)
    {
        this.scriptContext = scriptContext;
    }
}
