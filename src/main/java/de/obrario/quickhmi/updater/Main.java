/*
 * Applies a pending server update to the installation in the working directory. After logging the
 * environment, it exits if ServerUpdate reports no pending update. Otherwise it backs up the
 * current jars and the external library folder, plus the shell scripts and the init.d daemon on
 * Linux, then copies the new files from ServerUpdate's locations over them. A success flag,
 * cleared by any failed copy, causes most later steps to be skipped. On success the backup and the
 * server_update folder are deleted and the Windows RuntimeManager is relaunched; on failure the
 * backup is copied back, then deleted.
 */
package de.obrario.quickhmi.updater;

import de.obrario.quickhmi.server.Version;
import de.obrario.quickhmi.servercommons.OSValidator;
import de.obrario.quickhmi.servercommons.ServerUpdate;
import de.obrario.quickhmi.servercommons.ServerUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.logging.log4j.LogManager;

public class Main {
    public static void main(String[] args) {
        // Set by -skipRmUpdate, this leaves both RuntimeManager jars untouched and suppresses the
        // Windows restart at the end. -console is accepted but changes nothing, and any other
        // argument is ignored.
        boolean skipRmUpdate = false;

        for (String arg : args) {
            if (arg.equals("-console")) {
                // NOOP
            } else if (arg.equals("-skipRmUpdate")) {
                skipRmUpdate = true;
            }
        }

        // These properties are set before the first LogManager.getLogger call, so a logging
        // configuration that refers to them sees them when Log4j starts.
        System.setProperty("logfiledir", Paths.get(ServerUtils.getProgramDataDir(), "logs", "updater").toString());
        System.setProperty("loglevel", "info");
        File pwd = new File(".");

        LogManager.getLogger().info("#####");
        LogManager.getLogger().info("Updater Version " + Version.CURRENT);
        LogManager.getLogger().info("Java Version " + Version.currentVersion());
        LogManager.getLogger().info("OS " + OSValidator.getOS() + "(" + OSValidator.osDetails + ")");
        // The offset in milliseconds is cut to whole hours by integer division. For example, +5:30
        // is 19,800,000 ms, which logs as 5.
        LogManager.getLogger().info("TZ UTC " + TimeZone.getDefault().getOffset(new Date().getTime()) / 1000 / 60 / 60);
        LogManager.getLogger().info("PWD " + pwd.getAbsolutePath());
        LogManager.getLogger().info("#####");

        if (ServerUpdate.isUpdatePending()) {
            LogManager.getLogger().info("Update to version " + ServerUpdate.getUpdateVersion() + " available.");
        } else {
            LogManager.getLogger().info("No update available. Closing updater.");
            return;
        }

        // If the backup fails, main returns before any installed file has been replaced, so no
        // rollback is needed at this point.
        if (!createBackup()) {
            return;
        }

        boolean success = true;

        // Targets are resolved against the absolute form of ".", so the path keeps a "." segment,
        // such as /opt/qhmi/./qhmi_server.jar, which still names a file in the working directory.
        Path serverTargetPath = Paths.get(new File(".").getAbsolutePath(), "qhmi_server.jar");
        File serverFile = ServerUpdate.getServerJar();
        try {
            // REPLACE_EXISTING is needed because the installed jar is present; without it,
            // Files.copy throws FileAlreadyExistsException.
            Files.copy(serverFile.toPath(), serverTargetPath, StandardCopyOption.REPLACE_EXISTING);
            LogManager.getLogger().info("Server successfully updated (" + serverFile.getName() + ").");
        } catch (IOException e) {
            success = false;
            LogManager.getLogger().error("Error updating Server (" + serverFile.getName() + ").", e);
        }

        // Both RuntimeManager jars are tried only after the server jar succeeded. Within this
        // block, the console jar is still tried even when the qhmi_rm.jar copy failed.
        if (success && !skipRmUpdate) {
            Path rmTargetPath = Paths.get(new File(".").getAbsolutePath(), "qhmi_rm.jar");
            File rmFile = ServerUpdate.getRmJar();
            try {
                Files.copy(rmFile.toPath(), rmTargetPath, StandardCopyOption.REPLACE_EXISTING);
                LogManager.getLogger().info("RuntimeManager successfully updated (" + rmFile.getName() + ").");
            } catch (IOException e) {
                success = false;
                LogManager.getLogger().error("Error updating RuntimeManager (" + rmFile.getName() + ").", e);
            }

            Path consoleRmTargetPath = Paths.get(new File(".").getAbsolutePath(), "qhmi_console_rm.jar");
            File consoleRmFile = ServerUpdate.getConsoleRmJar();
            try {
                Files.copy(consoleRmFile.toPath(), consoleRmTargetPath, StandardCopyOption.REPLACE_EXISTING);
                LogManager.getLogger().info("Console RuntimeManager successfully updated (" + consoleRmFile.getName() + ").");
            } catch (IOException e) {
                success = false;
                LogManager.getLogger().error("Error updating Console RuntimeManager (" + consoleRmFile.getName() + ").", e);
            }
        }

        Path externalTargetDir = Paths.get(new File(".").getAbsolutePath(), "external");
        // The external folder is refreshed only if it already exists in the installation.
        // Otherwise the new libraries are not copied at all.
        if (success && externalTargetDir.toFile().exists()) {
            try {
                // Passing TrueFileFilter for both filters walks every subdirectory but returns
                // only files. Directories stay in place, and copyDirectory then merges into them.
                // File.delete reports failure through its return value, which is not checked here.
                for (File file : FileUtils.listFiles(externalTargetDir.toFile(), TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE)) {
                    try {
                        file.delete();
                    } catch (Exception ignore) {

                    }
                }
                FileUtils.copyDirectory(ServerUpdate.getExternalDir(), externalTargetDir.toFile());
                LogManager.getLogger().info("External libraries successfully updated.");
            } catch (Exception e) {
                success = false;
                LogManager.getLogger().error("Error updating external libraries.", e);
            }
        }

        // Scripts and the daemon are handled only on Linux. Each is copied only if the update
        // contains it, so a missing file is skipped rather than treated as an error.
        if (OSValidator.getOS() == OSValidator.eOS.Unix_LINUX) {
            Path qhmiRmTargetPath = Paths.get(new File(".").getAbsolutePath(), "qhmiRM.sh");
            File qhmiRmFile = ServerUpdate.getRmScript();
            if (success && qhmiRmFile.exists()) {
                try {
                    Files.copy(qhmiRmFile.toPath(), qhmiRmTargetPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption
                            .COPY_ATTRIBUTES);
                    // Permissions are set to rwxr-xr-x after the copy, so the script is executable
                    // whatever attributes the source carried.
                    Files.setPosixFilePermissions(qhmiRmTargetPath, PosixFilePermissions.fromString("rwxr-xr-x"));
                    LogManager.getLogger().info("qhmiRM.sh successfully updated (" + qhmiRmFile.getName() + ").");
                } catch (IOException e) {
                    success = false;
                    LogManager.getLogger().error("Error updating qhmiRM.sh (" + qhmiRmFile.getName() + ").", e);
                }
            }

            if (success) {
                Path startScriptTargetPath = Paths.get(new File(".").getAbsolutePath(), "qhmi_startscript.sh");
                File startScriptFile = ServerUpdate.getStartScript();
                if (startScriptFile.exists()) {
                    try {
                        Files.copy(startScriptFile.toPath(), startScriptTargetPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption
                                .COPY_ATTRIBUTES);
                        Files.setPosixFilePermissions(startScriptTargetPath, PosixFilePermissions.fromString("rwxr-xr-x"));
                        LogManager.getLogger().info("qhmi_startscript.sh successfully updated (" + startScriptFile.getName() + ").");
                    } catch (IOException e) {
                        success = false;
                        LogManager.getLogger().error("Error updating qhmi_startscript.sh (" + startScriptFile.getName() + ").", e);
                    }
                }
            }

            if (success) {
                // The daemon target is built from the file-system root of the working directory,
                // giving /etc/init.d/qhmiserver outside the install folder. Writing there needs
                // matching permissions, and a failure clears success.
                Path serverBinaryTargetPath = Paths.get(Paths.get(new File(".").getAbsolutePath())
                        .getRoot().toString(), "etc", "init.d", "qhmiserver");
                File serverBinaryFile = ServerUpdate.getServerBinary();
                if (serverBinaryFile.exists()) {
                    try {
                        Files.copy(serverBinaryFile.toPath(), serverBinaryTargetPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption
                                .COPY_ATTRIBUTES);
                        Files.setPosixFilePermissions(serverBinaryTargetPath, PosixFilePermissions.fromString("rwxr-xr-x"));
                        LogManager.getLogger().info("qhmiserver (daemon) successfully updated (" + serverBinaryFile.getName() + ").");
                    } catch (IOException e) {
                        success = false;
                        LogManager.getLogger().error("Error updating qhmiserver (daemon) (" + serverBinaryFile.getName() + ").", e);
                    }
                }
            }
        }

        if (success) {
            LogManager.getLogger().info("Update successful. Cleaning up.");
            // deleteBackup only logs its own errors, so cleanup always goes on to remove the
            // update files.
            deleteBackup();
            LogManager.getLogger().info("Deleting update files after successful update.");
            File serverUpdateDir = Paths.get(new File(".").getAbsolutePath(), "server_update").toFile();
            try {
                FileUtils.deleteDirectory(serverUpdateDir);
            } catch (IOException e) {
                LogManager.getLogger().error("Error deleting update files after successful update.");
            }
            try {
                // Returning here ends the updater. The Windows relaunch happens only when the
                // RuntimeManager jars were actually updated.
                if (skipRmUpdate || OSValidator.getOS() != OSValidator.eOS.Windows) {
                    return;
                }
                LogManager.getLogger().info("Restarting Windows RuntimeManager.");
                Runtime runtime = Runtime.getRuntime();
                // The relative jre and javafx paths resolve against the working directory. exec
                // starts the process without waiting for it, and the updater then exits.
                runtime.exec("jre\\bin\\java.exe --module-path \"javafx\\lib\" --add-modules javafx.controls,javafx.fxml -jar " +
                        "qhmi_rm.jar");
            } catch (Exception e) {
                LogManager.getLogger().error("Error restarting RuntimeManager.", e);
            }
        } else {
            LogManager.getLogger().info("Rolling back backup.");
            try {
                File backupFolder = Paths.get(new File(".").getAbsolutePath(), "backup").toFile();
                File currentPath = new File(".");

                // The whole external folder is removed first, so libraries added by the partial
                // update do not survive the copy from the backup.
                Path externalDir = Paths.get(new File(".").getAbsolutePath(), "external");
                if (externalDir.toFile().exists()) {
                    try {
                        FileUtils.deleteDirectory(externalDir.toFile());
                    } catch (IOException e) {
                        LogManager.getLogger().error("Error deleting external folder while rolling back backup.", e);
                    }
                }
                File backupServerJar = Paths.get(backupFolder.getAbsolutePath(), "qhmi_server.jar").toFile();
                File backupRmJar = Paths.get(backupFolder.getAbsolutePath(), "qhmi_rm.jar").toFile();
                File backupConsoleRmJar = Paths.get(backupFolder.getAbsolutePath(), "qhmi_console_rm.jar").toFile();
                File backupExternalDir = Paths.get(backupFolder.getAbsolutePath(), "external").toFile();
                File backupQhmiRmSh = Paths.get(backupFolder.getAbsolutePath(), "qhmiRM.sh").toFile();
                File backupStartScript = Paths.get(backupFolder.getAbsolutePath(), "qhmi_startscript.sh").toFile();
                File backupDaemon = Paths.get(backupFolder.getAbsolutePath(), "qhmiserver").toFile();
                // Restores run in a fixed order. The first failure skips the rest and returns
                // before deleteBackup, which leaves the backup folder on disk.
                try {
                    Files.copy(backupServerJar.toPath(), Paths.get(currentPath.getAbsolutePath(), "qhmi_server.jar"),
                            StandardCopyOption.REPLACE_EXISTING);
                    Files.copy(backupRmJar.toPath(), Paths.get(currentPath.getAbsolutePath(), "qhmi_rm.jar"),
                            StandardCopyOption.REPLACE_EXISTING);
                    Files.copy(backupConsoleRmJar.toPath(), Paths.get(currentPath.getAbsolutePath(), "qhmi_console_rm.jar"),
                            StandardCopyOption.REPLACE_EXISTING);
                    // the scripts are only part of the backup on Linux
                    if (OSValidator.getOS() == OSValidator.eOS.Unix_LINUX) {
                        // COPY_ATTRIBUTES brings back the permissions saved in the backup, which
                        // the forward update had reset to rwxr-xr-x.
                        Files.copy(backupQhmiRmSh.toPath(), Paths.get(currentPath.getAbsolutePath(), "qhmiRM.sh"), StandardCopyOption
                                .COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
                        Files.copy(backupStartScript.toPath(), Paths.get(currentPath.getAbsolutePath(), "qhmi_startscript.sh"), StandardCopyOption
                                .COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
                        Files.copy(backupDaemon.toPath(), Paths.get(Paths.get(new File(".").getAbsolutePath()).getRoot().toString(), "etc",
                                "init.d", "qhmiserver"), StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
                    }
                    // external is restored last, into the folder that was deleted above.
                    FileUtils.copyDirectory(backupExternalDir, Paths.get(currentPath.getAbsolutePath(), "external").toFile());
                } catch (Exception e) {
                    LogManager.getLogger().error("Error rolling back backup.", e);
                    return;
                }

                // The backup is removed only once every restore copy has succeeded.
                deleteBackup();
            } catch (Exception e) {
                LogManager.getLogger().error("Error rolling back backup.");
            }
        }
    }

    /**
     * Copies the installed files into ./backup, which is emptied first if it exists. It returns
     * false after logging the first failure, and true only when every copy succeeds. Targets are
     * copied without REPLACE_EXISTING, which works because the folder starts empty. On Linux the
     * two scripts and /etc/init.d/qhmiserver must all exist, or the copy throws and the update is
     * aborted.
     */
    private static boolean createBackup() {
        LogManager.getLogger().info("Creating backup.");
        File serverFile = Paths.get(new File(".").getAbsolutePath(), "qhmi_server.jar").toFile();
        File rmFile = Paths.get(new File(".").getAbsolutePath(), "qhmi_rm.jar").toFile();
        File consoleRmFile = Paths.get(new File(".").getAbsolutePath(), "qhmi_console_rm.jar").toFile();
        File externalFile = Paths.get(new File(".").getAbsolutePath(), "external").toFile();
        File qhmiRmFile = Paths.get(new File(".").getAbsolutePath(), "qhmiRM.sh").toFile();
        File startScriptFile = Paths.get(new File(".").getAbsolutePath(), "qhmi_startscript.sh").toFile();
        File serverBinaryFile = Paths.get(Paths.get(new File(".").getAbsolutePath()).getRoot().toString(), "etc", "init.d",
                "qhmiserver").toFile();

        File backupFile = Paths.get(new File(".").getAbsolutePath(), "backup").toFile();
        if (backupFile.exists()) {
            try {
                FileUtils.cleanDirectory(backupFile);
            } catch (Exception e) {
                LogManager.getLogger().error("Error creating backup. Aborting update.", e);
                return false;
            }
        } else {
            // The mkdirs result is not checked; if it fails, the first copy below throws and the
            // backup fails.
            backupFile.mkdirs();
        }

        try {
            Files.copy(serverFile.toPath(), Paths.get(backupFile.getAbsolutePath(), "qhmi_server.jar"));
            Files.copy(rmFile.toPath(), Paths.get(backupFile.getAbsolutePath(), "qhmi_rm.jar"));
            Files.copy(consoleRmFile.toPath(), Paths.get(backupFile.getAbsolutePath(), "qhmi_console_rm.jar"));
            if (OSValidator.getOS() == OSValidator.eOS.Unix_LINUX) {
                Files.copy(qhmiRmFile.toPath(), Paths.get(backupFile.getAbsolutePath(), "qhmiRM.sh"), StandardCopyOption.COPY_ATTRIBUTES);
                Files.copy(startScriptFile.toPath(), Paths.get(backupFile.getAbsolutePath(), "qhmi_startscript.sh"), StandardCopyOption
                        .COPY_ATTRIBUTES);
                Files.copy(serverBinaryFile.toPath(), Paths.get(backupFile.getAbsolutePath(), "qhmiserver"), StandardCopyOption
                        .COPY_ATTRIBUTES);
            }
            // Commons IO copyDirectory throws when the source is missing, so an installation
            // without an external folder aborts the update here.
            FileUtils.copyDirectory(externalFile, Paths.get(backupFile.getAbsolutePath(), "external").toFile());
        } catch (Exception e) {
            LogManager.getLogger().error("Error creating backup. Aborting update.", e);
            return false;
        }
        return true;
    }

    /**
     * Removes ./backup recursively. An IOException is only logged, so callers continue as though
     * the deletion worked.
     */
    private static void deleteBackup() {
        LogManager.getLogger().info("Deleting backup.");
        File backupFile = Paths.get(new File(".").getAbsolutePath(), "backup").toFile();
        try {
            FileUtils.deleteDirectory(backupFile);
        } catch (IOException e) {
            LogManager.getLogger().error("Error deleting backup.");
        }
    }
}
