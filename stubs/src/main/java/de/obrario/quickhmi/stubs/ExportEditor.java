package de.obrario.quickhmi.stubs;

import de.obrario.quickhmi.servercommons.ServerUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Stand-in for the editor that exports projects (a host program, not part of this project). It
 * packs a project folder into a .qexp: serverpro.qrun and serversec.qsec, with whitespace-only
 * text nodes dropped and signed as the program signs its own files, then the optional
 * server_update files (entry names with backslashes, as the editor writes them) and jdbc_driver
 * files. Usage: ExportEditor PROJECT_FOLDER EXPORT_FILE
 */
public class ExportEditor {

	public static void main(String[] args) throws Exception {
		File folder = new File(args[0]);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(args[1]))) {
			for (String name : new String[] { "serverpro.qrun", "serversec.qsec" }) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				Document document = factory.newDocumentBuilder().parse(new File(folder, name));
				dropWhitespace(document.getDocumentElement());
				File signed = File.createTempFile(name, ".tmp");
				ServerUtils.writeDocument(document, signed, true);
				add(zip, name, signed.toPath());
				signed.delete();
			}
			addFolder(zip, folder.toPath(), "server_update", "\\");
			addFolder(zip, folder.toPath(), "jdbc_driver", "/");
		}
	}

	private static void dropWhitespace(Node node) {
		for (Node child = node.getFirstChild(); child != null;) {
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().isBlank()) {
				node.removeChild(child);
			} else {
				dropWhitespace(child);
			}
			child = next;
		}
	}

	private static void addFolder(ZipOutputStream zip, Path projectFolder, String name, String separator) throws Exception {
		Path folder = projectFolder.resolve(name);
		if (!Files.isDirectory(folder)) {
			return;
		}
		List<Path> files;
		try (Stream<Path> walk = Files.walk(folder)) {
			files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
		}
		for (Path file : files) {
			add(zip, projectFolder.relativize(file).toString().replace(File.separator, separator), file);
		}
	}

	private static void add(ZipOutputStream zip, String entryName, Path file) throws Exception {
		zip.putNextEntry(new ZipEntry(entryName));
		Files.copy(file, zip);
		zip.closeEntry();
	}
}
