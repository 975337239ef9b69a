/* Stand-in for the Mastercard Sonic SDK's merchant (not served here): whom the animation plays for. */
package com.mastercard.sonic;

public class SonicMerchant {
    public final String name;

    public SonicMerchant(String name) {
        this.name = name;
    }
}
