/* Stand-in for the Google Play licensing service interface; only its name is used (the bind action). */
package com.android.vending.licensing;

/**
 * Has no checkLicense, unlike the licensing service's interface.
 */
public interface ILicensingService {
}
