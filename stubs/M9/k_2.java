/* Stand-in for the Mastercard Sonic SDK's animation type, under the minified name the code uses. */
package M9;

public enum k_2 { SOUND_AND_ANIMATION }
