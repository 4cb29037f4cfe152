// Stand-in for the Wireless Messaging API (JSR 120), a device's SMS service that MicroEmulator
// lacks and no registry serves.
package javax.wireless.messaging;

public interface Message {
    void setAddress(String address);
}
