/* Stand-in for the parking backend: the app's API (see Backend). */
package backend;

final class AppApi {
    void register(Backend backend) {
    }
}
