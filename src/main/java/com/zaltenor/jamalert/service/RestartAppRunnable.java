/*
 * Runnable wrapper that calls the owning activity's restartApp, so the restart can be posted and
 * run later.
 */
package com.zaltenor.jamalert.service;

final class RestartAppRunnable
    implements Runnable
{

    final JamalertServiceMainActivity owner;

    RestartAppRunnable(JamalertServiceMainActivity owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.restartApp();
    }
}
