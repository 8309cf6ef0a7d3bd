/*
 * Stand-in for the Shizuku service, the privileged server that the Shizuku app runs on a phone.
 * A local binder for IShizukuService: it runs newProcess as a local process, handing back its exit
 * code, output and errors.
 * start() hands it in as the Shizuku app's call to the app's ShizukuProvider does.
 */
package moe.shizuku.server;

import android.os.Binder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import rikka.shizuku.Shizuku;

public class LocalShizukuService extends Binder {

    public static void start(String packageName) {
        Shizuku.onBinderReceived(new LocalShizukuService(), packageName);
    }

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        return proxy(IShizukuService.class, (p, m, a) -> {
            switch (m.getName()) {
                case "newProcess": return newProcess((String[]) a[0]);
                case "asBinder": return this;
                default: throw new UnsupportedOperationException(m.getName());
            }
        });
    }

    private static IRemoteProcess newProcess(String[] cmd) throws RemoteException {
        try {
            File out = File.createTempFile("shizuku", ".out"), err = File.createTempFile("shizuku", ".err");
            int exit = new ProcessBuilder(cmd).redirectOutput(out).redirectError(err).start().waitFor();
            return proxy(IRemoteProcess.class, (p, m, a) -> {
                switch (m.getName()) {
                    case "getInputStream": return ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY);
                    case "getErrorStream": return ParcelFileDescriptor.open(err, ParcelFileDescriptor.MODE_READ_ONLY);
                    case "waitFor": case "exitValue": return exit;
                    case "asBinder": return new Binder();
                    default: throw new UnsupportedOperationException(m.getName());
                }
            });
        } catch (Exception e) {
            throw new RemoteException(e.toString());
        }
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }
}
