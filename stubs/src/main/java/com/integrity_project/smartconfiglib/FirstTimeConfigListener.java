/*
 * Stand-in for the vendor Wi-Fi provisioning SDK's FirstTimeConfigListener, written from the
 * app's callers (com.wg1300.relay.RouterSettingUDPActivity). FirstTimeConfig reports the end of
 * a transmission through it: success (the module answered), error (socket failure) or timeout.
 */
package com.integrity_project.smartconfiglib;

public interface FirstTimeConfigListener {

	enum FtcEvent {
		FTC_SUCCESS, FTC_ERROR, FTC_TIMEOUT
	}

	/** Called once per transmission, on its background thread; error is null unless FTC_ERROR. */
	void onFirstTimeConfigEvent(FtcEvent event, Exception error);
}
