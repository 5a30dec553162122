/*
 * Loads a signed XML security file into in-memory users, groups, rights and options, and serves
 * lookups and two kinds of edits from it. Both constructors point file at the data and call load.
 * load parses the document and checks its signature with ServerUtils.verifySignature. It then
 * builds users, groups and rights before linking them through the USER_GROUPS and GROUP_RIGHTS
 * entries. findUser calls reloadIfChanged first, so edits made on disk are picked up by comparing
 * the file's modification time. updateUser and setSecurityEnabled edit the DOM, write it back
 * through save, and then call load again, which rebuilds every in-memory object.
 */
package de.obrario.quickhmi.servercommons.security;

import de.obrario.quickhmi.servercommons.ServerUtils;
import de.obrario.quickhmi.servercommons.VersionInfo;
import de.obrario.quickhmi.servercommons.exceptions.FileNotValidException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SecurityDb {

  /**
   * The parsed DOM; load replaces it, and the edit methods change it in place before save writes
   * it back. It stays null when the file did not exist at construction.
   */
  private Document             document;

  private File                 file;
  /**
   * Modification time recorded after a load by a constructor or reloadIfChanged. It is 0 until
   * then, so a file that appears later differs and gets loaded.
   */
  private long                 lastModified = 0;

  /**
   * Outcome of the signature check on the last parsed document; false until a load succeeds, and
   * findUser throws while it is false.
   */
  private boolean              valid;

  /**
   * Filled by load from the document. Each load clears and refills these same objects, so a list
   * handed out by getUsers sees the new contents.
   */
  private Map<String, String>  options      = new HashMap<String, String>();
  private ArrayList<User>      users        = new ArrayList<User>();
  private Map<Long, Group>     groups       = new HashMap<Long, Group>();
  private Map<Long, Right>     rights       = new HashMap<Long, Right>();

  public SecurityDb(InputStream stream) {
    try {
      // The stream is copied into a fixed file in the temp directory, replacing any earlier copy,
      // so later reloads and saves work on that copy. Every stream-built instance uses this same
      // path.
      this.file = Paths.get(System.getProperty("java.io.tmpdir"), "serversec.qsec.tmp")
          .toFile();
      Files.copy(stream, Paths.get(this.file.getPath()), StandardCopyOption.REPLACE_EXISTING);
      if (!this.file.exists()) {
        return;
      }
      load();
      this.lastModified = this.file.lastModified();
    } catch (IOException e) {
      LogManager.getLogger().error(e.getMessage(), e);
    }    
  }

  public SecurityDb(File securityFile) {
    try {
      this.file = securityFile;

      // A missing file leaves document null and valid false. Because lastModified is still 0, a
      // later findUser loads the file once it appears.
      if (!securityFile.exists()) {
        return;
      }
      load();
      this.lastModified = securityFile.lastModified();
    } catch (Exception e) {
      LogManager.getLogger().error(e.getMessage(), e);
    }
  }

  /**
   * Reloads only when the file exists and its time differs from the recorded one; a deleted file
   * keeps the last loaded state.
   */
  private synchronized void reloadIfChanged() {
    if (file.exists() && this.lastModified != file.lastModified()) {
      load();
      this.lastModified = file.lastModified();
    }
  }

  /**
   * Entities are read before the link passes so that those passes can look them up by id. Any
   * exception is logged and skips the remaining steps. If parsing fails, the old document and
   * collections stay; if a later step fails, the collections are left partly filled.
   */
  private synchronized void load() {
    try {
      // Get the document
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      // Do not resolve external entities or DTDs
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      document = builder.parse(file);
      // valid is set before the collections are rebuilt, so it reflects the new document even when
      // a later step fails.
      valid = ServerUtils.verifySignature(document);

      this.options.clear();
      this.users.clear();
      this.groups.clear();
      this.rights.clear();

      // Get all my users
      NodeList entries = document.getElementsByTagName("USER");
      for (int i = 0; i < entries.getLength(); i++) {
        User user = new User(entries.item(i));
        users.add(user);
      }

      // Get all my groups
      entries = document.getElementsByTagName("GROUPS");
      for (int i = 0; i < entries.getLength(); i++) {
        Group group = new Group();
        for (int j = 0; j < entries.item(i).getChildNodes().getLength(); j++) {
          Node node = entries.item(i).getChildNodes().item(j);
          switch (node.getNodeName().toLowerCase(Locale.ROOT)) {
          case "idgroup":
            try {
              group.setId(Long.parseLong(node.getTextContent()));
            } catch (Exception e) {
              LogManager.getLogger().error(e.getMessage(), e);
            }
            break;
          case "group":
            group.setName(node.getTextContent());
            break;
          case "remark":
            group.setRemark(node.getTextContent());
            break;
          default:
            break;
          }
        }
        // A group with a missing or unparsable IDGROUP keeps the id Group gives it by default; a
        // repeated id replaces the earlier group in the map.
        groups.put(group.getId(), group);
      }

      // Get all my rights
      entries = document.getElementsByTagName("RIGHTS");
      for (int i = 0; i < entries.getLength(); i++) {
        Right right = new Right();
        for (int j = 0; j < entries.item(i).getChildNodes().getLength(); j++) {
          Node node = entries.item(i).getChildNodes().item(j);
          switch (node.getNodeName().toLowerCase(Locale.ROOT)) {
          case "idright":
            try {
              // Integer.parseInt rejects text that is not a number and values beyond int range;
              // both are logged and leave the id unset.
              right.setId(Integer.parseInt(node.getTextContent()));
            } catch (Exception e) {
              LogManager.getLogger().error(e.getMessage(), e);
            }
            break;
          case "rightname":
            right.setName(node.getTextContent());
            break;
          case "system":
            right.setSystem(node.getTextContent().equals("1"));
            break;
          case "su":
            right.setSuperUser(node.getTextContent().equals("1"));
            break;
          default:
            break;
          }
        }
        rights.put(right.getId(), right);
      }

      // Get all my options
      entries = document.getElementsByTagName("OPTIONS");
      for (int i = 0; i < entries.getLength(); i++) {
        String key = null;
        String value = null;
        for (int j = 0; j < entries.item(i).getChildNodes().getLength(); j++) {
          Node node = entries.item(i).getChildNodes().item(j);
          switch (node.getNodeName().toLowerCase(Locale.ROOT)) {
          case "key":
            key = node.getTextContent();
            break;
          case "value":
            value = node.getTextContent();
            break;
          default:
            break;
          }
        }
        // An entry missing KEY or VALUE is dropped; a repeated key keeps its last value.
        if (key != null && value != null) {
          this.options.put(key, value);
        }
      }

      // Get all my user groups
      entries = document.getElementsByTagName("USER_GROUPS");
      for (int i = 0; i < entries.getLength(); i++) {
        // Both ids stay 0 when their element is missing or unparsable. The link is then reported
        // as an unknown group or user, unless an entity with id 0 exists.
        long group = 0;
        long user = 0;
        for (int j = 0; j < entries.item(i).getChildNodes().getLength(); j++) {
          Node node = entries.item(i).getChildNodes().item(j);
          switch (node.getNodeName().toLowerCase(Locale.ROOT)) {
          case "idgroup":
            try {
              group = Integer.parseInt(node.getTextContent());
            } catch (Exception e) {
              LogManager.getLogger().error(e.getMessage(), e);
            }
            break;
          case "iduser":
            try {
              user = Integer.parseInt(node.getTextContent());
            } catch (Exception e) {
              LogManager.getLogger().error(e.getMessage(), e);
            }
            break;
          default:
            break;
          }
        }
        if (this.groups.containsKey(group)) {
          boolean found = false;
          // Adds the group to the first user with that id. A repeated pair adds the same group
          // again, since the list does not check for it.
          for (User u : users) {
            if (u.getId() == user) {
              u.getGroups().add(this.groups.get(group));
              found = true;
              break;
            }
          }
          if (!found) {
            LogManager.getLogger().error(
                new StringBuilder("Error assigning groups to users: No user with ID ").append(user)
                    .append(" found.").toString());
          }
        } else {
          LogManager.getLogger().error(
              new StringBuilder("Error assigning groups to users: No group with ID ").append(group)
                  .append(" found.").toString());
        }
      }

      // Get all my group rights
      entries = document.getElementsByTagName("GROUP_RIGHTS");
      for (int i = 0; i < entries.getLength(); i++) {
        long group = 0;
        long right = 0;
        for (int j = 0; j < entries.item(i).getChildNodes().getLength(); j++) {
          Node node = entries.item(i).getChildNodes().item(j);
          switch (node.getNodeName().toLowerCase(Locale.ROOT)) {
          case "idgroup":
            try {
              group = Integer.parseInt(node.getTextContent());
            } catch (Exception e) {
              LogManager.getLogger().error(e.getMessage(), e);
            }
            break;
          case "idright":
            try {
              right = Integer.parseInt(node.getTextContent());
            } catch (Exception e) {
              LogManager.getLogger().error(e.getMessage(), e);
            }
            break;
          default:
            break;
          }
        }
        // A right is added only when both ids resolve; otherwise the side that is missing is
        // logged and the entry skipped.
        if (this.groups.containsKey(group)) {
          if (this.rights.containsKey(right)) {
            this.groups.get(group).getRights().add(this.rights.get(right));
          } else {
            LogManager.getLogger().error(
                new StringBuilder("Error assigning rights to groups: No right with ID ")
                    .append(right).append(" found.").toString());
          }
        } else {
          LogManager.getLogger().error(
              new StringBuilder("Error assigning rights to groups: No group with ID ")
                  .append(group).append(" found.").toString());
        }
      }
    } catch (Exception e) {
      LogManager.getLogger().error("Error parsing security db.", e);
    }
  }

  /**
   * Returns the live list without reloading or checking validity; load clears and refills this
   * same list.
   */
  public final ArrayList<User> getUsers() {
    return users;
  }

  /**
   * Find and get a user by his ID (user id)
   * 
   * @param userId
   *          Id of the user
   * @return User with given id or null, if not found
   * @throws FileNotValidException
   *          if the security db is invalid
   */
  public final synchronized User findUser(long userId) throws FileNotValidException {
    // Reloading first means edits made to the file on disk are seen before the validity check and
    // the search.
    reloadIfChanged();
    if (!valid) {
      throw new FileNotValidException("Can't perfom security action. Security db is invalid.");
    }
    for (User user : users) {
      if (user.getId() == userId) {
        return user;
      }
    }
    return null;
  }
  
  public final synchronized boolean updateUser(User user) {
    try {
      // findUser reloads the file and confirms that the id exists. It also throws
      // FileNotValidException for an invalid db, which the catch below turns into false.
      User dbUser = findUser(user.getId());
      if (dbUser != null) {
        NodeList users = document.getElementsByTagName("USER");
        Element userNode = null;
        // Finds the DOM element whose first IDUSER text equals the id in decimal, so id 42 matches
        // the text 42. Tag names here are matched case-sensitively.
        for (int i = 0; i < users.getLength(); i++) {
          if (users.item(i) instanceof Element) {
            Element userElement = (Element) users.item(i);
            String idText = userElement.getElementsByTagName("IDUSER").item(0).getTextContent();
            if (idText.equals(user.getId() + "")) {
              userNode = userElement;
              break;
            }
          }
        }
        // The timestamp is set before serializing, so the new element carries DATE_UPDATE.
        user.touchDateUpdate();
        Element newUserNode = user.toElement(document);
        // replaceChild needs the USER element to be a direct child of the root element. Otherwise
        // it throws a DOMException, which ends in false.
        document.getDocumentElement().replaceChild(newUserNode, userNode);
        if (save()) {
          // load rebuilds every User, so the object passed in is not the one kept in users
          // afterward. Group memberships come back from the unchanged USER_GROUPS entries, because
          // toElement writes none.
          load();
          return true;
        } else {
          return false;
        }
      } else {
        LogManager.getLogger().error("Cant update user with id '{}' and login '{}'. User not found.",
            user.getId(), user.getLoginName());
        return false;
      }
    } catch (Exception e) {
      LogManager.getLogger().error(e.getMessage(), e);
      return false;
    }
  }

  public final boolean isSecurityEnabled() {
    // Reads the cached options without reloading. A missing key, or any value other than true in
    // any case, gives false.
    if (this.options.containsKey("PROJECT.ENABLE_SECURITY_SYSTEM")
        && this.options.get("PROJECT.ENABLE_SECURITY_SYSTEM").equalsIgnoreCase("true")) {
      return true;
    } else {
      return false;
    }
  }

  public final synchronized boolean setSecurityEnabled(boolean toState) {
    try {
      // Updates every OPTIONS entry whose KEY text equals the key exactly and writes True or False
      // into its first VALUE. An entry without VALUE makes item(0) null, and the resulting
      // exception returns false.
      NodeList optionsEntries = document.getElementsByTagName("OPTIONS");
      boolean found = false;
      for (int i = 0; i < optionsEntries.getLength(); i++) {
        if (optionsEntries.item(i) instanceof Element) {
          Element option = (Element) optionsEntries.item(i);
          Node keyNode = option.getElementsByTagName("KEY").item(0);
          if (keyNode != null && keyNode.getTextContent().equals("PROJECT.ENABLE_SECURITY_SYSTEM")) {
            found = true;
            NodeList valueNode = option.getElementsByTagName("VALUE");
            valueNode.item(0).setTextContent(toState ? "True" : "False");
          }
        }
      }

      if (!found) {
        LogManager.getLogger().warn("Couldn't change security system state. Option not found.");
        return false;
      }

      // Save changes
      if (!save()) {
        LogManager.getLogger().warn("Couldn't change security system state. Check excpetion.");
        return false;
      }
      // Reload db
      load();

    } catch (Exception e) {
      LogManager.getLogger().error(e.getMessage(), e);
      return false;
    }
    return true;
  }

  /**
   * Writes document to file through ServerUtils.writeDocument and returns its result. Callers
   * reload afterward, but the recorded lastModified is left as it was, so the next reloadIfChanged
   * loads the file once more.
   */
  private synchronized boolean save() {
    LogManager.getLogger().debug("Signing and saving security db...");
    if (!ServerUtils.writeDocument(document, file, true)) {
      LogManager.getLogger().warn("Couldn't save security file. See exceptions.");
      return false;
    } else {
      LogManager.getLogger().debug(
          new StringBuilder("Security db ('").append(file.getAbsolutePath())
              .append("') successfully saved.").toString());
      return true;
    }
  }

  public final File getFile() {
    return this.file;
  }

  public final boolean isValid() {
    // Reloads when the file time differs from the recorded one, but it does not record the new
    // time itself.
    if (this.lastModified != file.lastModified()) {
      // File has changed
      load();
      return valid;
    } else {
      // File has not changed
      return valid;
    }
  }

  public final synchronized VersionInfo getExportVersion() {
    Element root = document.getDocumentElement();
    String versionStr = root.getAttribute("export_version");
    // DOM getAttribute returns an empty string for a missing attribute, which gives null here;
    // otherwise a value such as 10.6 parses to 10.6.0.
    if ((versionStr != null) && (versionStr.equals(""))) {
      return null;
    }
    return new VersionInfo(versionStr);
  }
}
