/*
 * Stand-in for java.rmi.activation.ActivationID, which JDK 17 removed and Apache River's JERI
 * runtime still loads. Compiled as a patch of java.rmi. Activation itself is not used.
 */
package java.rmi.activation;

public class ActivationID implements java.io.Serializable {
}
