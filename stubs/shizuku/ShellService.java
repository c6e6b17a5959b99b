// Device stand-in: the Shizuku service of a device (moe.shizuku.privileged.api, running as the shell user), which these machines lack; it runs each command with this machine's shell, in a sandbox standing for the device's shared storage.
package shizuku;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;
import rikka.shizuku.ShizukuApiConstants;

/**
 * The binder the Shizuku API receives through {@code Shizuku.onBinderReceived}, as it receives the
 * real service's. Each process runs here as a local process:
 * <ul>
 * <li>the device path {@code /storage/emulated} in a command or working folder is the folder
 * {@link #ROOT} (system property {@code shizuku.root}, else a temp folder made per JVM), so
 * {@code /storage/emulated/0/...} is {@code ROOT/0/...};</li>
 * <li>the device commands this machine lacks come first on PATH: {@code wm size [WxH|reset]} keeps
 * the size it was given (the physical size is the one passed in), {@code am force-stop} stops
 * nothing (no app runs on this device) and {@code pidof} finds no app process;</li>
 * <li>stdin is taken from what the caller wrote before it first reads, waits or asks for the exit
 * value: the process starts then, and its output is read once it has ended.</li>
 * </ul>
 * The permission starts not granted; a request is allowed, as if the user tapped allow, and the
 * answer reaches the app from another thread, as the service's would.
 */
public class ShellService extends IShizukuService.Stub {

    private static final String DEVICE_STORAGE = "/storage/emulated";
    private static final int SHELL_UID = 2000;

    /** Where /storage/emulated stands on this machine. */
    public static final File ROOT = root();

    private final File bin;
    private IShizukuApplication application;
    private volatile boolean granted;

    public ShellService(String physicalSize) throws IOException {
        File device = Files.createTempDirectory("shizuku-device").toFile();
        bin = new File(device, "bin");
        bin.mkdirs();
        String wmState = new File(device, "wm_size").getPath();
        command("wm", "# wm size [WxH|reset]; other wm commands are not there\n"
                + "f='" + wmState + "'\n"
                + "[ \"$1\" = size ] || { echo \"wm: $1: not supported here\" >&2; exit 1; }\n"
                + "case \"$2\" in\n"
                + "  '') echo 'Physical size: " + physicalSize + "'; if [ -s \"$f\" ]; then echo \"Override size: $(cat \"$f\")\"; fi ;;\n"
                + "  reset) rm -f \"$f\" ;;\n"
                + "  *) expr \"$2\" : '[0-9][0-9]*x[0-9][0-9]*$' >/dev/null || { echo \"Error: bad size $2\" >&2; exit 1; }\n"
                + "     echo \"$2\" > \"$f\" ;;\n"
                + "esac\n");
        command("am", "# am force-stop [--user N] PACKAGE: no app runs on this device; other am commands are not there\n"
                + "[ \"$1\" = force-stop ] && exit 0\n"
                + "echo \"am: $1: not supported here\" >&2; exit 1\n");
        command("pidof", "# no app process runs on this device\nexit 1\n");
    }

