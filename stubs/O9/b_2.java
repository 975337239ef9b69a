/* Stand-in for the Mastercard Sonic SDK's "prepared" listener, under the minified name the code uses. */
package O9;

public interface b_2 {
    void a(int status);
}
