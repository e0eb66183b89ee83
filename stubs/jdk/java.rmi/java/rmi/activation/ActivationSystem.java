/*
 * Stand-in for java.rmi.activation.ActivationSystem, which JDK 17 removed and Apache River's
 * ServiceStarter still loads. Compiled as a patch of java.rmi. Activation itself is not used.
 */
package java.rmi.activation;

public interface ActivationSystem extends java.rmi.Remote {
    int SYSTEM_PORT = 1098;
}
