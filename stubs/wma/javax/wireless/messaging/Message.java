/*
 * Stand-in (stubs/wma): the part of the WMA (JSR-120) API that the program calls. WMA is not
 * served for MicroEmulator; this lets the program build and run. Not shipped in the app jar.
 */
package javax.wireless.messaging;

public interface Message {
    String getAddress();

    void setAddress(String address);
}
