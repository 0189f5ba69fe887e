/*
 * Callback contract for HttpAction calls; each outcome carries the caller's what code back.
 */
package com.drasalin.elock.main.net;

public interface HttpActionResponseListener {
    public void doResponseSuccess(int what, Object obj);

    public void doResponseFalse(int what, String msg);

    public void doNoneResponse(int what);
}
