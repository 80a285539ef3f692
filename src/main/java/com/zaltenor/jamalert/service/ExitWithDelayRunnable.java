/*
 * Runnable that only forwards to the owning activity's exitWithDelay, so that call can be posted
 * as a task.
 */
package com.zaltenor.jamalert.service;

final class ExitWithDelayRunnable
    implements Runnable
{

    final JamalertServiceMainActivity owner;

    ExitWithDelayRunnable(JamalertServiceMainActivity owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.exitWithDelay();
    }
}
