/*
 * Holds one user account record. The Node constructor fills the fields from a USER element's
 * children, matching their names in any case. toElement writes the fields back as a new USER
 * element with upper-case tags that the constructor reads again, so a record survives a save and a
 * reload. Group membership lives only in the groups list, which SecurityDb fills after
 * construction and which toElement does not write.
 */
package de.obrario.quickhmi.servercommons.security;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class User
{
    private long          id;
    private String        loginName;
    private String        surname;
    private String        firstName;
    /**
     * Kept and written back as the PWD text exactly as read; this class neither transforms nor
     * checks it.
     */
    private String        password;
    private boolean       locked;
    private String        remark;
    private boolean       active;
    private boolean       mustChangePassword;
    /**
     * Limit and current count of failed logins, read from MAXLOGINERROR and LOGINERROR; each stays
     * 0 when its text does not parse.
     */
    private int           maxLoginErrors;
    private int           loginError;
    private String        defaultLanguage;
    private String        defaultPage;
    private ArrayList<Group>  groups = new ArrayList<Group>();

    /**
     * Instant.MIN stands for no DATE_UPDATE read or set.
     */
    private Instant dateUpdate = Instant.MIN;

    public User()
    {

    }

    /**
     * Children are matched by their lowercased name, and a later duplicate overwrites an earlier
     * one. Unknown names and whitespace text nodes are ignored.
     */
    public User(Node xmlnode)
    {
        for (int i = 0; i < xmlnode.getChildNodes().getLength(); i++)
        {
            Node node = xmlnode.getChildNodes().item(i);
            switch (node.getNodeName().toLowerCase(Locale.ROOT))
            {
            case "iduser":
                try
                {
                    // A non-numeric id is logged and leaves id at 0.
                    this.id = Long.parseLong(node.getTextContent());
                }
                catch (Exception e)
                {
                    LogManager.getLogger().error(e.getMessage(), e);
                }
                break;
            case "loginname":
                this.loginName = node.getTextContent();
                break;
            case "surname":
                this.surname = node.getTextContent();
                break;
            case "firstname":
                this.firstName = node.getTextContent();
                break;
            case "pwd":
                this.password = node.getTextContent();
                break;
            case "locked":
                // A flag is true only for the exact text 1; 0, true or an empty value all give
                // false.
                this.locked = node.getTextContent().equals("1");
                break;
            case "active":
                this.active = node.getTextContent().equals("1");
                break;
            case "remark":
                this.remark = node.getTextContent();
                break;
            case "maxloginerror":
                try
                {
                    this.maxLoginErrors = Integer.parseInt(node.getTextContent());
                }
                catch (Exception e)
                {
                    LogManager.getLogger().error(e.getMessage(), e);
                }
                break;
            case "loginerror":
                try
                {
                    this.loginError = Integer.parseInt(node.getTextContent());
                }
                catch (Exception e)
                {
                    LogManager.getLogger().error(e.getMessage(), e);
                }
                break;
            case "usermustchangepwd":
                this.mustChangePassword = node.getTextContent().equals("1");
                break;
            case "defaultlanguage":
                // Blank text leaves the field null; other text is kept untrimmed, including
                // surrounding spaces.
                if (!node.getTextContent().trim().equals(""))
                {
                    this.defaultLanguage = node.getTextContent();
                }
                break;
            case "defaultpage":
                if (!node.getTextContent().trim().equals(""))
                {
                    this.defaultPage = node.getTextContent();
                }
                break;
            case "date_update":
                // Needs an ISO-8601 date-time with an offset. A malformed value throws
                // DateTimeParseException out of the constructor, which stops SecurityDb.load after
                // it has already cleared its collections.
                this.dateUpdate = OffsetDateTime.parse(node.getTextContent()).toInstant();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Creates the element in xmlDocument without attaching it; the caller inserts it. Numbers are
     * written in decimal and flags as 1 or 0, which is what the constructor reads back.
     */
    public final Element toElement(Document xmlDocument)
    {
        Element result = xmlDocument.createElement("USER");

        Element idUser = xmlDocument.createElement("IDUSER");
        idUser.setTextContent(this.id + "");
        result.appendChild(idUser);

        Element logonName = xmlDocument.createElement("LOGINNAME");
        logonName.setTextContent(this.loginName);
        result.appendChild(logonName);

        Element firstName = xmlDocument.createElement("FIRSTNAME");
        firstName.setTextContent(this.firstName);
        result.appendChild(firstName);

        Element surName = xmlDocument.createElement("SURNAME");
        surName.setTextContent(this.surname);
        result.appendChild(surName);

        Element active = xmlDocument.createElement("ACTIVE");
        active.setTextContent(this.active ? "1" : "0");
        result.appendChild(active);

        Element userPwd = xmlDocument.createElement("PWD");
        userPwd.setTextContent(this.password);
        result.appendChild(userPwd);

        Element isLocked = xmlDocument.createElement("LOCKED");
        isLocked.setTextContent(this.locked ? "1" : "0");
        result.appendChild(isLocked);

        Element remark = xmlDocument.createElement("REMARK");
        remark.setTextContent(this.remark);
        result.appendChild(remark);

        Element maxLoginError = xmlDocument.createElement("MAXLOGINERROR");
        maxLoginError.setTextContent(this.maxLoginErrors + "");
        result.appendChild(maxLoginError);

        Element loginError = xmlDocument.createElement("LOGINERROR");
        loginError.setTextContent(this.loginError + "");
        result.appendChild(loginError);

        Element mustChangePwd = xmlDocument.createElement("USERMUSTCHANGEPWD");
        mustChangePwd.setTextContent(this.mustChangePassword ? "1" : "0");
        result.appendChild(mustChangePwd);

        Element defaultPage = xmlDocument.createElement("DEFAULTPAGE");
        defaultPage.setTextContent(this.defaultPage);
        result.appendChild(defaultPage);

        Element defaultLanguage = xmlDocument.createElement("DEFAULTLANGUAGE");
        defaultLanguage.setTextContent(this.defaultLanguage);
        result.appendChild(defaultLanguage);

        // Instant.toString writes UTC with a "Z" offset, which OffsetDateTime.parse reads back.
        // Instant.MIN lies outside OffsetDateTime's range, so a date never set is left out and
        // read back as Instant.MIN.
        if (!this.dateUpdate.equals(Instant.MIN))
        {
            Element dateUpdate = xmlDocument.createElement("DATE_UPDATE");
            dateUpdate.setTextContent(this.dateUpdate + "");
            result.appendChild(dateUpdate);
        }

        return result;
    }

    /**
     * Returns the live list; SecurityDb.load appends groups to it directly.
     */
    public final ArrayList<Group> getGroups()
    {
        return groups;
    }

    public final long getId()
    {
        return id;
    }

    public final String getLoginName()
    {
        return loginName;
    }

    public final void setPassword(String password)
    {
        this.password = password;
    }

    public final boolean isLocked()
    {
        return locked;
    }

    public final void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public final boolean isActive()
    {
        return active;
    }

    public final void setActive(boolean active)
    {
        this.active = active;
    }

    public final boolean isMustChangePassword()
    {
        return mustChangePassword;
    }

    public final void setMustChangePassword(boolean mustChangePassword)
    {
        this.mustChangePassword = mustChangePassword;
    }

    public final int getMaxLoginErrors()
    {
        return maxLoginErrors;
    }

    public final void setMaxLoginErrors(int maxLoginErrors)
    {
        this.maxLoginErrors = maxLoginErrors;
    }

    public final void resetLoginError(int loginError)
    {
        this.loginError = 0;
    }

    public final Instant getDateUpdate()
    {
        return dateUpdate;
    }

    /**
     * SecurityDb.updateUser calls this just before toElement, so the saved record carries the
     * current time.
     */
    public final void touchDateUpdate()
    {
        dateUpdate = Instant.now();
    }
}
