/*
 * Constant names match ActivationManager's modes where one exists, because MarketManager maps them
 * by name.
 */
package jp.syronor.activation;

/** The licence check named by the manifest's authCode. Yahoo and Tstore have no check of their own. */
public enum MarketCode {
	Android, Syronor, Auto, Disabled, Both, Yahoo, Tstore
}
