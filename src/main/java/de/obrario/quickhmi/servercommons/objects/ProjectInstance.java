/*
 * Binds one server instance directory to the project file, security db and instance config parsed
 * from it, and imports exported archives into that directory. initialize sets the directory and
 * rebuilds all three objects from serverpro.qrun and serversec.qsec. importExport sorts the
 * archive's entries and passes the project, security and driver entries to copyExportedFiles,
 * which writes them and runs initialize again. It then extracts the server update files under the
 * working directory when their version differs from the running one. Imports need an initialized
 * instance, because copyExportedFiles reads project, security and directory.
 */
package de.obrario.quickhmi.servercommons.objects;

import de.obrario.quickhmi.servercommons.InstanceConfig;
import de.obrario.quickhmi.servercommons.ProjectFile;
import de.obrario.quickhmi.servercommons.ServerUtils;
import de.obrario.quickhmi.servercommons.VersionInfo;
import de.obrario.quickhmi.servercommons.security.SecurityDb;
import de.obrario.quickhmi.servercommons.security.User;
import de.obrario.quickhmi.servercommons.exceptions.FileNotValidException;
import de.obrario.quickhmi.servercommons.exceptions.InvalidVersionException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;

public class ProjectInstance {
    private ProjectFile project;
    private SecurityDb security;
    /**
     * Set only by an initialize call that gets as far as the directory check; every import writes
     * its project and security files here.
     */
    private File directory;
    private InstanceConfig instanceFiles;

    public ProjectInstance() {
    }

