/* Stand-in for the Mastercard Sonic SDK's "played" listener, under the minified name the code uses. */
package O9;

public interface a_2 {
    void a(int status);
}
