/*
 * Java-side jni4net proxy for a CLR class whose one static call signs bytes in .NET.
 */
package veltavo;

import net.sf.jni4net.attributes.ClrMethod;
import net.sf.jni4net.attributes.ClrType;
import net.sf.jni4net.inj.INJEnv;

import system.Type;

@ClrType
public class SignUsingCertificate extends system.Object {

    protected SignUsingCertificate(INJEnv __env, long __handle) {
        super(__env, __handle);
    }

    protected SignUsingCertificate() {
        super(null, 0);
    }

    /**
     * The certificate and password are typed as plain system.Object, but the CLR side expects an
     * X509Certificate and a SecureString proxy.
     */
    @ClrMethod("(LSystem/Security/Cryptography/X509Certificates/X509Certificate;[BLSystem/Security/SecureString;)[B")
    public native static byte[] SignData(system.Object certificate, byte[] data, system.Object password);

    public static Type typeof() {
        return staticType;
    }

    private static Type staticType;

    private static void InitJNI(INJEnv env, Type type) {
        staticType=type;
    }
}
