// Plain stand-in for the SMSSDK event handler type (not served by any registry): the app only declares a field of it.
package cn.smssdk;

public class EventHandler {
}