    /**
     * Throws unless the normalized path lies strictly below the base; Path.startsWith compares
     * whole name components, so with base /opt/app the entry ../etc/x becomes /opt/etc/x and is
     * rejected, /opt/appx does not count as inside, and "." resolves to the base itself and is
     * rejected too.
     */
    private static Path resolveInside(String baseDirectory, String entryName) throws IOException {
        Path base = Paths.get(baseDirectory).toAbsolutePath().normalize();
        Path resolved = Paths.get(baseDirectory, entryName).toAbsolutePath().normalize();
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            throw new IOException("Zip entry '" + entryName + "' points outside of '" + base + "'.");
        }
        return resolved;
    }

    /**
     * Writes the imported project, security db and JDBC drivers into place, then re-initializes
     * from directory so the fields reflect the new files.
     */
    private void copyExportedFiles(
            ZipFile zipFile,
            ZipEntry projectEntry,
            ZipEntry securityEntry,
            ArrayList<ZipEntry> jdbcDriverEntries
    ) throws
            InvalidVersionException,
            FileNotValidException,
            IOException {
        try {
            // Parsed here only to check the export version and project id; the copy further down
            // opens a second stream on the same entry rather than reusing this one.
            ProjectFile importedProject = new ProjectFile(zipFile.getInputStream(projectEntry));
            // Only the major versions are compared, so the export is rejected before anything is
            // written if its major differs from the running server's.
            if (!importedProject.getExportVersion().getMajor().equals(VersionInfo.current.getMajor())) {
                throw new InvalidVersionException(importedProject.getExportVersion());
            }
            boolean overrideSecurity = true;

            // the same project keeps its security data, merged with the imported one
            if (project.reloadIfChanged() && project.getProjectId().equals(importedProject.getProjectId())) {
                overrideSecurity = false;
            }

            Files.copy(
                    zipFile.getInputStream(projectEntry),
                    Paths.get(directory.getAbsolutePath(), "serverpro.qrun"),
                    StandardCopyOption.REPLACE_EXISTING
            );

            if (!overrideSecurity) {
                SecurityDb importedStore = new SecurityDb(zipFile.getInputStream(securityEntry));
                User currentUserEntry;

                // For each current user that also exists in the import, the local entry wins only
                // if its update date is strictly later; on equal dates the imported entry stays.
                // Users that exist only in the current db are not added.
                for (User entry : security.getUsers()) {
                    if ((currentUserEntry = importedStore.findUser(entry.getId())) != null) {
                        if (entry.getDateUpdate().compareTo(currentUserEntry.getDateUpdate()) > 0) {
                            importedStore.updateUser(entry);
                        }
                    }
                }

                // The merged store is written by copying the file importedStore reports over
                // serversec.qsec.
                Files.copy(
                        importedStore.getFile().toPath(),
                        Paths.get(directory.getAbsolutePath(), "serversec.qsec"),
                        StandardCopyOption.REPLACE_EXISTING
                );
            } else {
                Files.copy(
                        zipFile.getInputStream(securityEntry),
                        Paths.get(directory.getAbsolutePath(), "serversec.qsec"),
                        StandardCopyOption.REPLACE_EXISTING
                );
            }

            // Each driver is placed under the program data dir at its entry's relative path. A
            // failure on one driver is logged and skipped, so the remaining drivers and the import
            // go on.
            if (jdbcDriverEntries.size() > 0) {
                Path driverPath;
                for (ZipEntry zipEntry : jdbcDriverEntries) {
                    try {
                        driverPath = resolveInside(
                                ServerUtils.getProgramDataDir(),
                                zipEntry.getName()
                        );

                        // Entry names with subfolders need their parent folders created before
                        // Files.copy can write into them.
                        if (!driverPath.toFile().getParentFile().exists()) {
                            driverPath.toFile().getParentFile().mkdirs();
                        }

                        Files.copy(
                                zipFile.getInputStream(zipEntry),
                                driverPath,
                                StandardCopyOption.REPLACE_EXISTING
                        );
                    } catch (IOException e) {
                        LogManager.getLogger().error("Error replacing jdbc driver file '" + zipEntry.getName() + "'.", e);
                    }
                }
            }

            // Rebuilds project, security and instanceFiles from the files just copied.
            initialize(
                    directory
            );
        } catch (IOException e) {
            // IOExceptions are logged and rethrown; InvalidVersionException and
            // FileNotValidException pass through without being logged here.
            LogManager.getLogger().error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Initializes this instance with the server instance stored in the given directory
     * @param instanceDir the directory of the server instance to be initialized
     */
    public final boolean initialize(
            File instanceDir
    ) {
        try {
            // If the path exists as a regular file, mkdirs does nothing and the isDirectory check
            // below sends it to the warning branch.
            if (!instanceDir.exists()) {
                instanceDir.mkdirs();
            }

            if (instanceDir.exists() && instanceDir.isDirectory()) {
                directory = instanceDir;

                // If a constructor here throws, directory and any object already built stay
                // replaced, while the later fields keep their earlier values.
                project = new ProjectFile(new File(instanceDir, "serverpro.qrun"));
                security = new SecurityDb(new File(instanceDir, "serversec.qsec"));

                // Built last because it takes the freshly parsed project.
                instanceFiles = new InstanceConfig(instanceDir, project);

                return true;
            } else {
                LogManager.getLogger().warn(
                        "Can't initialize instance '"
                                + instanceDir.getName()
                                + "'. It either doesn't exist or isn't a directory."
                );
            }
        } catch (Exception e) {
            LogManager.getLogger().error(
                    "Error initializing instance '"
                            + instanceDir.getName()
                            + "'.",
                    e
            );
        }

        return false;
    }

    /**
     * imports a new project archive that has been exported from the QuickHMI Screenmaker into an
     * initialized instance
     *
     * @param projectFile the File in qexp format that was exported from the QuickHMI Screenmaker
     * @throws InvalidVersionException if the version of the given file is incompatible with the
     * version of the server that's trying to import it
     */
    public final boolean importExport(
            File projectFile
    ) throws
            InvalidVersionException {
        // try-with-resources closes the archive on every return and exception path.
        try (ZipFile projectZipFile = new ZipFile(projectFile)) {
            Enumeration<? extends ZipEntry> projectFileEntries = projectZipFile.entries();

            //these will contain the ZipEntries for the project file (serverpro.qrun) and the security file (serversec.qsec)
            ZipEntry projectEntry = null;
            ZipEntry securityEntry = null;

            ZipEntry tempZipEntry;
            ArrayList<ZipEntry> jdbcDriverEntries = new ArrayList<>();
            ArrayList<ZipEntry> updateFileEntries = new ArrayList<>();
            ZipEntry versionFileEntry = null;

            //iterating over ZipEntries in the file
            while(projectFileEntries.hasMoreElements()) {
                tempZipEntry = projectFileEntries.nextElement();

                //checking if we're on the ZipEntry pointing to the project file (serverpro.qrun)
                if (tempZipEntry.getName().equals("serverpro.qrun")) {
                    projectEntry = tempZipEntry;
                    //checking if we're on the ZipEntry pointing to the security file (serversec.qsec)
                } else if (tempZipEntry.getName().equals("serversec.qsec")) {
                    securityEntry = tempZipEntry;
                } else if (
                        tempZipEntry.getName().contains("jdbc_driver")
                                && tempZipEntry.getSize() > 0
                ) {
                    jdbcDriverEntries.add(tempZipEntry);
                } else if (
                        tempZipEntry.getName().contains("server_update")
                                && tempZipEntry.getName().contains("version")
                ) {
                    versionFileEntry = tempZipEntry;
                    updateFileEntries.add(tempZipEntry);
                } else if (tempZipEntry.getName().contains("server_update")) {
                    updateFileEntries.add(tempZipEntry);
                }
            }

            // Both files are required; missing either one returns false before anything is
            // written.
            if (projectEntry == null) {
                LogManager.getLogger().error("No project file (serverpro.qrun) found in export.");
                return false;
            }

            if (securityEntry == null) {
                LogManager.getLogger().error("No security file (serversec.qsec) found in export.");
                return false;
            }

            copyExportedFiles(
                    projectZipFile,
                    projectEntry,
                    securityEntry,
                    jdbcDriverEntries
            );

            // instanceFiles here is the object rebuilt by the initialize call inside
            // copyExportedFiles.
            instanceFiles.setProjectFile(projectFile);

            //version of new export's update files
            VersionInfo exportVersion = null;
            // A version read from the RM jar inside the update entries takes priority over the
            // version file's name.
            for (ZipEntry entry : updateFileEntries) {
                if (entry.getName().contains("qhmi_rm.jar")) {
                    exportVersion = ServerUtils.getJarVersion(projectZipFile.getInputStream(entry));
                    break;
                }
            }

            // Fallback: the version is taken from the file name, so an entry named
            // server_update\3.2.1.version yields 3.2.1.
            if (exportVersion == null && versionFileEntry != null) {
                exportVersion = new VersionInfo(
                        versionFileEntry.getName()
                                .replace("server_update\\", "")
                                .replace(".version", "")
                );
            }

            //the current version needs to be updated if a different version is supposed to be used
            if (exportVersion != null && VersionInfo.current.compareTo(exportVersion) != VersionInfo.EQUAL) {
                LogManager.getLogger().info("Server files of different versions found in export file.");
                // Clearing server_update first keeps files from an earlier export out, and lets
                // the later copies without REPLACE_EXISTING succeed.
                File updatePath = Paths.get(new File(".").getAbsolutePath(), "server_update").toFile();

                if (updatePath.exists()) {
                    FileUtils.deleteDirectory(updatePath);
                }

                try {
                    for (ZipEntry entry : updateFileEntries) {
                        // The updater jar goes straight into the working directory, not into
                        // server_update, and replaces the existing one.
                        if (entry.getName().contains("qhmi_updater.jar")) {
                            Files.copy(
                                    projectZipFile.getInputStream(entry),
                                    Paths.get(
                                            new File(".").getAbsolutePath(),
                                            "qhmi_updater.jar"
                                    ),
                                    StandardCopyOption.REPLACE_EXISTING
                            );
                        } else if (entry.getName().contains(".version")) {
                            // Backslashes become slashes so Windows-style entry names resolve to
                            // nested folders; the file is renamed to exportVersion plus .version,
                            // so its name matches the version chosen above.
                            Path path = resolveInside(
                                    new File(".").getAbsolutePath(),
                                    entry
                                            .getName()
                                            .replace("\\", "/")
                            );
                            Files.createDirectories(path.getParent());

                            Files.copy(
                                    projectZipFile.getInputStream(entry),
                                    Paths.get(
                                            path.getParent().toString(),
                                            exportVersion.toString() + ".version"
                                    ),
                                    StandardCopyOption.REPLACE_EXISTING
                            );
                        } else {
                            // Other update entries keep their relative path, checked against the
                            // working directory.
                            Path path = resolveInside(
                                    new File(".")
                                            .getAbsolutePath(),
                                    entry
                                            .getName()
                                            .replace("\\", "/")
                            );
                            Files.createDirectories(path.getParent());

                            Files.copy(
                                    projectZipFile.getInputStream(entry),
                                    path
                            );
                        }
                    }
                } catch (Exception e) {
                    // On any extraction error the partial server_update folder is removed and the
                    // import still returns true.
                    LogManager.getLogger().error("Error extracting update files from qexp file.", e);

                    if (updatePath.exists()) {
                        FileUtils.deleteDirectory(updatePath);
                    }
                }
            }

            return true;
        } catch (InvalidVersionException e) {
            throw e;
        } catch (Exception e) {
            LogManager.getLogger().error("Error importing new project.", e);
            return false;
        }
    }

    /**
     * Null until initialize has run.
     */
    public final ProjectFile getProject() {
        return project;
    }

    public final SecurityDb getSecurityDb() {
        return security;
    }

    public final InstanceConfig getInstanceFiles() {
        return instanceFiles;
    }
}
