/*
 * Stand-in for java.rmi.activation.ActivationException, which JDK 17 removed and Apache River's
 * ServiceStarter still loads. Compiled as a patch of java.rmi.
 */
package java.rmi.activation;

public class ActivationException extends Exception {
    public ActivationException(String message) {
        super(message);
    }

    public ActivationException(String message, Throwable cause) {
        super(message, cause);
    }
}