    private static File root() {
        try {
            String given = System.getProperty("shizuku.root");
            File root = given != null ? new File(given) : Files.createTempDirectory("shizuku-storage").toFile();
            root.mkdirs();
            return root.getAbsoluteFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void command(String name, String body) throws IOException {
        File file = new File(bin, name);
        Files.write(file.toPath(), ("#!/bin/sh\n" + body).getBytes(StandardCharsets.UTF_8));
        file.setExecutable(true);
    }

    private static String onThisMachine(String text) {
        return text == null ? null : text.replace(DEVICE_STORAGE, ROOT.getPath());
    }

    @Override
    public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) throws RemoteException {
        if (!granted) throw new SecurityException("Permission denied");
        String[] command = new String[cmd.length];
        for (int i = 0; i < cmd.length; i++) command[i] = onThisMachine(cmd[i]);
        ProcessBuilder builder = new ProcessBuilder(command);
        if (env != null) {
            for (String entry : env) {
                int eq = entry.indexOf('=');
                if (eq > 0) builder.environment().put(entry.substring(0, eq), entry.substring(eq + 1));
            }
        }
        builder.environment().put("PATH", bin.getPath() + File.pathSeparator + builder.environment().get("PATH"));
        if (dir != null) builder.directory(new File(onThisMachine(dir)));
        try {
            return new RemoteProcess(builder);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void attachApplication(IShizukuApplication application, Bundle args) throws RemoteException {
        this.application = application;
        Bundle reply = new Bundle();
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, SHELL_UID);
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, ShizukuApiConstants.SERVER_VERSION);
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION, ShizukuApiConstants.SERVER_PATCH_VERSION);
        reply.putString(ShizukuApiConstants.BIND_APPLICATION_SERVER_SECONTEXT, getSELinuxContext());
        reply.putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, granted);
        reply.putBoolean(ShizukuApiConstants.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, false);
        application.bindApplication(reply);
    }

    @Override
    public void requestPermission(int requestCode) throws RemoteException {
        granted = true;
        final IShizukuApplication app = application;
        if (app == null) return;
        // the service answers later, from its own process: here from another thread
        new Thread(() -> {
            Bundle reply = new Bundle();
            reply.putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, true);
            try {
                app.dispatchRequestPermissionResult(requestCode, reply);
            } catch (RemoteException ignored) {
                // the app is gone
            }
        }, "shizuku-permission").start();
    }

    @Override
    public boolean checkSelfPermission() {
        return granted;
    }

    @Override
    public int getVersion() {
        return ShizukuApiConstants.SERVER_VERSION;
    }

    @Override
    public int getUid() {
        return SHELL_UID;
    }

    @Override
    public int checkPermission(String permission) {
        return PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public String getSELinuxContext() {
        return "u:r:shell:s0";
    }

    @Override
    public boolean shouldShowRequestPermissionRationale() {
        return false;
    }

    // The rest of the service (system properties, user services, package events) is not used here.
    @Override public String getSystemProperty(String name, String defaultValue) { return defaultValue; }
    @Override public void setSystemProperty(String name, String value) { }
    @Override public int addUserService(moe.shizuku.server.IShizukuServiceConnection conn, Bundle options) { return -1; }
    @Override public int removeUserService(moe.shizuku.server.IShizukuServiceConnection conn, Bundle options) { return 0; }
    @Override public void exit() { }
    @Override public void attachUserService(android.os.IBinder binder, Bundle options) { }
    @Override public void dispatchPackageChanged(android.content.Intent intent) { }
    @Override public boolean isHidden(int uid) { return false; }
    @Override public void dispatchPermissionConfirmationResult(int requestUid, int requestPid, int requestCode, Bundle data) { }
    @Override public int getFlagsForUid(int uid, int mask) { return 0; }
    @Override public void updateFlagsForUid(int uid, int mask, int value) { }

    /** One command: started on first need, its stdin, stdout and stderr kept in files. */
    private static final class RemoteProcess extends IRemoteProcess.Stub {
        private final ProcessBuilder builder;
        private final File in;
        private final File out;
        private final File err;
        private Process process;

        RemoteProcess(ProcessBuilder builder) throws IOException {
            this.builder = builder;
            in = File.createTempFile("shizuku-in", null);
            out = File.createTempFile("shizuku-out", null);
            err = File.createTempFile("shizuku-err", null);
            out.deleteOnExit();
            err.deleteOnExit();
        }

        private synchronized Process started() {
            if (process == null) {
                try {
                    process = builder.redirectInput(in).redirectOutput(out).redirectError(err).start();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                } finally {
                    in.delete();
                }
            }
            return process;
        }

        private ParcelFileDescriptor ended(File file) {
            waitFor();
            try {
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            } finally {
                file.delete(); // read once; the open descriptor keeps the text
            }
        }

        @Override
        public ParcelFileDescriptor getOutputStream() {
            try {
                return ParcelFileDescriptor.open(in, ParcelFileDescriptor.MODE_WRITE_ONLY);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public ParcelFileDescriptor getInputStream() {
            return ended(out);
        }

        @Override
        public ParcelFileDescriptor getErrorStream() {
            return ended(err);
        }

        @Override
        public int waitFor() {
            try {
                return started().waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }

        @Override
        public int exitValue() {
            return started().exitValue();
        }

        @Override
        public synchronized void destroy() {
            if (process != null) process.destroy();
        }

        @Override
        public boolean alive() {
            return started().isAlive();
        }

        @Override
        public boolean waitForTimeout(long timeout, String unit) {
            try {
                return started().waitFor(timeout, TimeUnit.valueOf(unit));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
