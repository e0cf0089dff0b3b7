package ec.unomas.app;

/**
 * The server's answer to a device registration; any object means the token was taken.
 */
public class TokenObject {
}
