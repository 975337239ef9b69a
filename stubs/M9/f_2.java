/* Stand-in for the Mastercard Sonic SDK's environment type, under the minified name the code uses. */
package M9;

public enum f_2 { PRODUCTION }
