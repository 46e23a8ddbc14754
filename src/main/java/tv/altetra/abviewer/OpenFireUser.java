/*
 * Manages accounts and contacts over one XMPP connection using the Smack library. The
 * four-argument constructor obtains the connection and derives serverName. login must succeed
 * before the roster methods, because login is what sets roster; it also installs a listener that
 * answers new contacts with mutual subscription. The account, login and contact-changing calls
 * catch every exception and report the outcome only as a boolean. Bare user names become full
 * addresses by appending serverName.
 */
package tv.altetra.abviewer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smackx.iqregister.AccountManager;

import tv.altetra.utils.Log;

/**
 * 操作openfire的类，非线程安全
 */
public class OpenFireUser {

    static final String TAG = "ALTETRA.OpenFireUser";
    private static final Log LOG = Log.getLog();

    /**
     * Set only by login; the contact methods dereference it, so they need a successful login
     * first.
     */
    Roster roster;
    private AbstractXMPPConnection connection = null;
    /**
     * "@" plus the connection's service name, appended to bare user names to form full addresses.
     */
    public String serverName = null;
    private String username = "";
    private String password = "";
    private String resource = "";

    Presence presence = new Presence(Presence.Type.subscribe);

    public OpenFireUser() {

    }

    /**
     * 创建一个User对象,还需要login
     *
     * @param username          用户名
     * @param password          密码
     * @param resource          设备ID
     * @param xppServerName     loginServer name
     */
    public OpenFireUser(String username, String password, String resource, String xppServerName) {
        this.username = username;
        this.password = password;
        this.resource = resource;
        connection = new OpenFireConnection(xppServerName).getConnection();
        // When no connection is returned, serverName stays null.
        if (connection != null) {
            serverName = ("@" + connection.getServiceName());
        }
    }

    /**
     * 创建一个用户
     */
    public boolean create() {
        // Registers username and password as a new account; any exception is reported only as
        // false.
        boolean ok = true;
        try {
            AccountManager.getInstance(connection).createAccount(username,
                    password);
        } catch (Exception e) {
            ok = false;
        }
        return ok;
    }

    /**
     * 创建一个含有属性的用户
     *
     * @param attributes
     */
    public boolean create(Map attributes) {
        // Same as create(), but passes extra registration fields through to the account manager.
        boolean ok = true;
        try {
            AccountManager.getInstance(connection).createAccount(username,
                    password, attributes);
        } catch (Exception e) {
            ok = false;
        }
        return ok;
    }

    /**
     * 删除用户
     */
    public boolean delete() {
        boolean ok = true;
        try {
            // Deletes the account that the connection is logged in as, which is not necessarily
            // the stored username.
            AccountManager.getInstance(connection).deleteAccount();
        } catch (Exception e) {
            ok = false;
        }
        return ok;
    }

    public boolean login() {
        boolean ok = true;

        try {
            connection.login(username, password, resource);

            Thread.sleep(500);

            roster = Roster.getInstanceFor(connection);
            roster.getEntries();
            // A new listener is added on each call, so logging in twice on this object makes new
            // entries get answered twice.
            roster.addRosterListener(new RosterListener() {

                @Override
                public void presenceChanged(Presence presence) {
                    LOG.d("Presence changed: " + presence.getFrom());
                }

                @Override
                public void entriesUpdated(Collection<String> addresses) {

                }

                // add friend callback function.
                @Override
                public void entriesAdded(Collection<String> addresses) {
                    // Only the first address in the batch is answered. It gets serverName appended
                    // unless it already contains it, so "bob" becomes "bob" plus "@" and the
                    // service name. With an empty batch, name stays empty.
                    String name = "";
                    Iterator<String> iter = addresses.iterator();
                    if (iter.hasNext()) {
                        name = iter.next();
                        if (!name.contains(serverName)) {
                            name = name + serverName;
                        }
                    }
                    LOG.d("entriesAdded " + "Presence.Type.subscribe = " + name);
                    // Sends both a subscription request and an approval, so the contact
                    // relationship becomes mutual without waiting for the other side.
                    Presence presence = new Presence(Presence.Type.subscribe);
                    presence.setTo(name);
                    try {
                        connection.sendPacket(presence);
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }

                    LOG.d("entriesAdded " + "Presence.Type.subscribed = " + name);
                    presence = new Presence(Presence.Type.subscribed);
                    presence.setTo(name);
                    try {
                        connection.sendPacket(presence);
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void entriesDeleted(Collection<String> addresses) {

                }

            });
        } catch (Exception e) {
            ok = false;
        }
        return ok;
    }

    /**
     * 注销User，既关闭连接
     */
    public boolean logout() {
        boolean ok = true;
        try {
            new Presence(Presence.Type.unavailable, "", 1, Presence.Mode.away);
            connection.disconnect();
        } catch (Exception e) {
            ok = false;
        }

        return ok;
    }

    public boolean addFriends(String newTo) {
        return addFriends(newTo, "");
    }

    public boolean addFriends(String newTo, String nickName) {
        // Turns a bare name into a full address and files the contact in the "Home" group.
        return addFriends(newTo + serverName, nickName, new String[]{"Home"});
    }

    /**
     * 添加新的朋友
     *
     * @param newTo
     */
    public boolean addFriends(String newTo, String nickName, String[] toGroup) {
        boolean ok = true;
        // Changes a static, library-wide default for subscription handling before the entry is
        // created.
        Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all);
        try {
            // newTo must already be a full address here; nickName may be empty.
            roster.createEntry(newTo, nickName, toGroup);
        } catch (Exception e) {
            ok = false;
        }
        return ok;

    }

    /**
     * 获取好友列表
     */
    public HashMap<String, String> getFriends() {
        return getFriends("");
    }

    /**
     * Keyed by each entry's full address, with the entry's nickname as the value.
     */
    public HashMap<String, String> getFriends(String type) {
        HashMap<String, String> map = new HashMap<String, String>();
        Collection<RosterEntry> entries = roster.getEntries();
        Iterator<RosterEntry> i = entries.iterator();

        while (i.hasNext()) {
            final RosterEntry entry = i.next();
            LOG.d("name:" + entry.getName());
            LOG.d("user:" + entry.getUser());
            map.put(entry.getUser(), entry.getName());
        }

        return map;
    }

    /**
     * 删除好友
     *
     * @param friendName
     */
    public boolean deleteFriend(String friendName) {
        boolean ok = true;
        try {
            // friendName is a bare name; serverName is appended, as in addFriends.
            roster.removeEntry(roster.getEntry(friendName + serverName));
        } catch (Exception e) {
            ok = false;
        }
        return ok;

    }

    public void testPresences(String name) {
        // Logs the presence that the roster currently holds for the given full address.
        LOG.v(roster.getPresence(name).toString());
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
