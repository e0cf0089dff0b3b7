/*
 * Callback pair: messageReceived passes a received message's text; onTimeout signals waiting
 * ended.
 */
package ec.unomas.app;

public interface SmsListener {
    void messageReceived(String messageText);
    void onTimeout();
}
