package com.zaltenor.jamalert.service;

/**
 * Bridge the page scripts see as "zibase" and "jamalert"; it only knows its page.
 */
public final class ZibaseWebInterface
{
    public WebViewController scriptContext;

    public ZibaseWebInterface(WebViewController scriptContext)
    {
        this.scriptContext = scriptContext;
    }
}
