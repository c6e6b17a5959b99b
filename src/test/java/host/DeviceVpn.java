// Stands in for the device's VPN system service (IVpnManager) and the package service its Builder asks.
package host;

import android.content.pm.IPackageManager;
import android.net.IVpnManager;
import android.net.VpnService;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/**
 * Under Robolectric, VpnService.Builder finds no package service (addAllowedApplication fails) and
 * an IVpnManager answering every call with null, so establish() never gives an interface. These
 * answer as the system does: establishVpn gives null while the app has no VPN consent
 * (VpnService.prepare returns an intent), else a file descriptor for the interface. Every other
 * call gets its type's default.
 */
public final class DeviceVpn {

    /** The configuration of the last tunnel asked for. */
    public static volatile VpnConfig lastConfig;

    private DeviceVpn() {
    }

    public static void install() {
        ShadowServiceManager.addBinderService("package", IPackageManager.class,
                service(IPackageManager.class, (proxy, method, args) -> defaultOf(method.getReturnType())));
        ShadowServiceManager.addBinderService("vpn_management", IVpnManager.class,
                service(IVpnManager.class, (proxy, method, args) -> {
                    if (!method.getName().equals("establishVpn")) return defaultOf(method.getReturnType());
                    lastConfig = (VpnConfig) args[0];
                    if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
                    return ParcelFileDescriptor.createPipe()[0];
                }));
    }

    private static <T extends IInterface> T service(Class<T> type, InvocationHandler answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, answers));
    }

    private static Object defaultOf(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        return null;
    }
}
