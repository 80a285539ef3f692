/*
 * Pairing timeout: a pairingId of zero or more means pairing is still pending, so the user is told
 * it failed; the id is then always reset to -1.
 */
package com.zaltenor.jamalert.service;

final class PairingTimeoutRunnable implements Runnable {

	final BeewiBleService owner;

	PairingTimeoutRunnable(final BeewiBleService owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		if (owner.pairingId >= 0) {
			final String info = owner.context.getResources().
				getString(R.string.ble_pairing_terminated_and_unsuccessful);
			// The cast on the next line needs owner.context to be the main activity; any other
			// context throws ClassCastException.
			JamalertServiceMainActivity.notifyMessage(info, 0);
			((JamalertServiceMainActivity) owner.context).showToast(true, info);
		}
		owner.pairingId = -1;

	}

}
