/*
 * Runnable that sets the owning activity's keyReady flag to true; nothing in this class clears it.
 */
package com.zaltenor.jamalert.service;

final class EnableFlagRunnable
    implements Runnable
{

    final JamalertServiceMainActivity owner;

    EnableFlagRunnable(JamalertServiceMainActivity owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.keyReady = true;
    }
}
