// Stand-in for the host store SDK (not in this repo): only the members the provider calls.
package com.zenbevio.udp.sdk;

public interface LicenseCheckCallback {
}
