/*
 * Runnable that clears the owner's backPressedFlag first and then calls onBackPressed, so that
 * call already sees the flag as false.
 */
package com.zaltenor.jamalert.service;

final class ResetBackPressedRunnable
    implements Runnable
{

    final JamalertServiceMainActivity owner;

    ResetBackPressedRunnable(JamalertServiceMainActivity owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.backPressedFlag = false;
        owner.onBackPressed();
    }
}
