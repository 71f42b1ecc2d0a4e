/*
 * Java-side jni4net proxy for a CLR class whose native statics run in .NET: one returns a string
 * array, one returns bytes for an alias string, and one returns bytes made from an alias and input
 * bytes.
 */
package veltavo;

import net.sf.jni4net.attributes.ClrConstructor;
import net.sf.jni4net.attributes.ClrMethod;
import net.sf.jni4net.attributes.ClrType;
import net.sf.jni4net.inj.IClrProxy;
import net.sf.jni4net.inj.INJEnv;

import system.Type;

@ClrType
public class CngProvider extends system.Object {

    protected CngProvider(INJEnv __env, long __handle) {
        super(__env, __handle);
    }

    @ClrConstructor("()V")
    public CngProvider() {
        // Starts with no CLR handle; the native constructor call below creates the .NET instance
        // and binds it to this proxy.
        super(null, 0);
        __ctorCngProvider0(this);
    }

    @ClrMethod("()V")
    native private static void __ctorCngProvider0(IClrProxy __this);

    @ClrMethod("()[LSystem/String;")
    public native static String[] LoadCerts();

    @ClrMethod("(LSystem/String;)[B")
    public native static byte[] GetCertByAlias(String alias);

    @ClrMethod("(LSystem/String;[B)[B")
    public native static byte[] SignFileHash(String alias, byte[] dataToSign);

    public static Type typeof() {
        return staticType;
    }

    private static Type staticType;

    /**
     * The bridge sets the CLR type here when the type is registered; until then typeof returns
     * null.
     */
    private static void InitJNI(INJEnv env, Type type) {
        staticType=type;
    }
}
